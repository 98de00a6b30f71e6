/*
 * Turns a Throwable into a crash record with its class name, its printed stack trace and a
 * one-line root cause.
 */
package com.welvilio.exception;

import com.welvilio.crash.CrashRecord;

import java.io.PrintWriter;
import java.io.StringWriter;

/** An uncaught Java exception: its class name, its full stack and its root cause. */
public class ExceptionInfo extends CrashRecord {

    public String errorName;

    public String errorDump;

    public ExceptionInfo(Throwable e) {
        errorName = e.getClass().getName();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        errorDump = sw.toString();
        // Follows getCause() to the innermost cause; the self-cause check stops at a throwable
        // that names itself.
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StackTraceElement[] stack = root.getStackTrace();
        // For example "java.io.IOException: closed at com.example.Foo.read(Foo.java:10)", or the
        // cause alone when its stack is empty.
        causedBy = root.toString() + (stack != null && stack.length > 0 ? " at " + stack[0] : "");
    }
}
