/*
 * Unchecked exception that carries only a message, so callers need no throws clause.
 */
package com.welvilio.agent.android.util;

public class AgentException extends RuntimeException {
    public AgentException(String message) {
        super(message);
    }
}
