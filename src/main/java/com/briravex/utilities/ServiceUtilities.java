package com.briravex.utilities;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * <p>Utilities class for services manipulation</p>
 *
 * <p>This class contains different utilities functions for easy service manipulation, such as
 * to check if service is already running, or to stop a service from inside him</p>
 */

public class ServiceUtilities {
	
	/**
	 * Returns true if a service is running
	 * 
	 * @param context Current context
	 * @param serviceClass Service to check if is running
	 * @return true if a service is running, false otherwise
	 */
	
	public static boolean isRunning(Context context, Class<?> serviceClass) {
		try {
			// Integer.MAX_VALUE asks for every running service so none is missed by a cap.
			for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                // Compares only class names, so a same-named service in another package also
                // matches.
                if (service.service.getClassName().equals(serviceClass.getName())) {
                	LogUtilities.show(ServiceUtilities.class, String.format("Service %s is running", serviceClass.getName()));
                	return true;
                }
            }
		} catch (Exception e) {
			// Any failure, such as no activity manager, is logged and treated as not running.
			LogUtilities.show(ServiceUtilities.class, e);
		}
		LogUtilities.show(ServiceUtilities.class, String.format("Service %s isn't running", serviceClass.getName()));
		return false;
	}
	
	/**
	 * Stops the current service
	 * 
	 * @param service The current service
	 * 
	 * @see Service
	 */
	
	public static void stopService(Service service) {
		LogUtilities.show(ServiceUtilities.class, String.format("Stopping service %s", service.getClass().getName()));
		// Only asks the service to stop itself; the system finishes it later, so it may still run
		// on return.
		service.stopSelf();
	}
	
	/**
	 * Stops a service
	 * 
	 * @param context Current context
	 * @param serviceClass Service class to stop
	 */
	
	public static void stopService(Context context, Class<?> serviceClass) {
		LogUtilities.show(ServiceUtilities.class, String.format("Stopping service %s", serviceClass.getName()));
		// Has no effect if the service was never started.
		context.stopService(new Intent(context, serviceClass));
	}
}
