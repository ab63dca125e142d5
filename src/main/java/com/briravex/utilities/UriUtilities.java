package com.briravex.utilities;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

public class UriUtilities {
	private static final String EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";

	/**
	 * The file path behind a file URI or a document of the external storage provider ("primary:Backups"
	 * is the Backups folder of the shared storage, "1234-ABCD:Backups" the one of that volume); null for
	 * any other URI.
	 */
	public static String getPath(Context context, Uri uri) {
		// A file URI already holds the path.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		if (EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY.equals(uri.getAuthority())) {
			// The limit of 2 keeps colons inside the path: "primary:a:b" gives the root plus
			// "a:b".
			String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
			// Any other volume id is looked up under /storage.
			File root = "primary".equalsIgnoreCase(parts[0]) ? Environment.getExternalStorageDirectory() : new File("/storage", parts[0]);
			// A missing or empty path part gives the volume root.
			return ((parts.length > 1) && !parts[1].isEmpty()) ? new File(root, parts[1]).getPath() : root.getPath();
		}
		return null;
	}

	/**
	 * Deletes the document behind the URI; false when the provider refuses or fails.
	 */
	public static boolean delete(Context context, Uri uri) {
		try {
			// Any exception from the provider is logged and gives false.
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			LogUtilities.show(UriUtilities.class, e);
			return false;
		}
	}
}
