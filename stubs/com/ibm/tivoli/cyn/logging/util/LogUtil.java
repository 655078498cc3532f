// Stand-in for IBM's logging library (not served by any registry): hands on to java.util.logging.
package com.ibm.tivoli.cyn.logging.util;

import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;
import java.util.logging.Logger;

public class LogUtil {

    /** The bundle is not looked up: nothing logs a message through it. */
    public static IExtendedLogger getMessageLogger(String component, String bundleName) {
        return new JulLogger(Logger.getLogger(component));
    }

    public static IExtendedLogger getTraceLogger(String component) {
        return new JulLogger(Logger.getLogger(component));
    }

    /** One JUL logger per component; entry and exit name the class and the method. */
    private static class JulLogger implements IExtendedLogger {
        private final Logger logger;

        JulLogger(Logger logger) {
            this.logger = logger;
        }

        public boolean isLogging(LogLevel level) {
            return logger.isLoggable(level.julLevel);
        }

        public void entry(LogLevel level, Class cls, String method) {
            logger.logp(level.julLevel, cls.getName(), method, "ENTRY");
        }

        public void exit(LogLevel level, Class cls, String method) {
            logger.logp(level.julLevel, cls.getName(), method, "RETURN");
        }
    }
}
