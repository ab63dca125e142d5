/*
 * Lets the user take an image from the camera or a gallery app, crop it at a 1:1 aspect to the
 * given output size, and receive a private copy. show lists both sources when a camera exists and
 * otherwise goes straight to the gallery. Each step starts an activity for result, so the hosting
 * activity must forward onActivityResult and onRequestPermissionsResult here. Camera and gallery
 * results go to the crop activity. Its output is copied into an internal temp file before
 * onImageSelected is called, and failed captures, failed copies, denied permissions and launch
 * errors call onSelectionCancelled.
 */
package com.briravex.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.android.camera.crop.CropActivity;
import com.android.camera.crop.ImageLoader;
import com.briravex.contacteventsnotifier.R;
import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;

import java.io.File;

public class ImageSelectionDialog implements android.content.DialogInterface.OnClickListener {
	private static final String FOLDER_NAME = "temp";
	/**
	 * Request codes used with startActivityForResult and matched in onActivityResult; a host
	 * reusing them for its own requests would have those results consumed here.
	 */
	public static final int PICK_FROM_CAMERA = 101;
	public static final int PICK_FROM_FILE = 102;
	public static final int CROP_FROM_FILE = 103;
	/**
	 * Request code for the camera permission prompt, checked in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 1001;

    public interface OnImageSelectionDialogEnded {
    	public void onImageSelected(File image);
    	public void onSelectionCancelled();
    }

    private final Activity iActivity;
	private final OnImageSelectionDialogEnded iListener;
	private final int iWidth, iHeight;
    /**
     * Temp files in the external app folder: the saved camera bitmap and the crop output. finalize
     * deletes them, but not the internal copy handed to the listener.
     */
    private File iCaptureFile = null;
    private File iCropFile = null;
    
   	public ImageSelectionDialog(Activity activity, OnImageSelectionDialogEnded listener, int width, int height) throws Exception {
   		iActivity = activity;
   		iListener = listener;
   		iWidth = width;
   		iHeight = height;
	}
   	
   	@Override
	protected void finalize() {
		if (iCaptureFile != null) iCaptureFile.delete();
		if (iCropFile != null) iCropFile.delete();
	}
   	
   	private Activity getActivity() {
		return(iActivity);
	}
   	
	/**
	 * external selects the app-specific external files folder, which the crop activity writes to
	 * through a file URI; otherwise a temp subfolder of internal storage is used. mkdirs runs each
	 * time because the folder may not exist yet, and createTempFile gives a unique name starting
	 * with image-.
	 */
	private File createTempFile(boolean external) throws Exception {
    	File folder;
    	if (external) folder = getActivity().getExternalFilesDir(FOLDER_NAME);
    	else folder = new File(getActivity().getFilesDir(), FOLDER_NAME);
    	folder.mkdirs();
    	return(File.createTempFile("image-", "", folder));
	}
	
	private boolean hasCamera() {
		PackageManager packageManager = getActivity().getPackageManager();
		// Either a back camera or any camera counts as having one.
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) return(true);
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return(true);
		return(false);
	}

    public void show() {
    	if (hasCamera()) {
        	// Item order matters: onClick treats position 0 as the camera and any other position
        	// as the gallery.
        	final String [] items = new String[] {getActivity().getString(R.string.select_from_camera), getActivity().getString(R.string.select_from_gallery)};
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);
        	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
        	builder.setTitle(R.string.select_source);
        	builder.setAdapter(adapter, this);
        	builder.create().show();
    	} else {
    		launchGalleryApp();
    	}
    }
    
    /**
     * true means the crop finished. The crop file is copied into a fresh internal temp file so the
     * listener gets a file outside the ones finalize deletes. A failed copy reports cancellation.
     * An exception while creating the file is only logged, so neither callback runs. Without a
     * listener nothing is reported.
     */
    private void executeCallback(boolean result) {
    	if (iListener != null) {
    		if (result) {
    	        try {
    	        	File newFile = createTempFile(false);
    		    	if (FileUtilities.copy(iCropFile, newFile)) iListener.onImageSelected(newFile); else iListener.onSelectionCancelled();	
    	        } catch (Exception e) {
    	        	LogUtilities.show(this, e);
    	        }
    		} else {
    			iListener.onSelectionCancelled();
    		}
    	}
    }
    
    private void doCrop(Uri input) {
        try {
        	// The intent is aimed explicitly at the bundled CropActivity, and the read grant lets
        	// it open content URIs returned by a gallery app.
        	Intent intent = new Intent("com.android.camera.action.CROP");
        	intent.setClass(getActivity(), CropActivity.class);
        	intent.setDataAndType(input, ImageLoader.getMimeType(input)).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	// The output is the requested width and height at a 1:1 aspect. It is written as PNG
        	// to a new external temp file remembered in iCropFile rather than returned in the
        	// intent.
        	intent.putExtra("outputX", iWidth);
            intent.putExtra("outputY", iHeight);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(iCropFile = createTempFile(true)));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
			getActivity().startActivityForResult(intent, CROP_FROM_FILE);
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
    }
    
    private void launchCameraApp() {
		String[] permissions;
		// From Android 13 (TIRAMISU) only CAMERA is needed; earlier versions also ask for external
		// storage write.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissions = new String [] { Manifest.permission.CAMERA };
		} else {
			permissions = new String [] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		}
		// When permissions are missing, the answer arrives in onRequestPermissionsResult, which
		// calls this method again once they are granted.
		if (PermissionUtilities.permissionsGranted(getActivity(), permissions)) {
			try {
				// No EXTRA_OUTPUT is given, so the camera app returns only a small bitmap in the
				// data extra, which onActivityResult expects.
				getActivity().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICK_FROM_CAMERA);
			} catch (Exception e) {
				executeCallback(false);
			}
		} else {
			PermissionUtilities.requestPermissions(getActivity(), permissions, REQUEST_CAMERA_PERMISSION);
		}
    }

    private void launchGalleryApp() {
    	try {
        	Intent intent = new Intent();
        	intent.setType("image/*");
        	intent.setAction(Intent.ACTION_GET_CONTENT);
        	// The chooser lets the user pick the app that supplies the image; if nothing can be
        	// started, the selection is cancelled.
        	getActivity().startActivityForResult(Intent.createChooser(intent, getActivity().getString(R.string.complete_action_using)), PICK_FROM_FILE);			
		} catch (Exception e) {
			executeCallback(false);
		}
    }
    
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped list position from the adapter built in show.
		if (which == 0) launchCameraApp(); else launchGalleryApp();
	}
	
    /**
     * Returns true when the result belonged to this dialog and was handled, so the host can skip
     * its own handling. A result other than RESULT_OK, an unknown request code, or an exception
     * (such as null data) returns false and calls no listener method.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
        	try {
                switch (requestCode) {
                case PICK_FROM_CAMERA:
                	// Only the small bitmap in the "data" extra is used; it is saved to a file and
                	// then cropped. Without a bitmap, or when it can't be saved, the selection is
                	// cancelled.
                	Object object = data.getExtras().get("data"); 
                    if ((object != null) && (object instanceof Bitmap)) {
                    	if (BitmapUtilities.save((Bitmap) object, iCaptureFile = createTempFile(true))) {
                    		doCrop(Uri.fromFile(iCaptureFile));
                    		return(true);
                    	}
                    }
                    executeCallback(false);
                    return(true);
                case PICK_FROM_FILE:
                    // The gallery URI is handed to the crop activity directly, without a local
                    // copy first.
                    doCrop(data.getData());
                    return(true);
                case CROP_FROM_FILE:
                	// The crop output is already in iCropFile; executeCallback copies it for the
                	// listener.
                	executeCallback(true);
                	return(true);
                }
        	} catch (Exception e) {
        		LogUtilities.show(this, e);
        	}
        }
        return(false);
    }

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// A grant retries the camera launch, which now passes the permission check; a denial
			// reports cancellation. Other request codes are ignored.
			if (PermissionUtilities.permissionsGranted(permissions, grantResults)) launchCameraApp(); else executeCallback(false);
		}
	}
}
