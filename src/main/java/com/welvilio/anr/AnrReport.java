package com.welvilio.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.ThreadUtils;
import com.welvilio.crash.CrashRecord;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnrReport extends CrashRecord {

	private final Logger log = LoggerFactory.getLogger();

	/**
	 * ANR原因（短信息描述）
	 */
	public String shortMessage;

	/**
	 * ANR原因（比较正式的描述）
	 */
	public String longMessage;

	/**
	 * stack trace of the main thread
	 */
	public String anrThreadInfo;

	/**
	 * trace file content or the stacks of the ANR error's cause chain
	 */
	public String anrTraceInfo;

	/**
	 * call parseAnrPart() or analyze() to get the anrPart
	 */
	public String anrPart;

	public boolean parsed;

	/**
	 * if current process make this application anr
	 */
	private boolean legal;


	/**
	 * A report counts as invalid when any of the four fields it relies on is null or empty.
	 */
	public boolean isInvalid()
	{
		if (FileUtils.isEmpty(longMessage)) {
			log.debug("mAnrMessage isInvalid");
			return true;
		}
		if (FileUtils.isEmpty(causedBy)) {
			log.debug("mCausedBy isInvalid");
			return true;
		}
		if (FileUtils.isEmpty(anrThreadInfo)) {
			log.debug("mAnrThreadInfo isInvalid");
			return true;
		}
		if (FileUtils.isEmpty(anrTraceInfo)) {
			log.debug("mAnrTraceInfo isInvalid");
			return true;
		}


		return false;
	}

	void readErrorState() {
        try{
            final ActivityManager.ProcessErrorStateInfo pesi = findProcessErrorState();

            if (pesi == null) return;

            // findProcessErrorState() returns only this process's entry; the pid is checked again
            // so only our own pid's messages are kept.
            if(pesi.pid == android.os.Process.myPid()) {
                shortMessage = pesi.shortMsg;
                longMessage = pesi.longMsg;
            }
        }catch (Exception e){
            LoggerFactory.getLogger().error("get ANR message from ProcessErrorStateInfo exception:" + e);
        }
    }

	/**
	 * Keeps the text after the last "(" up to the first ".", e.g. "at a.B.run(Foo.java:12)" gives
	 * "Foo".
	 */
	void parseAnrPart() {
		if (this.causedBy != null) {
			String[] parts = this.causedBy.split("\\(");
			this.anrPart = parts[parts.length -1].split("\\.")[0];
		}else {
			this.anrPart = "mAnrPart";
		}
	}

	/**
	 * Uses the second line of the main-thread dump as the description, only when readTraceFile()
	 * marked the trace as ours.
	 */
	void parseCausedBy() {
    	if (getThreadInfo() == null) {
    		return;
    	}
    	ByteArrayInputStream bais = new ByteArrayInputStream(getThreadInfo().getBytes(Charset.forName("utf8")));
    	BufferedReader br = new BufferedReader(new InputStreamReader(bais, Charset.forName("utf8")));
    	try {
    		if (legal) {
    			 if (br.readLine() != null) {
    				 causedBy = br.readLine();
    			 }
    		}
    	} catch (IOException e) {
			LoggerFactory.getLogger().error("parsing ANR caused by exception:" + e);
    	} finally {
			try {
				br.close();
			} catch (IOException e) {}
		}

    }

    /**
     * reads the trace file at the given path into anrTraceInfo and marks the report legal
     * when the trace belongs to this application
     */
	void readTraceFile(String path) {
		if(null == path) return;

		BufferedReader reader = null;
		StringBuilder stackBuilder = new StringBuilder();
		try {
			File file = new File(path);
			reader = new BufferedReader(new FileReader(file));

			int lineCount = 0;

			// Matches a whole line such as "----- end 1234 -----".
			Pattern pattern = Pattern.compile("-{5}\\send\\s\\d+\\s-{5}");
			while (true)
            {
				String curLine = reader.readLine();
				// stop at the end of the file, after 3000 lines or at the end marker of the first trace
				if ((curLine == null && stackBuilder.length() != 0) || ++lineCount >= 3000
						|| (matchesPattern( pattern, curLine ) && stackBuilder.length() != 0)) {
					this.anrTraceInfo = stackBuilder.toString();
					break;
				}
				if (curLine != null && curLine.startsWith("Cmd line:")) {
					String appPkg = ContextHolder.getContext().getPackageName();
					// Skips the 10 characters of "Cmd line: "; a shorter line throws and the
					// exception text becomes anrTraceInfo.
					String cmdLine = curLine.substring(10);
					// The package itself or one of its processes such as "pkg:remote"; another app
					// whose name only begins with this package's does not count.
					if (cmdLine.equals(appPkg) || cmdLine.startsWith(appPkg + ":")) {
						legal = true;
						LoggerFactory.getLogger().debug("isLegal ==  " + legal);
					}
				}
				if(  curLine != null ) {
					stackBuilder.append(curLine).append('\n');
				}
            }
		}
		catch (Exception e) {
			// On failure the exception text is stored, so isInvalid() still sees a non-empty
			// trace.
			this.anrTraceInfo = e.toString();
		}
		finally {
			if (null != reader)
				try {
					reader.close();
				} catch (IOException ignored) {
				}
		}
	}

	/**
	 * The order matters: normalize() reads the trace built just before it, and parseAnrPart()
	 * reads the description normalize() may fill.
	 */
	void analyze(final AnrError error)
	{
		parseCausedBy();
		this.buildTraceInfo(error);
		this.readErrorState();
		this.normalize();
		this.parseAnrPart();
		this.parsed = true;
	}

	/**
	 * takes the description from the trace when it is missing and
	 * replaces missing messages with empty strings
	 */
	void normalize() {
		// Takes the second line of a "\r\n"-separated trace, e.g. "hdr\r\nat X\r\n..." gives "at
		// X"; with fewer than two separators nothing is taken.
		if (FileUtils.isEmpty(causedBy) && ! FileUtils.isEmpty(anrTraceInfo)) {
			Pattern pattern = Pattern.compile("\r\n");
			Matcher matcher = pattern.matcher(anrTraceInfo);
			int lineCount = 0;
			int start = 0;
			int end = 0;
			while(matcher.find()) {
				if (lineCount == 0) {
					end = matcher.end();
				}
				lineCount++;
				if (lineCount == 2) {
					start = matcher.start();
					break;
				}

			}
			if (end < start) {
				causedBy = anrTraceInfo.substring(end, start);
			}
		}
		shortMessage = (shortMessage == null ? "" : shortMessage) ;
		longMessage = (longMessage == null ? "" : longMessage) ;
	}

    private void buildTraceInfo(final AnrError error) {

        // This walk starts with the main thread, the outermost cause, and writes one header line
        // per cause followed by its frames.
        if (error == null)
            return;

        Throwable source = error.getCause();

        if (source == null)
        {
			log.error(" ANRError has null cause");
            return;
        }

        StringBuilder builder = new StringBuilder();

        while (source != null) {
            builder.append(source.getMessage() + "\r\n");

            StackTraceElement[] elements =  source.getStackTrace();
            if (elements != null) {
                for (StackTraceElement element : elements) {
                    builder.append("at " + element.toString() + "\r\n");
                }
            }

            source = source.getCause();
        }

        this.anrTraceInfo = builder.toString();
    }

    String getThreadInfo() {
    	if (this.anrThreadInfo == null) {
    		this.anrThreadInfo = dumpMainThread( System.currentTimeMillis() );
    	}
    	return this.anrThreadInfo;
    }

	private ActivityManager.ProcessErrorStateInfo findProcessErrorState()
	{
		// poll until a process in the not responding state shows up
		final ActivityManager am = (ActivityManager)ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);

		// This loop ends when an entry is found, parsed becomes true elsewhere or, as a stall the
		// system does not list within 20 s is no ANR, after 20 s; it blocks the caller meanwhile.
		final long waitUntil = System.currentTimeMillis() + 20000;
		do
		{
			// processes currently in an error state
			final List<ActivityManager.ProcessErrorStateInfo> processErrorStateInfoList = am.getProcessesInErrorState();

			if( processErrorStateInfoList != null )
			{
				for( final ActivityManager.ProcessErrorStateInfo processErrorStateInfo: processErrorStateInfoList )
				{
					// only this process's entry: another app may be listed as not responding first
					if( processErrorStateInfo != null && processErrorStateInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
							&& processErrorStateInfo.pid == android.os.Process.myPid() )
					{
						this.parsed = true;
						return processErrorStateInfo;
					}
				}
			}

			ThreadUtils.sleep(50);
		}
		while(!this.parsed && System.currentTimeMillis() < waitUntil);

		return null;
	}

	private String dumpMainThread(final long start)
    {
		if(System.currentTimeMillis() - start > 4500)
		{
			LoggerFactory.getLogger().debug("Thread break ");
			return null;
		}
		final StringBuilder builder = new StringBuilder();
		final Looper looper = Looper.getMainLooper();
		final Thread mainThread;

		if (looper != null)
		{
			mainThread = looper.getThread();
		}
		else
		{
			return null;
		}

		final StackTraceElement[] mainTrace = mainThread.getStackTrace();

		for(final StackTraceElement curElement: mainTrace)
		{
			builder.append( "at " + curElement + "\n" );
		}
		return builder.toString();
    }

	/**
	 * The whole line must match, not just part of it.
	 */
	private boolean matchesPattern(final Pattern pattern, final String string) throws IOException {
		if (string == null || pattern == null) return false;
		final Matcher matcher = pattern.matcher(string);
		return matcher.matches();
	}
}
