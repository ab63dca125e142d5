/*
 * Lets the user browse folders under one or more root folders and return one of them as the
 * result. onCreate reads the roots and a start path from the Intent extras. Each navigation goes
 * through showFolderContents, which pushes the path onto the visited stack and starts a
 * ShowFolderContentsTask. The task's constructor sets iCurrentFolder, its background step lists
 * the child folders, and onPostExecute copies the entries into the list behind the adapter. Back
 * and the up entry pop the visited stack, and leaving the roots either finishes the activity (one
 * root) or shows the list of roots (several roots, stored as the empty path).
 */
package com.briravex.contacteventsnotifier;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderSelectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Intent extras read in onCreate: a string ArrayList of roots, a start path, a pattern that
	 * each path part must match, and the toast text shown when a part doesn't match. SELECTED_PATH
	 * is the result extra written by saveFolder.
	 */
	public static final String ROOT_FOLDERS = "root-folders";
	public static final String START_PATH = "start-folder";
	public static final String SELECTED_PATH = "selected-folder";
	public static final String FOLDER_NAME_REGEXP = "folder-name-regexp";
	public static final String FOLDER_NAME_ERROR_MESSAGE = "folder-name-error-message";
	
	/**
	 * Map keys of each list entry: the adapter binds the shown name and the icon, while the
	 * pathname is read back in onItemClick.
	 */
	private static final String ITEM_KEY = "key";
	private static final String ITEM_PATHNAME = "pathname";
	private static final String ITEM_IMAGE = "image";
	
	private View iFolderInfoLayout;
	private TextView iFolderNameText;
	private ListView iListView;
	private List<String> iRootFolders;
	private String iInitialFolder;
	/**
	 * The folder being listed; the empty string stands for the list of roots, and it is changed by
	 * ShowFolderContentsTask's constructor.
	 */
	private String iCurrentFolder;
	/**
	 * This is the SimpleAdapter's backing list, so it is changed in place rather than replaced.
	 */
	private List<HashMap<String, Object>> iCurrentFolderEntries = new ArrayList<HashMap<String, Object>>();
	/**
	 * Stack of shown paths whose top is the current folder; showFolderContents doesn't push a path
	 * equal to the top, so showing the top again adds no duplicate.
	 */
	private List<String> iVisitedFolders = new ArrayList<String> ();
	private ShowFolderContentsTask iShowFolderContentsTask = null;
	/**
	 * Only the first listing shows the progress dialog.
	 */
	private boolean iIsFirstLoad = true;
	private Pattern iPattern = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_selection_activity);
        iFolderInfoLayout = findViewById(R.id.folder_info_layout);	
		iFolderNameText = findViewById(R.id.folder_name); 
        iListView = findViewById(R.id.list);
        iListView.setAdapter(new SimpleAdapter(this, iCurrentFolderEntries, R.layout.folder_selection_listitem, new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.name, R.id.icon }));
        iListView.setEmptyView(findViewById(R.id.empty_folder));
        iListView.setOnItemClickListener(this);
        // Without the extra, the external storage directory is the only root.
        if ((iRootFolders = getIntent().getStringArrayListExtra(ROOT_FOLDERS)) == null) {
        	iRootFolders = new ArrayList<String>();
        	iRootFolders.add(Environment.getExternalStorageDirectory().getPath());
        }
        iCurrentFolder = getIntent().hasExtra(START_PATH) ? getIntent().getStringExtra(START_PATH) : "";
        if (iCurrentFolder == null) iCurrentFolder = "";
        // A start path that begins with no root falls back to the empty path, which becomes the
        // single root or the list of roots.
        boolean lCorrectPath = false;
        for (String aRootFolder : iRootFolders) if (iCurrentFolder.startsWith(aRootFolder)) { lCorrectPath = true; break; }
        if (! lCorrectPath) iCurrentFolder = "";
        iInitialFolder = iCurrentFolder;
		if (getIntent().hasExtra(FOLDER_NAME_REGEXP)) iPattern = Pattern.compile(getIntent().getStringExtra(FOLDER_NAME_REGEXP));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The result stays cancelled unless saveFolder replaces it, so leaving by back or up
        // returns no path.
        setResult(RESULT_CANCELED);
		LogUtilities.show(this, "Class created");
        showFolderContents(iCurrentFolder);
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
    }

	@Override
	protected void onDestroy() {
		// Cancelling the task makes its onPostExecute skip the list update after the activity is
		// gone.
		if (iShowFolderContentsTask != null) iShowFolderContentsTask.cancel(true);
		ProgressDialogViewer.hide(this);
		super.onDestroy();
		AdsUtilities.destroyAds(this);
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}

	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

    private ListView getListView() { return iListView; }
    
    @Override
    public void onBackPressed() {
		// The popped top is the folder being left, and the new top is shown without being pushed
		// again. Once the stack is empty, the activity finishes if there is one root or the folder
		// being left is the start folder; otherwise the list of roots is shown.
		if (! iVisitedFolders.isEmpty()) {
			iVisitedFolders.remove(iVisitedFolders.size() - 1);
			if (iVisitedFolders.isEmpty()) {
				if (((iRootFolders.size() == 1) || iCurrentFolder.equals(iInitialFolder)))
					finish();
				else showFolderContents("");
			} else showFolderContents(iVisitedFolders.get(iVisitedFolders.size() - 1));
		} else finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.folder_selection_menu, menu);
    	// Creating and saving need a real folder, so both are hidden while the roots are listed;
    	// invalidateOptionsMenu in onPostExecute reruns this after each listing.
    	boolean lInsideRootFolder = ! iCurrentFolder.equals("");
    	menu.findItem(R.id.mkdir).setVisible(lInsideRootFolder);
    	menu.findItem(R.id.save).setVisible(lInsideRootFolder);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home: finish(); break;
    	case R.id.save: saveFolder(); break;
    	case R.id.mkdir: createFolder(); break;
    	}
    	return true;
    }
    
    private void saveFolder() {
		// A missing leading slash is added, e.g. "storage/x" becomes "/storage/x".
		setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH, String.format("%s%s", iCurrentFolder.startsWith("/") ? "" : "/", iCurrentFolder)));
		finish();
    }
    
    private void createFolder() {
    	MultiEditTextDialog lDialog = new MultiEditTextDialog(this, "", false);
    	lDialog.setTitle(R.string.create_folder);
    	lDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String lFolderName = ((MultiEditTextDialog) dialog).getText();
				// The name is used only when the check returns it unchanged, meaning every part
				// matches. "a/b" creates nested folders through mkdirs, while "a/" comes back as
				// "a" and is dropped without a toast.
				if (testPathnameRegExp(lFolderName).equals(lFolderName)) {
					String lPath = String.format("%s/%s", iCurrentFolder, lFolderName);
					boolean lResult = InternalCommands.createFolder(lPath);
					Toast.makeText(getBaseContext(), lResult ? R.string.folder_creation_ok : R.string.folder_creation_error, Toast.LENGTH_LONG).show();
					// On success the new folder is opened at once.
					if (lResult) showFolderContents(lPath);
				}
			}
		} );
    	lDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    	lDialog.show();
    }
    
	/**
	 * Rebuilds the path from the parts that match iPattern, stopping at the first part that fails
	 * and showing the error toast. Empty parts, such as the one before a leading slash, are
	 * kept without checking, so an absolute path stays absolute. With no pattern, or an empty
	 * input, the input is returned unchanged.
	 */
	private String testPathnameRegExp(String aPathname) {
		if (iPattern == null) return aPathname;
		if (aPathname.length() == 0) return aPathname;
		// Example: "/a/b" splits into "", "a" and "b" and rebuilds to "/a/b"; if "b" fails, "/a"
		// is returned.
		String [] lFolders = aPathname.split("/");
		StringBuilder lResult = new StringBuilder();
		for (int i=0; i<lFolders.length; i++) {
			Matcher lMatcher = iPattern.matcher(lFolders[i]);
			if ((lFolders[i].length() != 0) && (! lMatcher.matches())) {
				Toast.makeText(this, getIntent().getStringExtra(FOLDER_NAME_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
				break;
			} else {
				if (i != 0) lResult.append("/");
				lResult.append(lFolders[i]);
			}
		}
		return lResult.toString();
	}

    private void showFolderContents(String aCurrentFolder) {
    	// Only the newest listing may publish, so a task still running is cancelled first.
    	if (iShowFolderContentsTask != null) {
    		iShowFolderContentsTask.cancel(true);
    		iShowFolderContentsTask = null;
    	}
    	// A path with a failing part is cut back to the folders before that part, both for listing
    	// and for the visited stack.
    	aCurrentFolder = testPathnameRegExp(aCurrentFolder);
    	if (iVisitedFolders.isEmpty() || (! iVisitedFolders.get(iVisitedFolders.size() - 1).equals(aCurrentFolder))) iVisitedFolders.add(aCurrentFolder);
        if (iIsFirstLoad) {
    		iIsFirstLoad = false;
        	ProgressDialogViewer.show(this);
        }
		// The task's constructor sets iCurrentFolder here on the calling thread, before the
		// background listing starts.
		AsyncTaskUtilities.execute(iShowFolderContentsTask = new ShowFolderContentsTask(aCurrentFolder));
    }

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		LogUtilities.show(this, String.format("List item clicked at position %d", position));
		String aPathname = (String) iCurrentFolderEntries.get(position).get(ITEM_PATHNAME);
		// Entry paths are made absolute; getParentFolder gives "" above a top-level folder, and
		// that becomes "/".
		if (! aPathname.startsWith("/")) aPathname = "/" + aPathname;
		if (((Integer) iCurrentFolderEntries.get(position).get(ITEM_IMAGE)).intValue() == R.drawable.ic_file_type_is_folder_up) {
			// Going up pops the stack top, the current folder, when the entry below it is the target
			// path, so the parent isn't pushed again.
			if ((iVisitedFolders.size() >= 2) && iVisitedFolders.get(iVisitedFolders.size() - 2).equals(aPathname)) iVisitedFolders.remove(iVisitedFolders.size() - 1);
			// When the target starts with no root, browsing ends if there is a single root; with
			// several roots the list of roots is shown instead.
			boolean lIsInsideRootFolders = false;
			for (String aRootFolder : iRootFolders) if (aPathname.startsWith(aRootFolder)) { lIsInsideRootFolders = true; break; }
			if (! lIsInsideRootFolders) {
				if (iRootFolders.size() == 1) {
					finish();
					return;
				} else aPathname = "";
			}
		}
		showFolderContents(aPathname);
	}
	
	/**
	 * Gives the inner task the activity, since this inside the task refers to the task.
	 */
	public Activity getActivity() { return this; }

	/**
	 * Builds the entries for iCurrentFolder off the main thread and publishes them in
	 * onPostExecute; a cancelled task publishes nothing.
	 */
	private class ShowFolderContentsTask extends AsyncTask<Void, Void, Void> {
		private List<HashMap<String, Object>> iEntries = null;
		private boolean iHideFolderUpEntry = false;
		/**
		 * String resource id of the toast to show; 0 means no error.
		 */
		private int iError = 0;

		@Override
		protected Void doInBackground(Void... params) {
			// With several roots, the empty path lists the roots, each named by its last path
			// component.
			if (iCurrentFolder.equals("") && (iRootFolders.size() > 1)) {
				iEntries = new ArrayList<HashMap<String, Object>>();
				for (String aRootFolder : iRootFolders)
					iEntries.add(createListViewItem(new File(aRootFolder).getName(), aRootFolder, R.drawable.ic_file_type_is_sdcard));
			} else {
				if (iCurrentFolder.equals("")) iCurrentFolder = iRootFolders.get(0);
				File lFolder = new File(iCurrentFolder);
				List<String> lChilds = null;
				// A missing folder, or an unreadable one with no listed children, gets an error
				// toast, but the up entry is still added so the user can leave.
				if (! lFolder.exists()) iError = R.string.folder_dont_exists;
				else {
					lChilds = InternalCommands.getChildFolders(iCurrentFolder);
					if (((lChilds == null) || lChilds.isEmpty()) && (! lFolder.canRead())) iError = R.string.folder_cant_be_readed;
				}
				iEntries = new ArrayList<HashMap<String, Object>>();
				// At the single root the up entry is hidden, since there is nothing above it to
				// browse.
				if ((iRootFolders.size() == 1) && (iCurrentFolder.equals(iRootFolders.get(0))))
					iHideFolderUpEntry = true;
				if (! iHideFolderUpEntry)
					iEntries.add(createListViewItem(getString(R.string.folder_up), InternalCommands.getParentFolder(iCurrentFolder), R.drawable.ic_file_type_is_folder_up));
				if (lChilds != null) {
					// Case-insensitive order, so "b" sorts between "A" and "C".
					Collections.sort(lChilds, new FileNamesComparator());
					for (String aChild : lChilds)
						iEntries.add(createListViewItem(aChild, String.format("%s/%s", iCurrentFolder, aChild), R.drawable.ic_file_type_is_folder));
				}
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void aNothing) {
			if (! isCancelled()) {
				ProgressDialogViewer.hide(getActivity());
				if (iError != 0) Toast.makeText(getBaseContext(), iError, Toast.LENGTH_LONG).show();
				// The adapter keeps this list instance, so it is refilled and then notified.
				iCurrentFolderEntries.clear();
				for (HashMap<String, Object> aEntry : iEntries) iCurrentFolderEntries.add(aEntry);
				// The folder name bar is hidden while the roots are listed.
				iFolderInfoLayout.setVisibility(iCurrentFolder.equals("") ? View.GONE : View.VISIBLE);
				iFolderNameText.setText(iCurrentFolder);
				((SimpleAdapter) getListView().getAdapter()).notifyDataSetChanged();
				invalidateOptionsMenu();
			}
		}
		
		@Override
		protected void onCancelled() {
			// The dialog is also hidden on cancellation, because onPostExecute, which normally
			// hides it, doesn't run then.
			ProgressDialogViewer.hide(getActivity());
			super.onCancelled();
		}

		ShowFolderContentsTask(String aCurrentFolder) {
			super();
			// With one root the empty path means that root, with its up entry hidden.
			if (aCurrentFolder.equals("") && (iRootFolders.size() == 1)) {
				aCurrentFolder = iRootFolders.get(0);
				iHideFolderUpEntry = true;
			}
			// This sets the activity's field, since the task has none by that name.
			iCurrentFolder = aCurrentFolder;
		}
		
		private HashMap<String, Object> createListViewItem(String aKey, String aPathname, int aImage) {
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put(ITEM_KEY, aKey);
			result.put(ITEM_PATHNAME, aPathname);
			result.put(ITEM_IMAGE, aImage);
			return result;
		}
		
		private class FileNamesComparator implements Comparator<String> {
			public int compare(String aItemA, String aItemB) { return aItemA.compareToIgnoreCase(aItemB); }
		}
	}

	private static class InternalCommands {
		public static String getParentFolder(String aFolder) {
			// For example, "/a/b" gives "/a", while "/a" (slash at index 0) and "a" (no slash)
			// give "".
			int lPos = aFolder.lastIndexOf("/");
			return (lPos <= 0) ?  "" : aFolder.substring(0, lPos);
		}
	
		private static List<String> getChilds(String aFolder, boolean aReturnFolders, boolean aAddOnlyVisibleElements) {
			LogUtilities.show(InternalCommands.class, String.format("Trying to get contents of folder '%s'", aFolder + "/"));
			File lFolder = new File(aFolder);
			// Returns null, not an empty list, when the path isn't a directory or can't be listed;
			// the caller then checks whether the folder is readable.
			if (! lFolder.isDirectory()) return null;
			
			File [] lItems = lFolder.listFiles();
			if (lItems == null) return null;
			
			List<String> result = new ArrayList<String>();
			for (File aItem : lItems) {
				boolean lAdd = false;
				// Hidden items are left out, and only names are returned, not full paths.
				if (aReturnFolders) lAdd = aItem.isDirectory() && (! aItem.isHidden());
				else lAdd = (! aItem.isDirectory()) && (! aItem.isHidden());
				if (lAdd) result.add(aItem.getName());
			}
			return result;
		}
		
		public static List<String> getChildFolders(String aFolder) { return getChilds(aFolder, true, false); }
		public static List<String> getChildFiles(String aFolder) { return getChilds(aFolder, false, true); }
		/**
		 * mkdirs returns false when the folder already exists, so entering an existing name shows
		 * the error toast.
		 */
		public static boolean createFolder(String aPathname) { return (new File(aPathname)).mkdirs(); }
	}
}
