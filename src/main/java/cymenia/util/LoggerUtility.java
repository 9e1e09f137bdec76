/*
 * Hands out java.util.logging loggers, each writing to a file named after the logger in a
 * cymenia/logger folder under the system temp directory. Loggers are cached in a static map, so
 * the file handler is attached only on the first request for a given name.
 */
package cymenia.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtility {
	private static String loggerRoot = System.getProperty("java.io.tmpdir") + "/cymenia/logger/";
	private static Map<String, Logger> loggerMap = new HashMap<String, Logger>();
	
	public static Logger getLogger(String name){
		return getLogger(name, false);		
	}
	
	/**
	 * isOnlyFile turns off parent handlers so output goes only to the file; it takes effect only
	 * on the call that creates the logger.
	 */
	public static Logger getLogger(String name, boolean isOnlyFile){
		Logger logger = loggerMap.get(name);
		if (logger == null){
			logger = Logger.getLogger(name);			
			FileHandler fh;
			try {
				new java.io.File(loggerRoot).mkdirs();
				fh = new FileHandler(loggerRoot + name);
				if (isOnlyFile){
					logger.setUseParentHandlers(false);
				}
				logger.addHandler(fh);
				fh.setFormatter(new PureTextFormater()); 
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
			// The logger is cached even when creating its file failed, so later calls return it
			// without trying again.
			loggerMap.put(name, logger);
		}
		return logger;
	}
	
	// INFO records are written as the bare message, other levels use the default format
	static class PureTextFormater extends SimpleFormatter {
		@Override
	    public String format(LogRecord record) {
	        if(record.getLevel() == Level.INFO){
	            return record.getMessage() + "\r\n";
	    	          }else{
	            return super.format(record);
	    	          }
	        }
	    }
}
