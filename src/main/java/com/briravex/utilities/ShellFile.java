package com.briravex.utilities;

import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Class for root shell files management</p>
 *
 * <p>This class is based on instances of the {@link ShellProcess.ShellProcessExecutor ShellProcess.ShellProcessExecutor} class</p>
 */

public class ShellFile {
	private static final String MD5SUM_COMMAND = "md5sum";
	private static final int MAXIMUM_LINKS_FOLLOWED = 40;
	
	private static ShellFileCommonOperations iShellFileCommonOperations = null;
	
	private final String iPathname;
	private String iInfo;
	
	private static synchronized ShellFileCommonOperations getShellFileCommonOperationsObject(ShellProcessExecutor shell) {
		// Created with the first shell passed in; later shells reuse the format probed on that one,
		// and a probe that failed is tried again with the next shell.
		if ((iShellFileCommonOperations == null) || (! iShellFileCommonOperations.isAvailable())) iShellFileCommonOperations = new ShellFileCommonOperations(shell);
		return iShellFileCommonOperations;
	}

	private ShellFile(String pathname, String info) { iPathname = pathname; iInfo = info; }
	
	private static String shellQuote(String argument) {
		// Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
		// sees one literal word, e.g. it's becomes 'it'\''s'.
		return "'" + argument.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Creates a ShellFile class instance using a path
	 * 
	 * @param pathname The path to use
	 */
	
	public ShellFile(String pathname) { this(pathname, null); }
	
	/**
	 * Creates a ShellFile class instance using a parent folder and a filename
	 * 
	 * @param folder Parent folder
	 * @param filename The filename
	 * 
	 * @see ShellFile
	 */
	
	public ShellFile(ShellFile folder, String filename) { this(String.format("%s/%s", folder.getPath(), filename), null); }
	
	private String getFileInfo(ShellProcessExecutor shell) {
		// Cached after the first successful call, so later owner, group and type checks reflect
		// the file as it was then; a failed lookup stays null and is retried next time.
		if (iInfo == null) iInfo = ShellFileCommonOperations.getFileInfo(shell, iPathname);
		return iInfo;
	}
	
	/**
	 * Returns the ShellFile path
	 * 
	 * @return The ShellFile path
	 */
	
	public String getPath() { return iPathname; }
	
	/**
	 * Returns the ShellFile filename
	 * 
	 * @return The ShellFile filename
	 */
	
	public String getFilename() {
		int pos = iPathname.lastIndexOf("/");
		return (pos == -1 ? iPathname : iPathname.substring(pos + 1));
	}
	
	/**
	 * Returns the ShellFile extension
	 * 
	 * @return The ShellFile extension
	 */
	
	public String getExtension() {
		String filename = getFilename();
		int pos = filename.lastIndexOf(".");
		return (pos == -1 ? "" : filename.substring(pos));
	}
	
	private String getParentPath(String pathname) {
		int pos = pathname.lastIndexOf("/");
		return (pos == -1 ? null : pathname.substring(0, pos));
	}
	
	/**
	 * Returns the ShellFile's parent path
	 * 
	 * @return The ShellFile's parent path
	 */
	
	public String getParentPath() { return getParentPath(iPathname); }
	
	/**
	 * Returns the owner of the file
	 * 
	 * @param shell Current process executor
	 * @return The owner of the file
	 */
	
	public String getOwner(ShellProcessExecutor shell) {
		String info = getFileInfo(shell);
		return (info == null ? null : ShellFileCommonOperations.getOwner(info));
	}
	
	/**
	 * Returns the group of the file
	 * 
	 * @param shell Current process executor
	 * @return The group of the file
	 */
	
	public String getGroup(ShellProcessExecutor shell) {
		String info = getFileInfo(shell);
		return (info == null ? null : ShellFileCommonOperations.getGroup(info));
	}
		
	/**
	 * Returns if the ShellFile is a folder
	 * 
	 * @param shell Current process executor
	 * @return true if the ShellFile is a folder
	 */
	
	public boolean isDirectory(ShellProcessExecutor shell) {
		String info = getFileInfo(shell);
		if (info != null) {
			if (ShellFileCommonOperations.isDirectory(info)) return true;
			// A link counts as a folder only if its final target is one; a broken chain gives
			// false.
			if (ShellFileCommonOperations.isSoftLink(info)) {
				String pathname = getCanonicalPath(shell);
				if (pathname != null) {
					info = ShellFileCommonOperations.getFileInfo(shell, pathname);
					if (info != null) return ShellFileCommonOperations.isDirectory(info);
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns if the ShellFile is a soft link
	 * 
	 * @param shell Current process executor
	 * @return true if the ShellFile is a soft link
	 */
	
	public boolean isSoftLink(ShellProcessExecutor shell) {
		String info = getFileInfo(shell);
		return (info == null ? false : ShellFileCommonOperations.isSoftLink(info));
	}
	
	/**
	 * Returns if the ShellFile is a plain file (not folder neither soft link), following soft links
	 * 
	 * @param shell Current process executor
	 * @return true if the ShellFile is a plain file
	 */
	
	public boolean isPlainFile(ShellProcessExecutor shell) {
		String info = getFileInfo(shell);
		if (info != null) {
			if (ShellFileCommonOperations.isPlainFile(info)) return true;
			// Same rule as for folders: a link is a plain file only when its final target is a
			// plain file.
			if (ShellFileCommonOperations.isSoftLink(info)) {
				String pathname = getCanonicalPath(shell);
				if (pathname != null) {
					info = ShellFileCommonOperations.getFileInfo(shell, pathname);
					if (info != null) return ShellFileCommonOperations.isPlainFile(info);
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns if the ShellFile exists
	 * 
	 * @param shell Current process executor
	 * @return true if the ShellFile exists
	 */
	
	public boolean exists(ShellProcessExecutor shell) {
		return ShellFileCommonOperations.exists(shell, iPathname);
	}
	
	/**
	 * Returns the ShellFile's canonical path
	 * 
	 * @param shell Current process executor
	 * @return The ShellFile's canonical path
	 */
	
	public String getCanonicalPath(ShellProcessExecutor shell) {
		String info = getFileInfo(shell);
		if (info != null) {
			if (ShellFileCommonOperations.isSoftLink(info)) {
				ShellFileCommonOperations common = getShellFileCommonOperationsObject(shell);
				if (common != null) {
					String pathname;
					String parent = getParentPath();
					// Follows a chain of links until a non-link is reached; each hop resolves
					// relative targets against the folder of the previous link. Like the kernel, it
					// gives up after MAXIMUM_LINKS_FOLLOWED hops, so a link loop ends with null.
					int hops = 0;
					do {
						pathname = common.getReferencedPathname(parent, info);
						if (pathname == null) return null;
						info = ShellFileCommonOperations.getFileInfo(shell, pathname);
						if (info == null) return null;
						parent = getParentPath(pathname);
					} while (ShellFileCommonOperations.isSoftLink(info) && (++hops < MAXIMUM_LINKS_FOLLOWED));
					return (ShellFileCommonOperations.isSoftLink(info) ? null : pathname);
				}
			} else return getPath();
		}
		return null;
	}
	
	/**
	 * Returns a list with the folder childs of the ShellFile
	 * 
	 * @param shell Current process executor
	 * @return A list with the folder childs of the ShellFile
	 */
	
	public List<ShellFile> listFiles(ShellProcessExecutor shell) {
		ShellFileCommonOperations common = getShellFileCommonOperationsObject(shell);
		if (common != null) {
			String[] childsInfo = common.getChildsInfo(shell, iPathname);
			if (childsInfo != null) {
				List<ShellFile> result = new ArrayList<ShellFile>();
				for (String info : childsInfo) {
					String pathname = common.getChildPathname(iPathname, info);
					// Lines that cannot be parsed into a name, such as a "total" header, are
					// skipped; the ls line is kept as cached info for the child.
					if (pathname != null) result.add(new ShellFile(pathname, info));
				}
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Returns the MD5 checksum of the file
	 * 
	 * @param shell Current process executor
	 * @return The MD5 checksum, or null on error
	 */
	
	public String md5sum(ShellProcessExecutor shell) {
		if (shell.execute(String.format("%s %s", MD5SUM_COMMAND, shellQuote(iPathname)))) {
			if (shell.getErrorOutput() == null) {
				String output = shell.getStandardOutput();
				// md5sum prints the checksum first, then the filename, so the first
				// whitespace-separated field is the checksum.
				return (output == null ? null : output.split("[ \t]+")[0]);
			}
		}
		return null;
	}
	
	private static class ShellFileCommonOperations {
		private static final String GET_FILE_INFO_COMMAND = "ls -l -d";
		private static final String LIST_FILES_COMMAND = "ls -l";
		private static final String LINES_SEPARATOR = "\n";
		private static final String LS_SEPARATORS_REGEXP = "[ \t]+";
		
		private boolean iAvailable;
		private int iFolderInfoLength, iFileInfoLength;
		private boolean iFilenameIncludesPathname;
		
		ShellFileCommonOperations(ShellProcessExecutor shell) { iAvailable = false; iFolderInfoLength = iFileInfoLength = -1; initialize(shell); }
		
		// Probes the ls output format to know how many fields a folder and a file line have
		private void initialize(ShellProcessExecutor shell) {
			List<String> commands = new ArrayList<String>();
			commands.add(String.format("%s /", GET_FILE_INFO_COMMAND));
			commands.add(String.format("%s /system/build.prop", GET_FILE_INFO_COMMAND));
			if (shell.execute(commands)) {
				if (shell.getErrorOutput() == null) {
					String output = shell.getStandardOutput();
					if (output != null) {
						String[] lines = output.split(LINES_SEPARATOR);
						// Exactly two lines are expected, one per probe command; anything else
						// leaves the parser unavailable and child listing returns null.
						if (lines.length == 2) {
							String[] fields = lines[0].split(LS_SEPARATORS_REGEXP);
							iFilenameIncludesPathname = true;
							iFolderInfoLength = fields.length;
							// Root listing ends in "/" only when ls prints the full pathname;
							// otherwise the name field is missing from the count, so one is added
							// to match child lines.
							if (! fields[fields.length - 1].equals("/")) {
								iFilenameIncludesPathname = false;
								iFolderInfoLength++;
								}
							iFileInfoLength = lines[1].split(LS_SEPARATORS_REGEXP).length;
							LogUtilities.show(ShellFileCommonOperations.class, String.format("LS command modifiers: fields-for-folder=%d, fields-for-file=%d, filenames-includes-full-pathname=%s", iFolderInfoLength, iFileInfoLength, Boolean.toString(iFilenameIncludesPathname)));
							iAvailable = true;
						}else LogUtilities.show(ShellFileCommonOperations.class, "Error parsing data output: " + lines.toString());
					} else LogUtilities.show(ShellFileCommonOperations.class, "Error getting data output");
				} else LogUtilities.show(ShellFileCommonOperations.class, "Error executing commands");
			} else LogUtilities.show(ShellFileCommonOperations.class, "Error executing commands");
		}
		
		public boolean isAvailable() { return iAvailable; }
		
		public static String getFileInfo(ShellProcessExecutor shell, String pathname) {
			if (shell.execute(String.format("%s %s", GET_FILE_INFO_COMMAND, shellQuote(pathname)))) {
				if (shell.getErrorOutput() == null) {
					return shell.getStandardOutput();
				}
			}
			return null;
		}
		
		public String[] getChildsInfo(ShellProcessExecutor shell, String pathname) {
			if (isAvailable()) {
				if (shell.execute(String.format("%s %s", LIST_FILES_COMMAND, shellQuote(pathname)))) {
					if (shell.getErrorOutput() == null) {
						String output = shell.getStandardOutput();
						return (output == null ? null : output.split(LINES_SEPARATOR));
					}
				}
			}
			return null;
		}
		
		private String getChildPathname(String parent, String info) {
			String[] fields;
			if (isAvailable()) {
				if (!isSoftLink(info)) {
					// Splitting with a limit keeps the filename as one last field even when it
					// contains spaces; the limit differs because folder and file lines have
					// different field counts. A shorter line, such as the "total" header, names
					// no child.
					int length = isDirectory(info) ? iFolderInfoLength : iFileInfoLength;
					fields = info.split(LS_SEPARATORS_REGEXP, length);
					if (fields.length < length) return null;
					return (iFilenameIncludesPathname ? fields[fields.length - 1] : String.format("%s/%s", parent, fields[fields.length - 1]));
				} else {
					// A link line is split with the folder field count so the last field keeps the
					// whole "name -> target" text, spaces included.
					fields = info.split(LS_SEPARATORS_REGEXP, iFolderInfoLength);
					String[] tokens = fields[fields.length - 1].split(" -> ");
					if (tokens.length == 2) return (iFilenameIncludesPathname ? tokens[0] : String.format("%s/%s", parent, tokens[0]));
				}
			}
			return null;
		}
		
		public String getReferencedPathname(String parent, String info) {
			if (isAvailable()) {
				if (isSoftLink(info)) {
					String[] fields = info.split(LS_SEPARATORS_REGEXP, iFolderInfoLength);
					String[] tokens = fields[fields.length - 1].split(" -> ");
					// A relative target is resolved against the link's own parent folder, e.g.
					// parent "/system" and target "bin/sh" give "/system/bin/sh".
					if (tokens.length == 2) return (tokens[1].charAt(0) == '/' ? tokens[1] : String.format("%s/%s", parent, tokens[1]));
				}
			}
			return null;
		}
		
		/**
		 * Relies on the first character of an ls -l line being the file type letter; an empty
		 * string throws.
		 */
		public static boolean isDirectory(String info) { return info.charAt(0) == 'd'; }
		
		public static boolean isSoftLink(String info) { return info.charAt(0) == 'l'; }
		
		public static boolean isPlainFile(String info) { return ! (isDirectory(info) || isSoftLink(info)); }
		
		/**
		 * Owner and group are the second and third ls -l fields, after the permissions field.
		 */
		public static String getOwner(String info) { return info.split(LS_SEPARATORS_REGEXP)[1]; }
		
		public static String getGroup(String info) { return info.split(LS_SEPARATORS_REGEXP)[2]; }
		
		public static boolean exists(ShellProcessExecutor shell, String pathname) {
			// Any error output counts as the file not existing, even if it came from another
			// cause.
			return shell.execute(String.format("%s %s", GET_FILE_INFO_COMMAND, shellQuote(pathname))) && (shell.getErrorOutput() == null);
		}
	}
}
