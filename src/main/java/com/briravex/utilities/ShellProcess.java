/*
 * Runs shell commands through one long-lived sh or su process and returns each batch's standard
 * output and standard error separately. connect starts the process and one reader thread per
 * output stream; when root is asked for, it runs id and checks for uid=0. execute writes a random
 * start marker to both streams, then the caller's commands, then a random end marker. It then
 * blocks on iReadSyncObject until both reader threads have seen the end marker, and the text
 * between the markers becomes the result. Only one batch runs at a time, guarded by iRunning and
 * iRunSyncObject, and RootShellProcessConnectorTask connects off the main thread and reports to a
 * listener.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class ShellProcess {
		/**
		 * ROOT_PREFERRED tries su first and falls back to sh if that fails; ROOT_REQUIRED tries su
		 * only; ROOT_NOT_NEEDED uses sh.
		 */
		public static enum RootMode { ROOT_NOT_NEEDED, ROOT_PREFERRED, ROOT_REQUIRED };
    private final RootMode iRootMode;

    private static final String SU_COMMAND = "su";
    private static final String SH_COMMAND = "sh";

    /**
     * Written after every command, so each command ends its own line and the shell runs it as soon
     * as it reads it.
     */
    private static final String COMMANDS_SEPARATOR = ";\n";
    /**
     * The %s is filled with the start or end marker, and the redirection sends it to file
     * descriptor 1 or 2, so the same marker appears in each output stream.
     */
    private static final String ECHO_USING_STDOUT = "echo \"%s\"  >&" + StreamGobbler.STDOUT;
    private static final String ECHO_USING_STDERR = "echo \"%s\"  >&" + StreamGobbler.STDERR;
    /**
     * Its output contains uid=0 when the shell runs as root, which gotRootPermissions checks for.
     */
    private static final String GET_UID_COMMAND = "id";

    /**
     * Reads one output stream of the shell on its own thread, line by line, collecting lines into
     * iData while a batch is in progress and handing each line to the outer class so it can look
     * for the end marker.
     */
    private class StreamGobbler extends Thread {
    		/**
    		 * These match the shell's descriptor numbers used in the echo templates and also serve
    		 * as 1-based indexes: arrays indexed by stream use STDOUT - 1 and STDERR - 1.
    		 */
    		public static final int STDOUT = 1, STDERR = 2;

    		private InputStream iStream = null;
        private String iDescription;
        private StringBuffer iData;
        /**
         * iCommandStarted lets the thread leave waitForCommand; iCancelled ends both loops in run.
         */
        private boolean iCommandStarted, iCancelled;

        StreamGobbler(InputStream stream, String description) {
        		super();
            iStream = stream;
            iDescription = description;
            iData = new StringBuffer();
            iCommandStarted = false;
            iCancelled = false;
        }

        @Override
        protected void finalize() throws Throwable {
            cancel();
        	super.finalize();
        }

        /**
         * Closing the stream makes a blocked read return or throw, and notify wakes the thread if
         * it is parked in waitForCommand, so run sees iCancelled and exits. Calls after the first
         * do nothing.
         */
        public synchronized void cancel() {
            if (iCancelled == false) {
            	try {
            		LogUtilities.show(this, String.format("Trying to cancel thread that reads from %s", iDescription));
            		iCancelled = true;
            		if (iStream != null) {
          	    		iStream.close();
            		}
            	} catch (Exception e) {
            		LogUtilities.show(this, e);
            	} finally {
            		iStream = null;
            		notify();
            		LogUtilities.show(this, String.format("Thread that reads from %s has been cancelled", iDescription));
            	}
            }
        }

        // Reads a single line (including its trailing '\n'); returns null on EOF with no data read
        private String getLine() {
        	// Example with 130 characters and no newline: the 129th read takes freeSlots to -1
        	// with index 128, so cbuf grows to 256 and freeSlots becomes 256 - 128 - 1 = 127,
        	// leaving out the slot about to be filled.
        	char[] cbuf = new char[128];
            int index = 0, current = -1;
        	try {
      	    	// freeSlots counts the free slots left in cbuf; when it goes negative the array is
      	    	// enlarged by 128 and the count is reset to the new free space.
      	    	for (int freeSlots = 128; ; ) {
	    	    	if ((current = iStream.read()) == -1) {
	    	    		break;
	    	    	}
        	    		if (--freeSlots < 0) {
            				char aux[] = cbuf;
            				cbuf = new char[index + 128];
            				freeSlots = cbuf.length - index - 1;
            				System.arraycopy(aux, 0, cbuf, 0, index);
            		}
            	cbuf[index] = (char) current;
            	index++;
            	if (current == '\n') {
            		break;
            	}
        	}
        	} catch (Exception e) {
        		LogUtilities.show(this, e);
        	}
        	// Because current starts at -1, a read that throws before any character is stored also
        	// yields null; a failure later returns the partial line read so far.
        	return (current == -1 && index == 0) ? null : String.copyValueOf(cbuf, 0, index);
        }

        /**
         * Parks until a batch starts, reads lines until the end marker is seen, EOF arrives or the
         * reader is cancelled, then parks again for the next batch.
         */
        @Override
        public void run() {
            String line = null;

        	do {
        		waitForCommand();
        		LogUtilities.show(this, String.format("Waiting for strings in %s", iDescription));
        		if (iCancelled == false) {
					do {
						line = getLine();
						if (iCancelled) break;
						// EOF means the shell process is gone, so the whole session is torn down;
						// disconnect also wakes any execute call waiting for results.
						if (line == null) {
							LogUtilities.show(this, String.format("Received a unexpected EOF from %s", iDescription));
							disconnect();
							break;
						}
						// Blank lines are neither stored nor checked for the end marker, so they
						// never reach a batch's result.
						if (line.equals("\n") == false) {
							add(line);
							// Once the end marker has arrived, reading for this batch stops and
							// the outer loop returns to waitForCommand.
							if (onDataAvailableFromStream(this) == false) break;
						}
					} while (true);
        		}
        	} while (iCancelled == false);
        	LogUtilities.show(this, String.format("Exiting thread that reads from %s because has cancelled", iDescription));
        }

        /**
         * Waits only when no batch has started, so a commandStarted call made before this thread
         * gets here is not lost. A wake from cancel also returns here, and run then checks
         * iCancelled.
         */
        private synchronized void waitForCommand() {
        	if (iCommandStarted == false) {
        		try { wait(); } catch (Exception e) { LogUtilities.show(this, e); }
        	}
        }

        public synchronized void commandStarted() {
        	iCommandStarted = true;
        	notify();
        }

        public synchronized void commandEnded() {
        	// Cleared once the end marker is seen, so the next pass of run parks until the
        	// following batch.
        	iCommandStarted = false;
        }

        public boolean isCommandStarted() { return iCommandStarted; }

        private synchronized void add(String data) {
        	LogUtilities.show(this, String.format("Received a new line from %s: %s", iDescription, data));
          StringBufferUtilities.append(iData, data);
        }

        public synchronized String toString() { return StringBufferUtilities.toString(iData); }

        public synchronized void clear() { StringBufferUtilities.clear(iData); }
    }

    /**
     * Index 0 reads the shell's standard output and index 1 its standard error; both are null
     * while disconnected.
     */
    private Process iProcess = null;
    /**
     * Writable end connected to the shell's standard input; every command is written here.
     */
    private OutputStream iInputStream = null;
    private StreamGobbler[] iOutputReaderThreads = new StreamGobbler[] { null, null };
    /**
     * iConnecting is true only while connect() runs; iRunning is true while an execute batch holds
     * the run lock.
     */
    private boolean iRoot, iRunning, iConnecting, iConnected;
    /**
     * Markers for the current batch, built from the same random digits; getOutput uses them to cut
     * this batch's output out of each reader's buffer.
     */
    private String iStartBlock, iEndBlock;
    /**
     * Set by execute while it waits for results and cleared either by onDataAvailableFromStream,
     * once both streams have ended the batch, or by disconnect.
     */
    private boolean iWaiting;
    private SecureRandom iSecureRandom;
    /**
     * iReadSyncObject guards iWaiting and the result hand-off between reader threads and execute;
     * iRunSyncObject guards iRunning.
     */
    private final Object iReadSyncObject, iRunSyncObject;

    public ShellProcess(Context context, RootMode rootMode) {
    		super();
    		iRootMode = rootMode;
    		iSecureRandom = null;
    		iRoot = false;
            iRunning = false;
            iConnecting = false;
            iConnected = false;
            iReadSyncObject = new Object();
            iRunSyncObject = new Object();
            LogUtilities.show(this, "Class created");
    }

    @Override
    protected void finalize() throws Exception {
    	disconnect();
    	LogUtilities.show(this, "Class destroyed");
    }

    /**
     * Returns false if execution fails or there is no standard output, and true only when that
     * output contains uid=0.
     */
    private boolean gotRootPermissions() throws Exception {
    	StringBuffer buffer = new StringBuffer(), errBuffer = new StringBuffer();
    	List<String> commands = new ArrayList<String>();
    	commands.add(GET_UID_COMMAND);
    	return ((execute(commands, buffer, errBuffer) == false) || (buffer.length() <= 0)) ? false : (StringBufferUtilities.toString(buffer).contains("uid=0"));
    }
    
    /**
     * The reader threads must be running before gotRootPermissions, because its execute call waits
     * for them to see the end marker. Any failure, including a rejected root check, disconnects
     * and returns false.
     */
    private boolean connect(boolean as_root) {
    	boolean ret = false;
			try {
        	iProcess = Runtime.getRuntime().exec(as_root ? SU_COMMAND : SH_COMMAND);
            iInputStream = iProcess.getOutputStream();
            (iOutputReaderThreads[StreamGobbler.STDOUT - 1] = new StreamGobbler(iProcess.getInputStream(), "STDOUT")).start();
            (iOutputReaderThreads[StreamGobbler.STDERR - 1] = new StreamGobbler(iProcess.getErrorStream(), "STDERR")).start();
            if (as_root && (gotRootPermissions() == false)) throw new Exception("Root access rejected by user or device isn't rooted");
            ret = true;
		} catch (Exception e) {
			LogUtilities.show(this, e);
			disconnect();
		}
		return ret;
    }
    
    /**
     * Returns true at once if already connected.
     */
    public synchronized boolean connect() {
    	boolean ret = true;
    	if (isConnected() == false) {
            // Marked connected before starting because gotRootPermissions goes through execute,
            // which refuses to run unless isConnected() is true; this also lets disconnect clean
            // up a failed attempt. iConnected later takes the final result.
            iConnected = true;
            iConnecting = true;
            LogUtilities.show(this, String.format("Trying to start shell session (root %s)", (iRootMode == RootMode.ROOT_NOT_NEEDED) ? "isn't needed" : ((iRootMode == RootMode.ROOT_REQUIRED) ? "is required" : "isn't required, but preferred")));
            ret = connect((iRootMode == RootMode.ROOT_REQUIRED) || (iRootMode == RootMode.ROOT_PREFERRED));
			LogUtilities.show(this, String.format("Shell %s started", (ret) ? "is" : "isn't"));
            // Set from the first attempt only, so a successful fallback to sh leaves iRoot false.
            iRoot = ret && ((iRootMode == RootMode.ROOT_REQUIRED) || (iRootMode == RootMode.ROOT_PREFERRED));
            if ((ret == false) && (iRootMode == RootMode.ROOT_PREFERRED)) {
            	LogUtilities.show(this, "Trying to start shell session without root permissions");
            	ret = connect(false);
            	LogUtilities.show(this, String.format("Shell without root permissions %s started", (ret) ? "is" : "isn't"));
            }
            iRunning = false;
            iConnected = ret;
            iConnecting = false;
    	}
    	return ret;
    }
    
    /**
     * Does nothing when not connected. Clearing iWaiting and notifying iReadSyncObject releases an
     * execute call blocked on results, which then reports failure.
     */
    public void disconnect() {
    	if (isConnected()) {
        try {
        	LogUtilities.show(this, "Trying to end shell connections");
        	if (iOutputReaderThreads[StreamGobbler.STDOUT - 1] != null) {
        		iOutputReaderThreads[StreamGobbler.STDOUT - 1].cancel();
        	}
        	if (iOutputReaderThreads[StreamGobbler.STDERR - 1] != null) {
        		iOutputReaderThreads[StreamGobbler.STDERR - 1].cancel();
        	}
        	if (iInputStream != null) {
        		iInputStream.close();
        	}
        	try {
            if (iProcess != null) {
          		iProcess.destroy();
            }
        	} catch (Exception e) {
          	//DO NOTHING
        	}
        	LogUtilities.show(this, "Shell connections are ended");
        } catch (Exception e) {
            LogUtilities.show(this, e);
        } finally {
        	iProcess = null;
        	iInputStream = null;
        	iOutputReaderThreads[StreamGobbler.STDERR - 1] = iOutputReaderThreads[StreamGobbler.STDOUT - 1] = null;
        	iConnected = false;
        	synchronized (iReadSyncObject) {
        		iWaiting = false;
        		iReadSyncObject.notify();
        	}
        }
        }
    }
    
    public boolean isConnected() { return iConnected; }
    
    public boolean isConnecting() { return iConnecting; }

    public boolean isRunning() { return iRunning; }

    public boolean isRoot() { return isConnected() && iRoot; }

    /**
     * Skips the start marker plus the newline echo wrote after it, and drops the newline just
     * before the end marker. Example: "<begin>X</begin>\nls out\n<end>X</end>\n" gives "ls out".
     * When the two marker lines are adjacent, the length check fails, so a stream with no output
     * yields null.
     */
    private String getOutput(int description) {
    	String ret = null, data = null;
    	if (iOutputReaderThreads[description - 1] != null) {
    		data = iOutputReaderThreads[description - 1].toString();
			int startIndex = data.indexOf(iStartBlock), endIndex = data.indexOf(iEndBlock);
			if (startIndex != -1 && endIndex != -1 && startIndex < endIndex && startIndex + iStartBlock.length() + 1 < endIndex) {
				String aux = data.substring(endIndex - 1, endIndex);
				if (aux.equals("\n")) {
					ret = data.substring(startIndex + iStartBlock.length() + 1, endIndex - 1);
				} else {
					ret = data.substring(startIndex + iStartBlock.length() + 1, endIndex);
				}
			}
    	}
    	return ret;
    }

    /**
     * Empties both readers' buffers so markers and output from an earlier batch cannot be matched.
     */
    private void clear() {
    	if (iOutputReaderThreads[StreamGobbler.STDOUT - 1] != null) {
    		iOutputReaderThreads[StreamGobbler.STDOUT - 1].clear();
    	}
    	if (iOutputReaderThreads[StreamGobbler.STDERR - 1] != null) {
    		iOutputReaderThreads[StreamGobbler.STDERR - 1].clear();
    	}
    }
    
    /**
     * Called by a reader thread after each stored line; returning false stops that reader for this
     * batch. execute is woken only when both readers have ended their batch.
     */
    private boolean onDataAvailableFromStream(StreamGobbler stream) {
    	synchronized (iReadSyncObject) {
			if (stream.toString().contains(iEndBlock)) {
				LogUtilities.show(this, String.format("End block has been readed from %s", ((iOutputReaderThreads[StreamGobbler.STDOUT - 1] == stream) ? "STDOUT" : "STDERR")));
				stream.commandEnded();
				if ((iOutputReaderThreads[StreamGobbler.STDOUT - 1].isCommandStarted() == false) && (iOutputReaderThreads[StreamGobbler.STDERR - 1].isCommandStarted() == false)) {
					LogUtilities.show(this, "End block has been readed from all streams");
		    		iWaiting = false;
		    		iReadSyncObject.notify();
				} else {
					LogUtilities.show(this, "End block hasn't been readed from all streams");
				}
				return false;
			}
			return true;
		}
    }

    /**
     * Each command is written and flushed on its own before the next.
     */
    private void _execute(List<String> commands) throws Exception {
    	for (String command : commands) {
    		LogUtilities.show(this, "Executing shell command: " + command);
    		iInputStream.write(StringUtilities.getBytes(command + COMMANDS_SEPARATOR));
    		iInputStream.flush();
    	}
    }

    /**
     * Returns false if the session disconnects while waiting for another batch to finish;
     * otherwise claims the run flag. The connection is checked only after a wait, not on entry.
     */
    private boolean setLock() throws Exception {
    	synchronized (iRunSyncObject) {
			while (iRunning == true) {
		      	try { iRunSyncObject.wait(); } catch (Exception e) {/*Do nothing*/}
		      	if (isConnected() == false) {
	          	LogUtilities.show(this,"Can't execute commands due to the connection isn't opened");
					return false;
		      	}
			}
			iRunning = true;
			LogUtilities.show(this, "Run sync object locked");
			return true;
    	}
    }

    /**
     * Wakes one setLock caller waiting for the run flag.
     */
    private void unsetLock() {
    	synchronized (iRunSyncObject) {
			iRunning = false;
    		iRunSyncObject.notify();
    	}
    	LogUtilities.show(this, "Run sync object unlocked");
    }

    /**
     * A null or empty list returns true without touching the shell. Otherwise the result is true
     * only if the batch completed and the session is still connected. buffer and errorBuffer are
     * replaced by each stream's marked output, and left empty when a stream had none.
     */
    private boolean execute(List<String> commands, StringBuffer buffer, StringBuffer errorBuffer) {
    	boolean ret = false;
    	if (isConnected()) {
    		if (commands == null || commands.size() <= 0) {
    			ret = true;
    		} else {
    			try {
    				if (setLock()) {
    					try {
    						clear();
    						// Created on first use and reused for every later batch.
    						if (iSecureRandom == null) iSecureRandom = SecureRandom.getInstance("SHA1PRNG");
    						String random = String.format("%d%d%d", Math.abs(iSecureRandom.nextInt()), Math.abs(iSecureRandom.nextInt()), Math.abs(iSecureRandom.nextInt())); 
    						iStartBlock = String.format("<begin>%s</begin>", random);
    						iEndBlock = String.format("<end>%s</end>", random);

    						LogUtilities.show(this, "Starting commands execution");
    						// Start markers go to both streams before the commands and end markers
    						// after them, so each reader's buffer brackets exactly this batch's
    						// output.
    						_execute(StringUtilities.getList(new String[] { String.format(ECHO_USING_STDOUT, iStartBlock), String.format(ECHO_USING_STDERR, iStartBlock) }));
    						_execute(commands);
    						_execute(StringUtilities.getList(new String[] { String.format(ECHO_USING_STDOUT, iEndBlock), String.format(ECHO_USING_STDERR, iEndBlock) }));

                    LogUtilities.show(this, "Waiting for command execution results");
    						// commandStarted and iWaiting are set under iReadSyncObject, and a
    						// reader reports the end marker under the same lock. The notify
    						// therefore cannot arrive before execute is waiting, because wait
    						// releases the lock.
    						synchronized (iReadSyncObject) {
    							iOutputReaderThreads[StreamGobbler.STDOUT - 1].commandStarted();
    							iOutputReaderThreads[StreamGobbler.STDERR - 1].commandStarted();
    							iWaiting = true;
    							for (; iWaiting == true; ) try { iReadSyncObject.wait(); } catch (Exception e) { /*Do nothing*/ }
    							StringBufferUtilities.set(buffer, getOutput(StreamGobbler.STDOUT));
    							StringBufferUtilities.set(errorBuffer, getOutput(StreamGobbler.STDERR));
    						}
    						// A disconnect also ends the wait, and the result then reports
    						// failure.
    						ret = isConnected();
                    LogUtilities.show(this, "Command execution results are now available, returning");
    					} catch (Exception e) {
    						LogUtilities.show(this, e);
    					}
    				} else {
    	      			LogUtilities.show(this,"Can't execute commands due to the connection isn't opened");
    	      			// In this branch and the exception branch nothing ran, so the result is false.
    	      			ret = false;
    				}
    			} catch (Exception e) {
    				ret = false;
    				LogUtilities.show(this, e);
    			} finally {
    				unsetLock();
    			}
    		}
    	} else {
    		LogUtilities.show(this,"Can't execute commands due to the connection isn't opened");
    	}
    	return ret;
    }
    
  	/**
  	 * Each executor has its own result buffers but shares this session and its one-batch-at-a-time
  	 * lock.
  	 */
  	public ShellProcessExecutor getShellProcessExecutor() {
  		return new ShellProcessExecutor();
  	}

  	public class ShellProcessExecutor {
  		private StringBuffer[] iData;

  		ShellProcessExecutor() {
  			iData = new StringBuffer[] { new StringBuffer(),  new StringBuffer() };
  		}

  		/**
  		 * The results stay in iData, readable through getStandardOutput and getErrorOutput until
  		 * the next call.
  		 */
  		public boolean execute(List<String> commands) {
  			return ShellProcess.this.execute(commands, iData[StreamGobbler.STDOUT - 1], iData[StreamGobbler.STDERR - 1]);
  		}

  		/**
  		 * A null array counts as success without running anything; an empty array does too,
  		 * through execute(List).
  		 */
  		public boolean execute(String[] commands) {
  			boolean ret = true;
  			if (commands != null) {
  				List<String> list = new ArrayList<String>();
  				for (String command : commands) list.add(command);
  				ret = execute(list);
  			}
  			return ret;
  		}

  		public boolean execute(String command) {
  			boolean ret = true;
  			if (command != null) {
  				List<String> list = new ArrayList<String>();
  				list.add(command);
  				ret = execute(list);
  			}
  			return ret;
  		}

  		/**
  		 * Returns null when the last batch left that stream empty, since
  		 * StringBufferUtilities.toString gives null for an empty buffer.
  		 */
  		private String getOutput(int description) {
    		return StringBufferUtilities.toString(iData[description - 1]);
  		}

  		public String getStandardOutput() { return getOutput(StreamGobbler.STDOUT); }

  		public String getErrorOutput() { return getOutput(StreamGobbler.STDERR); }
  		
  		public boolean isRoot() {
  			return ShellProcess.this.isRoot();
  		}
  	}
  	
  	
  	/**
  	 * Connects a ShellProcess on a background thread and reports on the main thread whether it
  	 * succeeded. The Context forms create a new session that requires root.
  	 */
  	public static class RootShellProcessConnectorTask extends AsyncTask<Void, Void, Boolean> {
  		public static interface OnRootPermissionsListener {
  			void onRootPermissionsGranted(ShellProcess shellProcess);
  			void onRootPermissionsDenied();
  		}

  		private final ShellProcess iShellProcess;
  		private final OnRootPermissionsListener iListener;
  		
  		RootShellProcessConnectorTask(ShellProcess shellProcess, OnRootPermissionsListener listener) {
      	iShellProcess = shellProcess;
      	iListener = listener;
  		}
  		
  		RootShellProcessConnectorTask(Context context, OnRootPermissionsListener listener) {
  			this(new ShellProcess(context, ShellProcess.RootMode.ROOT_REQUIRED), listener);
  		}
  		
  		@Override
  		protected Boolean doInBackground(Void... params) {
        return iShellProcess.connect();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (iListener != null) {
          	if (result) {
              iListener.onRootPermissionsGranted(iShellProcess);
          	} else {
              iListener.onRootPermissionsDenied();
          	}
        }
    }
    
    public static void start(ShellProcess shellProcess, OnRootPermissionsListener listener) {
			AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(shellProcess, listener));
  	}

  		public static void start(Context context, OnRootPermissionsListener listener) {
			AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(context, listener));
  	}
  }
}
