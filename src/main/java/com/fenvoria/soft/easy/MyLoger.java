/*
 * Wraps a log4j Logger for the given class, set to DEBUG level, and exposes only info logging.
 */
package com.fenvoria.soft.easy;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MyLoger {
	private Logger logger;
	
	public MyLoger(Class<?> clazz){
		logger=Logger.getLogger(clazz);
		logger.setLevel(Level.DEBUG);
	}
	
	public void infor(String message){
		logger.info(message);
	}
	
}
