/*
 * Builds an Error for a stalled main thread that carries stack snapshots of the threads in the
 * process instead of its own stack. create() gathers every thread's stack except the calling
 * thread's, makes sure the main thread is included, and orders them in a TreeMap so the main
 * thread sorts last. It then folds them into a chain of ThreadStack.ThreadThrowable, passing each
 * one the previous one. The last one built, the main thread's, becomes the AnrError's direct
 * cause.
 */
package com.welvilio.anr;

import android.os.Looper;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("serial")
public class AnrError extends Error {
	
    /**
     * Private, so instances come only from create().
     */
    private AnrError(final ThreadStack.ThreadThrowable cause)
    {
        super("Application Not Responding", cause);
    }

    @Override
    public Throwable fillInStackTrace()
    {
        setStackTrace(new StackTraceElement[0] ); // the thread stacks are carried by the cause chain
        return this;
    }

    static AnrError create()
    {
        final Thread mainThread = Looper.getMainLooper().getThread();

        // the main thread sorts last, the other threads by descending name
        final Map<Thread, StackTraceElement[]> threadStacks = new TreeMap<Thread, StackTraceElement[]>( new Comparator<Thread>()
        {
        	@Override
        	public int compare( final Thread object1, final Thread object2 )
        	{
        		return compareThreads( object1, object2 );
        	}
            public int compareThreads(final Thread lhs, final Thread rhs)
            {
                // The main thread compares greater than every other thread, so iteration reaches
                // it last.
                if(lhs == rhs) return 0;
                if(lhs == mainThread) return 1;
                if(rhs == mainThread) return -1;


                // Descending by name; threads with the same name by id, so the TreeMap keeps each.
                int byName = rhs.getName().compareTo(lhs.getName());
                return byName != 0 ? byName : Long.compare(rhs.getId(), lhs.getId());
            }
        });

        final Thread thisThread = Thread.currentThread();
        for(final Map.Entry<Thread, StackTraceElement[]> stackTrace: Thread.getAllStackTraces().entrySet())
        {
            // The thread running create() is left out of the report.
            if(thisThread == stackTrace.getKey()) continue;

            threadStacks.put(stackTrace.getKey(), stackTrace.getValue());
        }

        // If create() runs on the main thread, the loop above skipped it, so it is added here.
        if(! threadStacks.containsKey(mainThread))
        {
            threadStacks.put(mainThread, mainThread.getStackTrace());
        }

        ThreadStack.ThreadThrowable cause = null;
        for(final Map.Entry<Thread, StackTraceElement[]> stackTrace: threadStacks.entrySet())
        {
            // For threads named "b" and "a" plus main, the order is b, a, main, and main's
            // throwable is the one that ends up in cause.
            cause = new ThreadStack( describeThread( stackTrace.getKey() ), stackTrace.getValue() ).new ThreadThrowable( cause );
        }

        return new AnrError(cause);
    }

    private static String describeThread(final Thread thread)
    {
        if (null == thread)
            return "unkown thread";

        // Gives a line such as "worker" daemon prio=5 tid=12 RUNNABLE.
        return new StringBuilder()
                .append("\"" + thread.getName() + "\"")
                .append(thread.isDaemon() ? " daemon" : "")
                .append(" prio=" + thread.getPriority())
                .append(" tid=" + thread.getId())
                .append(" " + thread.getState()).toString();
    }
}
