/*
 * Implementations choose where the lines go and whether debug lines are kept; only warnings can
 * carry a cause.
 */
package com.growingio.agent.compile;

/**
 * Log of the rewriting agent, shared by every visitor.
 */
public interface Log {
    void info(String message);

    void debug(String message);

    void warning(String message);

    void warning(String message, Throwable cause);

    void error(String message);
}
