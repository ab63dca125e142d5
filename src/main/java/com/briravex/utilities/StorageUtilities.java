/*
 * Cuts each app-specific external files path at "/Android/data/" to get its volume root. It keeps
 * the mounted volumes passing the writable and removable filters, without duplicates.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class StorageUtilities {
	/**
	 * The roots of the mounted storage volumes, found from the app's folder on each of them
	 * (".../Android/data/<package>/files").
	 */
	public static ArrayList<String> getAvailableMountPoints(Context context, boolean writableOnly, boolean removableOnly) {
		ArrayList<String> result = new ArrayList<String>();
		for (File folder : context.getExternalFilesDirs(null)) {
			// Entries are null for volumes that are not currently available.
			if (folder == null) continue;
			String path = folder.getPath();
			int index = path.indexOf("/Android/data/");
			// "/storage/emulated/0/Android/data/p/files" gives "/storage/emulated/0"; a path
			// without that segment is kept whole.
			File root = (index > 0) ? new File(path.substring(0, index)) : folder;
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(folder))) continue;
			if (writableOnly && !root.canWrite()) continue;
			if (removableOnly && !Environment.isExternalStorageRemovable(folder)) continue;
			if (!result.contains(root.getPath())) result.add(root.getPath());
		}
		return result;
	}
}
