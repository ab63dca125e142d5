/*
 * Serves folders of the test device's external storage as a documents provider under the
 * external-storage authority, so tree URIs from the folder picker open real files. install
 * registers it, and tree creates a folder and returns its tree URI. Each document id maps to a
 * file by stripping the primary: prefix, and listing, creating and opening documents all work
 * directly on those files.
 */
package com.briravex.contacteventsnotifier;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The phone's shared storage for the tests, behind the tree URIs the system folder picker returns:
 * document "primary:a/b" is the file a/b of Environment.getExternalStorageDirectory().
 */
public class FakeExternalStorageProvider extends DocumentsProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";

	public static void install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		// Registered as exported and able to grant URI permissions, with MANAGE_DOCUMENTS required
		// for both reading and writing.
		info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(FakeExternalStorageProvider.class).create(info);
	}

	/** The tree URI the system folder picker returns for a folder of the shared storage. */
	public static Uri tree(String folder) {
		// The folder is created first, so that later listing and creating under the tree find it.
		new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + folder);
	}

	private static File file(String documentId) {
		// Ids must start with primary:, and the rest is a path inside external storage. For
		// example, primary:Backups/x.zip is the file Backups/x.zip there.
		return new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
	}

	private static void addRow(MatrixCursor cursor, String documentId) {
		cursor.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId).add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file(documentId).getName());
	}

	/**
	 * No roots are reported; only tree and document URIs are served.
	 */
	@Override
	public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }

	@Override
	public Cursor queryDocument(String documentId, String[] projection) {
		MatrixCursor cursor = new MatrixCursor(projection);
		addRow(cursor, documentId);
		return cursor;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// File.list returns null when the parent is not a readable directory, which leaves the
		// cursor empty.
		String[] names = file(parentDocumentId).list();
		if (names != null) for (String name : names) addRow(cursor, parentDocumentId + "/" + name);
		return cursor;
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) { return documentId.startsWith(parentDocumentId + "/"); }

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
		try {
			// createNewFile returns false when the file already exists, and that is reported as
			// FileNotFoundException like other I/O failures. The mime type is ignored.
			if (!file(parentDocumentId + "/" + displayName).createNewFile()) throw new FileNotFoundException(displayName);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return parentDocumentId + "/" + displayName;
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		// parseMode turns the string mode, such as r or w, into the flags that open expects.
		return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() { return true; }
}
