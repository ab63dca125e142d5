package com.briravex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFileUtilities {
	public interface OnWorkingWithEntryFile {
		/**
		 * Called for each entry of the archive with the path it would be extracted to; only the entries
		 * it accepts are extracted.
		 */
		boolean onEntryFileLocated(String pathname, String entry);

		/**
		 * Called once an accepted entry has been written to pathname; false fails the whole unpacking.
		 */
		boolean onEntryFileRestored(String pathname, String entry);
	}

	/**
	 * Writes a zip holding, under each entry name, the contents of the file its value names.
	 */
	public static boolean createZip(String pathname, Map<String, String> files) {
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pathname));
			try {
				for (Map.Entry<String, String> file : files.entrySet()) {
					// Entries are written in the map's iteration order.
					zip.putNextEntry(new ZipEntry(file.getKey()));
					InputStream source = new FileInputStream(file.getValue());
					try {
						// An early false still closes the source and the archive through the
						// finally blocks.
						if (!FileUtilities.copy(source, zip)) return false;
					} finally {
						source.close();
					}
					// Closing the entry finishes it before the next one starts.
					zip.closeEntry();
				}
			} finally {
				zip.close();
			}
			return true;
		} catch (Exception e) {
			LogUtilities.show(ZipFileUtilities.class, e);
			return false;
		}
	}

	/**
	 * True when the file is a zip whose every entry reads back whole (its CRC is checked on the way).
	 */
	public static boolean isValid(File file) {
		try {
			ZipFile zip = new ZipFile(file);
			try {
				// One buffer is reused for every entry; the bytes are read only to reach the end.
				byte[] buffer = new byte[4096];
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					InputStream stream = zip.getInputStream(entries.nextElement());
					try {
						// read gives -1 at the end of each entry, which ends the loop.
						while (stream.read(buffer) > 0) {}
					} finally {
						stream.close();
					}
				}
			} finally {
				zip.close();
			}
			return true;
		} catch (Exception e) {
			LogUtilities.show(ZipFileUtilities.class, e);
			return false;
		}
	}

	/**
	 * Extracts the entries the listener accepts under the destination folder, keeping their paths.
	 */
	public static boolean unpackZip(String pathname, String destination, OnWorkingWithEntryFile listener) {
		try {
			ZipFile zip = new ZipFile(pathname);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// Folder entries are skipped; folders are created from the file paths instead.
					if (entry.isDirectory()) continue;
					File file = new File(destination, entry.getName());
					// The listener sees the target path before anything is written and can refuse
					// the entry.
					if (!listener.onEntryFileLocated(file.getPath(), entry.getName())) continue;
					// Parent folders must exist before the file is opened for writing.
					file.getParentFile().mkdirs();
					InputStream source = zip.getInputStream(entry);
					try {
						OutputStream target = new FileOutputStream(file);
						try {
							// An early false still closes both streams and the archive.
							if (!FileUtilities.copy(source, target)) return false;
						} finally {
							target.close();
						}
					} finally {
						source.close();
					}
					// Called after the output is closed, so the file on disk is complete.
					if (!listener.onEntryFileRestored(file.getPath(), entry.getName())) return false;
				}
			} finally {
				zip.close();
			}
			return true;
		} catch (Exception e) {
			LogUtilities.show(ZipFileUtilities.class, e);
			return false;
		}
	}
}
