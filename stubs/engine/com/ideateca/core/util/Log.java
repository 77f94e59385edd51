/*
 * Stand-in for the script engine's log, which cannot be had here: it prints to standard output.
 */
package com.ideateca.core.util;

public class Log {

    public enum LogLevel {
        IDTK_LOG_INFO, IDTK_LOG_ERROR
    }

    public static void log(LogLevel level, String message) {
        System.out.println(level + ": " + message);
    }
}
