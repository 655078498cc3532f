// Stand-in for IBM's logging library (not served by any registry): hands on to java.util.logging.
package com.ibm.tivoli.logging.jflt;

public interface IExtendedLogger {

    boolean isLogging(LogLevel level);

    void entry(LogLevel level, Class cls, String method);

    void exit(LogLevel level, Class cls, String method);
}
