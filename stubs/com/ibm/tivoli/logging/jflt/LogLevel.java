// Stand-in for IBM's logging library (not served by any registry): hands on to java.util.logging.
package com.ibm.tivoli.logging.jflt;

import java.util.logging.Level;

public enum LogLevel {
    DEBUG_MIN(Level.FINE);

    public final Level julLevel;

    LogLevel(Level julLevel) {
        this.julLevel = julLevel;
    }
}
