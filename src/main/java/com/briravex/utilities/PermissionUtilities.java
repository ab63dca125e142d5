/*
 * Runtime permission helpers that treat every permission as granted below Android M, where no
 * runtime grant exists. requestPermissions asks only for the permissions not yet held and reports
 * whether a request was started. The answer then arrives in the activity's permission result
 * callback under the same request code. The overloads that take result arrays read that callback's
 * arrays, while the Context overloads query the current state directly. Outcomes are logged at
 * info level through LogUtilities.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtilities {
	public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			List<String> notGrantedPermissions = new ArrayList<String>();
        	// checkSelfPermission is only available from M onwards, hence the version guard above.
        	for (String permission : permissions){ if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) notGrantedPermissions.add(permission); } 
        	if (!notGrantedPermissions.isEmpty()){
        		LogUtilities.show(PermissionUtilities.class, String.format("Requesting permission for %d not granted permission/s", notGrantedPermissions.size()));
        		activity.requestPermissions(notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), requestCode);
        		// True means the answer comes later through the activity's result callback with
        		// requestCode. False means nothing was requested, either because all permissions
        		// are held or because the device is below M.
        		return true;
        	}
        	LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
		}
		return false;
	}
	
	public static boolean requestPermission(Activity activity, String permission, int requestCode){
		return requestPermissions(activity, new String[]{ permission }, requestCode);
	}
	
	/**
	 * An interrupted request gives empty or uneven results, which grant nothing.
	 */
	private static boolean isCompleteAnswer(String[] permissionsRequired, int[] permissionsGrantedResults){
		return (permissionsRequired != null) && (permissionsGrantedResults != null) && (permissionsRequired.length != 0) && (permissionsRequired.length == permissionsGrantedResults.length);
	}

	/**
	 * Results are matched to permissionsRequired by index. A denial counts only when that
	 * permission is in permissionsAlreadyRequested. Example: required {A,B}, results {granted,
	 * denied}: with already {A} this returns true, with already {B} it returns false. A null or
	 * empty already-requested list returns true once the answer is complete, without checking the
	 * results.
	 */
	public static boolean permissionsGranted(String[] permissionsRequired, String[] permissionsAlreadyRequested, int[] permissionsGrantedResults){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (! isCompleteAnswer(permissionsRequired, permissionsGrantedResults)) return false;
			if ((permissionsAlreadyRequested != null) && (permissionsAlreadyRequested.length != 0)) {
				for (int i=0; i<permissionsRequired.length; i++){  
					if (permissionsGrantedResults[i] != PackageManager.PERMISSION_GRANTED) {
						boolean requested = false;
						for (String permissionAlreadyRequested : permissionsAlreadyRequested){
							if (permissionsRequired[i].equals(permissionAlreadyRequested)){ requested = true; break; }
						}
						if (requested){
							LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", permissionsRequired[i]));
							return false;
						}
					}
				}
				LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
			}
		}
		return true;
	}
	
	/**
	 * Strict form: a complete answer in which every entry is granted, otherwise false at the first
	 * denial.
	 */
	public static boolean permissionsGranted(String[] permissionsRequired, int[] permissionsGrantedResults){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (isCompleteAnswer(permissionsRequired, permissionsGrantedResults)) {
				for (int i = 0; i < permissionsRequired.length; i++){
					if (permissionsGrantedResults[i] != PackageManager.PERMISSION_GRANTED) {
						LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", permissionsRequired[i]));
						return false;
					}
				}
			} else return false;
			LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted"); 
		}
		return true;
	}
	  
	/**
	 * Finds permissionRequired in the requested list and returns its result. Example: requested
	 * {A,B}, results {denied, granted}, required B gives true. It returns false if the permission
	 * is absent, and true when the arrays are null or differ in length.
	 */
	public static boolean permissionGranted(String permissionRequired, String[] permissionsAlreadyRequested, int[] permissionsGrantedResults){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if ((permissionsAlreadyRequested != null) && (permissionsGrantedResults != null) && (permissionsAlreadyRequested.length == permissionsGrantedResults.length)) {
				for (int i=0; i<permissionsAlreadyRequested.length; i++){  
					if (permissionsAlreadyRequested[i].equals(permissionRequired)){ 
						LogUtilities.show(PermissionUtilities.class, String.format("Permission %s %s granted", permissionRequired, (permissionsGrantedResults[i] == PackageManager.PERMISSION_GRANTED) ? "has" : "hasn't"));
						return (permissionsGrantedResults[i] == PackageManager.PERMISSION_GRANTED);
					}
				}
				LogUtilities.show(PermissionUtilities.class, "Permission hasn't requested");
				return false;
			}
		}
		return true;
	}

	public static boolean permissionGranted(Context context, String permission){
		// The || short-circuits, so checkSelfPermission is never called below M.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
	}

	public static boolean permissionsGranted(Context context, String[] permissions){
		// A null or empty array counts as granted; the check stops at the first missing
		// permission.
		if (permissions != null) for (String permission : permissions){ if (!permissionGranted(context, permission)) return false; }
		return true;
	}
}
