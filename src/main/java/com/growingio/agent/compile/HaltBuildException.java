/*
 * Unchecked, so the visitors can throw it from ASM callbacks, which declare no checked exceptions.
 */
package com.growingio.agent.compile;

/**
 * Thrown by the visitors to stop the whole build, with a message for the user.
 */
public class HaltBuildException extends RuntimeException {
    public HaltBuildException(String message) {
        super(message);
    }
}
