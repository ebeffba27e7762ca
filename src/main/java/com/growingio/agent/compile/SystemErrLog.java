/*
 * Every level goes through print, which writes one line made of a bracketed tag, the level and the
 * message. The debug flag is final, so the filtering chosen at construction holds for the whole
 * run.
 */
package com.growingio.agent.compile;

/**
 * Writes the log to standard error. Debug lines appear only when debugInstrument is on.
 */
public class SystemErrLog implements Log {
    private final boolean debugInstrument;

    public SystemErrLog(boolean debugInstrument) {
        this.debugInstrument = debugInstrument;
    }

    private void print(String level, String message) {
        System.err.println("[GrowingIO] " + level + ": " + message);
    }

    @Override
    public void info(String message) {
        print("info", message);
    }

    @Override
    public void debug(String message) {
        if (debugInstrument) {
            print("debug", message);
        }
    }

    @Override
    public void warning(String message) {
        print("warning", message);
    }

    @Override
    public void warning(String message, Throwable cause) {
        // The cause is appended through its toString, so only its class and message are written,
        // not its stack trace.
        print("warning", message + cause);
    }

    @Override
    public void error(String message) {
        print("error", message);
    }
}
