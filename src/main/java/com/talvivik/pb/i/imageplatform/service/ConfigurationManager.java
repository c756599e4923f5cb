/*
 * Loads ceconfig.properties from the classpath once into a single shared instance. The file is
 * read when the class is first initialized. Values are then read by name as strings, ints or
 * comma-separated arrays, and a missing name is logged as fatal and thrown as RuntimeException.
 */
package com.talvivik.pb.i.imageplatform.service;

import com.talvivik.pb.i.imageplatform.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * DESC: This class manages all the configuration parameter 
 *
 */
public class ConfigurationManager {

	static Logger logger = Logger.getLogger(ConfigurationManager.class);
	private Properties params;

	/**
	 * Created eagerly when the class is initialized, so a load failure in the constructor surfaces
	 * as ExceptionInInitializerError on first use of the class.
	 */
	private static ConfigurationManager self = new ConfigurationManager();

	private ConfigurationManager() {

		InputStream	in = null;

		try {
			in = getClass().getResourceAsStream("/ceconfig.properties");
			if (in == null) {
				throw new IOException("ceconfig.properties is not in the class path");
			}
			
			params = new Properties();
			params.load(in);
			logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CONFIGFILE_INTI", new Object[] {"ceconfig.properties"}));
		} catch (IOException ioe) {
			logger.fatal("Error occurs when reading ceconfig.properties, file not exist or corrupt", ioe);
			ioe.printStackTrace();
			
			// Wrapping in an unchecked exception lets the constructor fail without declaring
			// IOException.
			throw new RuntimeException(ioe);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ignore) {
				ignore.printStackTrace();
			}
		}
		
		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CONSTRUCT_SUCC", new Object[] {"ConfigurationManager"}));
	}

	public static ConfigurationManager getInstance() {
		if (self == null) {
			self = new ConfigurationManager();
		}

		return self;
	}

	/**
	 * Get string configuration value by parameter name
	 * 
	 * @param paramName
	 * @return string type return value
	 */
	public String getConfigValue(String paramName) {

		String value = params.getProperty(paramName);
		
		if(value == null){
			String exceptionString = "Parameter " + paramName +" is not found in configration file.";
			logger.fatal(exceptionString);
			
			throw new RuntimeException(exceptionString);
		}
		
		return value;
	}
	
	
	/**
	 * Changes only the in-memory Properties; the file on the classpath is not rewritten.
	 */
	public void setConfigValue(String paramName, String value) {
		params.setProperty(paramName, value);
		
		logger.info("Config parameter " + paramName + " is modified to " + value);
	}

	
	public int getConfigValueAsInt(String paramName) {
		String value = getConfigValue(paramName);
		// A non-numeric value such as "10s" throws NumberFormatException; the Integer is
		// auto-unboxed.
		return Integer.valueOf(value);
	}
	
	
	public String[] getConfigValueAsStringArray(String paramName) {
		String value = params.getProperty(paramName);
		
		if(value == null){
			String exceptionString = "Parameter " + paramName +" is not found in configration file.";
			logger.fatal(exceptionString);
			
			throw new RuntimeException(exceptionString);
		}
		
		// Parts are not trimmed, and trailing empty parts are dropped: "a, b," gives "a" and " b".
		return value.split(",");
	}

	
}
