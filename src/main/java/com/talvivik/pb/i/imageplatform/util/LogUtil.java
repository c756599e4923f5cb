package com.talvivik.pb.i.imageplatform.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Build the log message.
 */
public class LogUtil {
    private static final Properties prop = new Properties(); // The configuration file of log message.
    private static Logger log = LogManager.getLogger(LogUtil.class);

    static {
        try (InputStream in = LogUtil.class.getResourceAsStream("/ImageLogMessage.properties")) {
        	if (in == null) {
        		throw new IOException("ImageLogMessage.properties is not in the class path");
        	}
        	prop.load(in); // ISO8859-1
         } catch (IOException e) {
             // Fatal error for missing the configuration file of log message(see the file ImageLogMessage.properties).
        	 log.fatal("FN_JC_9977: Fail to load the properties file of log message.");
         }
    }

    public static String buildLogMessage(String messageKey, Object... params) {
        String message = "FN_JC_9988: Some log message of Service can not be built and printed out!";
        try {
            // A missing key gives a null pattern, which throws here, as does a malformed pattern;
            // either way the FN_JC_9988 text is returned.
            message = MessageFormat.format(prop.getProperty(messageKey), params);
        } catch (Exception e) {
            // do nothing.
        }
        return message;
    }
    
}
