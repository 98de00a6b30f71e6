package com.welvilio.anr;

/**
 * One thread's header line and stack, turned into a Throwable so thread stacks can be chained as
 * causes of an AnrError.
 */
public class ThreadStack {

    private final String description;
    private final StackTraceElement[] stack;

    public ThreadStack(String description, StackTraceElement[] stack) {
        this.description = description;
        this.stack = stack == null ? new StackTraceElement[0] : stack;
    }

    @SuppressWarnings("serial")
    public class ThreadThrowable extends Throwable {

        public ThreadThrowable(ThreadThrowable cause) {
            super(description, cause);
        }

        /** The stack is the recorded thread's, not the one that built this. */
        @Override
        public synchronized Throwable fillInStackTrace() {
            setStackTrace(stack);
            return this;
        }
    }
}
