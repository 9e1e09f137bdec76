"""Runs cymenia.dispatching.services.GlobalRLDispatchingService.py, the Q-learning script."""
import os, runpy
runpy.run_path(os.path.join(os.path.dirname(os.path.abspath(__file__)),
                            "cymenia.dispatching.services.GlobalRLDispatchingService.py"), run_name="__main__")
