/*
 * Static logger for the app: messages go to Android's Log under one shared tag, filtered by a
 * global level, and can also be appended to a debug.log file in the app's external files
 * directory. initialize sets the level and turns file output on or off. Until initialize is called
 * the level is DEBUG_ALL and nothing is written to file. Each show overload takes an instance or a
 * class and prefixes the message with its simple class name. Throwables are passed to logToFile,
 * which flattens the stack trace and the chain of causes into lines.
 */
package com.briravex.utilities;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LogUtilities {
	/**
	 * Levels are compared with >=, so DEBUG_ERRORS enables only the throwable overloads, and
	 * DEBUG_INFO or higher (including DEBUG_ALL at 99) also enables the description-only
	 * overloads.
	 */
	public static final int DEBUG_NONE = 0;
	public static final int DEBUG_ERRORS = 1;
	public static final int DEBUG_INFO = 2;
	public static final int DEBUG_ALL = 99;
	
	private static int iLogMode = DEBUG_ALL;
	/**
	 * Full path of the log file, or null when file logging is off; only initialize changes it.
	 */
	private static String iLogFile = null;
	private static String iTag = "";
	
	public static void setTag(String tag){
		iTag = tag;
	}
	
	/**
	 * Keeps the text after the last dot: "a.b.Foo" gives "Foo", "a.Outer$Inner" gives
	 * "Outer$Inner", and a name with no dot is returned unchanged.
	 */
	private static String getMinimizedClassName(String className){
		int lastDot = className.lastIndexOf(".");
		if (lastDot >= 0) className = className.substring(lastDot + 1);
		return className;
	}
	
	private static void logToFile(String title, String[] lines){
		try{
			// Opens in append mode with a fresh writer on every call. All exceptions are
			// swallowed, so a failing file write never reaches the caller.
			FileWriter file = new FileWriter(iLogFile, true);
			BufferedWriter writer = new BufferedWriter(file);
			try{
				if (title != null) writer.write(title + "\n");
				if (lines != null){
					// The loop body is empty; the update clause writes each line and then advances
					// i.
					for (int i=0; i<lines.length; writer.write(lines[i++] + "\n")){}
				}
			}catch(Exception e){}
			finally{ try{ writer.close(); }catch(Exception e){} }
		}catch(Exception e){ }
	}
	
	private static void logToFile(String message, Throwable throwable){
		List<String> lines = new ArrayList<String>();
		// The top-level message comes first, and a null message is written as "null". Then come
		// its frames, then for each cause a "Caused by" line followed by that cause's frames.
		lines.add(throwable.getMessage());
		while(true){
			StackTraceElement[] elements = throwable.getStackTrace();
			if (elements == null) break;
			for (int i=0; i<elements.length; i++){
				lines.add(String.format("  at %s.%s (%s:%d)", elements[i].getClassName(),  elements[i].getMethodName(), elements[i].getFileName(), elements[i].getLineNumber()));
			}
			// The assignment walks down the cause chain; the loop ends at the first throwable
			// without a cause.
			if ((throwable = throwable.getCause()) == null) break;
			lines.add(String.format(" Caused by %s", throwable.getMessage()));
		}
		logToFile(message, lines.toArray(new String[lines.size()]));
	}
	
	public static void show(Object object, String description, Throwable throwable){
		if (iLogMode >= DEBUG_ERRORS){
			String tag = getMinimizedClassName(object.getClass().getName());
			if (description!= null) Log.e(iTag, String.format("%s: %s", tag, description));
			Log.e(iTag, String.format("%s: %s", tag, throwable.getMessage()));
			throwable.printStackTrace();
			if (iLogFile != null){
				// With a null description the file title still reads "Tag: null", unlike the Log
				// output, which skips that line.
				logToFile(String.format("%s: %s", tag, description), throwable);
			}
		}
	}
	
	public static <T> void show(Class<T> clazz, String description, Throwable throwable){
		if (iLogMode >= DEBUG_ERRORS){
			String tag = getMinimizedClassName(clazz.getName());
			if (description!= null) Log.e(iTag, String.format("%s: %s", tag, description));
			Log.e(iTag, String.format("%s: %s", tag, throwable.getMessage()));
			throwable.printStackTrace();
			if (iLogFile != null){
				logToFile(String.format("%s: %s", tag, description), throwable);
			}
		}
	}
	
	public static void show(Object object, Throwable throwable){
		show(object, null, throwable);
	}
	
	public static <T> void show(Class<T> clazz, Throwable throwable){
		show(clazz, null, throwable);
	}
	
	public static void show(Object object, String description){
		if (iLogMode >= DEBUG_INFO) {
			String message = String.format("%s: %s", getMinimizedClassName(object.getClass().getName()), description);
			Log.d(iTag, message);
			if (iLogFile != null){
				// The cast picks the String[] overload; null lines means only the title is
				// written.
				logToFile(message, (String[])null);
			}
		}
	}
	
	public static <T> void show(Class<T> clazz, String description){
		if (iLogMode >= DEBUG_INFO){
			String message = String.format("%s: %s", getMinimizedClassName(clazz.getName()), description);
			Log.d(iTag, message);
			if (iLogFile != null){
				logToFile(message, (String[])null);
			}
		}
	}
	
	public static String getLogFilename(Context context){
		// Builds "<external files dir>/debug.log" from the directory's string form.
		return String.format("%s/debug.log", context.getExternalFilesDir(null));
	}
	
	public static File getLogFile(Context context){
		return new File(getLogFilename(context));
	}
	
	public static void initialize(Context context, int mode, boolean logToFile){
		iLogMode = mode;
		iLogFile = logToFile ? getLogFilename(context) : null; 
	}
	
	public static void initialize(Context context, int mode, boolean logToFile, Thread.UncaughtExceptionHandler uncaughtExceptionHandler){
		// The handler is installed before the level and file are set.
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
		initialize(context, mode, logToFile);
	}
	
	public static boolean isLoggingToFile(){
		return (iLogFile != null);
	}
}
