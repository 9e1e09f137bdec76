"""Runs the example data set through the cymenia gateway and prints each train's stops and course length.

Start the gateway first (see README.md), then: python examples/simulate_example.py
"""
from pathlib import Path

from py4j.java_gateway import JavaGateway

data = (Path(__file__).resolve().parent.parent / "data" / "example").as_uri()

gateway = JavaGateway()
entry = gateway.entry_point
simulator = entry.initialize(data, data, data)
entry.setSimulationTime(simulator, 8, 9)
simulator.run()

for index, train in enumerate(entry.getAllTrains(simulator)):
	print("Train", train.getTrain().getNumber(), "status", train.getTrain().getStatus())
	stops = entry.getArriveDepatures(simulator, index)
	for stop in stops:
		arrival, departure = stops[stop]
		print("  ", stop, "arrives", arrival, "departs", departure)
	course = entry.getCourse(simulator, index)
	print("   course length", round(sum(point[0] for point in course), 1), "m")
gateway.close()
