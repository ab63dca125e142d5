/*
 * Static helpers for resolving paths, testing symbolic links and path ancestry, reading
 * extensions, creating files and copying data through a fixed buffer; every I/O error is logged
 * and turned into null or false.
 */
package com.briravex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {
	
	private final static int BUFFER_SIZE = 4096;
	
	public static File getCanonicalFile (String fileName) {
		try {
			return new File(fileName).getCanonicalFile();
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
			return null;
		}
	}
	
	public static boolean isSymLink (String fileName) {
		try {
			File file = new File(fileName);
			// Only the parent is canonicalized, so a link in an earlier directory is resolved away
			// and just the final name is tested.
			if (file.getParent() != null) {
				file = new File(file.getParentFile().getCanonicalFile(), file.getName());
			}
			return ! (file.getCanonicalFile().equals(file.getAbsoluteFile()));
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
			return false;
		}
	}
	
	public static boolean isSuccessor (String path, String parent) {
		boolean result = path.equals(parent);
		if (! result) {
			result = path.startsWith(parent);
			// For parent "/a/b", path "/a/b/c" passes the separator check while "/a/bc" fails; a
			// parent ending in "/" needs only the prefix test.
			if (result && (! parent.endsWith("/"))) {
				result = path.substring(parent.length(), parent.length()+1).equals("/");
			}
		}
		return result;
	}
	
	public static String getFileExtension (String file) {
		String result = "";
		int lastDotIndex = file.lastIndexOf(".");
		// "archive.tar.gz" yields "gz"; a name without a dot yields "".
		if (lastDotIndex != -1) result = file.substring(lastDotIndex+1);
		return result;
	}
	
    public static boolean copy (InputStream source, OutputStream destination) {
    	boolean result = false;
    	try {
	    	byte[] buffer = new byte[BUFFER_SIZE];
			while (true) {
				final int bytesCount = source.read(buffer);
				// The caller owns both streams; neither is closed here.
				if (bytesCount <= 0) break;
				destination.write(buffer, 0, bytesCount);
			}
			result = true;
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
		}
    	return result;
	}
    
    public static boolean copy (File srcFile, File dstFile) {
    	boolean result = false;
		InputStream source = null;
		try {
			source = new FileInputStream(srcFile);
			OutputStream destination = null;
			try {
				destination = new FileOutputStream(dstFile);
				result = FileUtilities.copy(source, destination);
			} catch (Exception e) {
				LogUtilities.show(FileUtilities.class, e);
			} finally {
				try {
					if (source != null) source.close();
					if (destination != null) {
						destination.flush();
						destination.close();
					}
				} catch (Exception e) {
					LogUtilities.show(FileUtilities.class, e);
					result = false;
				}
			}
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
		}
	    return result;
    }
    
    public static boolean copy (File source, String destination) {
		boolean result = false;
    	if (source.exists()) {
			File file = new File(destination);
			// An existing destination is deleted first; a missing source returns false without
			// touching it.
			if (file.exists()) file.delete();
	    	result = FileUtilities.copy(source, file);
    	}
    	return result;
    }
    
    public static boolean copy (String source, String destination) {
    	return FileUtilities.copy(new File(source), destination);
    }
    
    public static boolean create (String path) {
    	File file = new File(path);
    	try { file.createNewFile(); } catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
		// Reports existence afterwards, so a file that was already there counts as success.
		return file.exists();
    }
    
}
