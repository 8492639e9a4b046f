package com.fennolix.nitroid.helpers;

import com.fennolix.nitroid.Constants;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Default handler for uncaught exceptions: writes the exception to the critical log
 * (Constants.CRIT_LOGGING_PATH) and the call log, then hands it on to the handler that was
 * installed before, so the process still ends as it would have.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler mPrevious;

	private ExceptionHandler(Thread.UncaughtExceptionHandler previous)
	{
		mPrevious = previous;
	}

	public static void setHandler()
	{
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof ExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			PrintWriter pw = new PrintWriter(new FileWriter(Constants.CRIT_LOGGING_PATH, true));
			pw.append(new Date() + " uncaught exception in thread " + thread.getName() + "\n");
			ex.printStackTrace(pw);
			pw.close();
		}
		catch (Throwable ignored)
		{
		}
		try
		{
			StoopidHelpers.emergencyLogStack("Uncaught exception: " + ex, thread);
		}
		catch (Throwable ignored)
		{
		}
		if (mPrevious != null)
			mPrevious.uncaughtException(thread, ex);
	}
}
