/*
 * Fetches and keeps profile photos for Gmail accounts. download strips the "@gmail.com" suffix to
 * get an identifier and, once per identifier per process, starts a background task. The task
 * fetches a JSON document for that identifier, reads the thumbnail address, downloads the image,
 * writes it as a PNG under the app's files directory and puts it in a shared cache. When the
 * download fails, the task caches whatever the stored file yields instead, which may be null. The
 * listener then gets the account name and the cached photo, while get reads the cache or the file
 * without starting any download.
 */
package com.briravex.contacteventsnotifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ProfilePhotosDownloader extends AsyncTask<Void, Void, Void> {
	/**
	 * Called either from onPostExecute or synchronously from download, with the account name and a
	 * drawable that may be null when no photo could be obtained.
	 */
	public interface OnProfilePhotoLoadedListener {
		void onProfilePhotoLoadedListener(String pPhotoIdentifier, Drawable pPhotoDrawable);
	}
	
	private static final String GMAIL_ACCOUNT_SUFFIX = "@gmail.com";
	private static final String LOCATION_BASE = "";
	/**
	 * The thumbnail address is rewritten from the default size token to this one, e.g. "s64-c"
	 * becomes "s100-c"; an address without the "s64-c" token is left unchanged.
	 */
	private static final int PREFERRED_PHOTOS_RESOLUTION = 100;
	private static final int DEFAULT_PHOTOS_RESOLUTION = 64;

	/**
	 * Keyed by identifier; a key can map to null after a failed download, and containsKey then
	 * still reports it as present.
	 */
	private static Map<String, Drawable> iCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
	/**
	 * Plain map touched only inside the synchronized download; it marks identifiers whose task has
	 * started and is never cleared, so a failed download is not retried while the process lives.
	 */
	private static Map<String, Boolean> iSessionDownloads = new HashMap<String, Boolean>();
	
	private final Context iContext;
	/**
	 * The remote identifier keys the cache and the photo file, while the application identifier is
	 * the full account name handed back to the listener.
	 */
	private final String iRemotePhotoIdentifier, iApplicationPhotoIdentifier;
	private final OnProfilePhotoLoadedListener iListener;

	ProfilePhotosDownloader(Context pContext, String pRemotePhotoIdentifier, String pApplicationPhotoIdentifier, OnProfilePhotoLoadedListener pListener) {
		iContext = pContext;
		iRemotePhotoIdentifier = pRemotePhotoIdentifier;
		iApplicationPhotoIdentifier = pApplicationPhotoIdentifier;
		iListener = pListener;
	}
	
	/**
	 * Returns the response body decoded as ISO-8859-1, or null on a status other than 200 or 201,
	 * on any exception, or when the body can't be read.
	 */
	private String fetchLocation(String pContactId) {
		try {
			HttpsURLConnection connection = (HttpsURLConnection) (new URL(String.format(LOCATION_BASE, pContactId))).openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-length", "0");
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			// Both the connect and the read timeouts are 30 seconds.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.connect();
			int status = connection.getResponseCode();
			switch (status) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					InputStream is = connection.getInputStream();
					if (is != null) {
						InputStreamReader isr = null;
						try {
							isr = new InputStreamReader(is, "iso-8859-1");
						} catch (Exception e) { LogUtilities.show(this, e); }
						if (isr != null) {
							BufferedReader br = null;
							try { 
								br = new BufferedReader(isr, 1024);
							} catch (Exception e) { LogUtilities.show(this, e); }
							if (br != null) {
								try {
									StringBuilder sb = new StringBuilder();
									String line = null;
									// Each line gets a trailing newline, so a body of lines "a"
									// and "b" comes back as "a\nb\n".
									while ((line = br.readLine()) != null) {
										sb.append(line + "\n");
									}
									return sb.toString();
								} catch (Exception e) { LogUtilities.show(this, e);
								} finally { try { br.close(); } catch (IOException e) { LogUtilities.show(this, e); } }
							}
							try { isr.close(); } catch (IOException e) { LogUtilities.show(this, e); }
						}
						try { is.close(); } catch (IOException e) { LogUtilities.show(this, e); }
					}
				// HTTP_OK and HTTP_CREATED also fall through to here when the body can't be read, so
				// every path without a read body returns null.
				default: return null;
			}
		} catch (Exception e) { LogUtilities.show(this, e); }
		return null;
	}
	
	/**
	 * Returns null when the connection fails or the stream can't be decoded as a bitmap; the
	 * connection is disconnected in every case once it has connected.
	 */
	private Drawable getDrawableFromInternet(String pURL) {
		try {
			HttpURLConnection connection = (HttpURLConnection) (new URL(pURL)).openConnection();
			connection.setConnectTimeout(15000);
			connection.connect();
			try {
				InputStream is = connection.getInputStream();
				if (is != null) {
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					if (bitmap != null) {
						return new BitmapDrawable(iContext.getResources(), bitmap);
					}
				}
			} catch (Exception e) { LogUtilities.show(this, e); }
			finally { connection.disconnect(); }
		} catch (Exception e) { LogUtilities.show(this, e); }
		return null;
	}

	@Override
	protected Void doInBackground(Void... pParams) {
		boolean gotPhoto = false;
    	try {
			LogUtilities.show(this, String.format("Trying to download photo info for '%s'", iRemotePhotoIdentifier));
			String locationInfo = fetchLocation(iRemotePhotoIdentifier);
			// An empty body is treated the same as a failed fetch.
			if (locationInfo != null && ! locationInfo.isEmpty()) {
				// The expected shape is an object "entry" holding an object "gphoto$thumbnail"
				// whose "$t" string is the image address.
				JSONObject entry = (new JSONObject(locationInfo)).optJSONObject("entry");
				if (entry != null) {
					JSONObject thumbnail = entry.optJSONObject("gphoto$thumbnail");
					if (thumbnail != null) {
						String thumbnailLocation = thumbnail.optString("$t");
						if (thumbnailLocation != null) {
					    	LogUtilities.show(this, String.format("Trying to download photo for '%s'", iRemotePhotoIdentifier));
					    	// For example, an address containing "/s64-c/" is first tried as
					    	// "/s100-c/" for a larger image.
					    	String currentLocation = thumbnailLocation.replace(String.format("s%d-c", DEFAULT_PHOTOS_RESOLUTION), String.format("s%d-c", PREFERRED_PHOTOS_RESOLUTION));
					    	Drawable photoDrawable = getDrawableFromInternet(currentLocation);
							// Falls back to the address exactly as received when the larger size
							// can't be fetched.
							if (photoDrawable == null) photoDrawable = getDrawableFromInternet(thumbnailLocation);
					    	if (photoDrawable != null) {
					    		storeToFile(iContext, iRemotePhotoIdentifier, photoDrawable);
					    		gotPhoto = true;
								LogUtilities.show(this, String.format("Photo for '%s' has been downloaded", iRemotePhotoIdentifier));
					    		iCache.put(iRemotePhotoIdentifier, photoDrawable);
					    	} else LogUtilities.show(this, String.format("Can't download photo for %s", iRemotePhotoIdentifier));
						} else LogUtilities.show(this, "Result hasn't the correct format");
					} else LogUtilities.show(this, "Result hasn't the correct format");
				} else LogUtilities.show(this, "Result hasn't the correct format");
			} else LogUtilities.show(this, String.format("Can't fetch data for %s", iRemotePhotoIdentifier));
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		// Caching even a null result puts the key in the cache, so later download calls answer at
		// once instead of waiting.
		if (! gotPhoto) {
			iCache.put(iRemotePhotoIdentifier, loadFromFile(iContext, iRemotePhotoIdentifier));
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(Void pResult) {
		// Runs on the main thread after doInBackground, so the cache already holds an entry for
		// this identifier, possibly null.
		if (iListener != null) iListener.onProfilePhotoLoadedListener(iApplicationPhotoIdentifier, iCache.get(iRemotePhotoIdentifier));
    }
    
    private static File getPhotoFile(Context pContext, String pPhotoIdentifier) {
    	// Photos live at <files dir>/photos/<identifier>.
    	return new File(new File(pContext.getFilesDir(), "photos"), pPhotoIdentifier);
    }
    
    /**
     * Returns null when the file is missing or both decoders fail.
     */
    private static Drawable loadFromFile(Context pContext, String pPhotoIdentifier) {
    	File photoFile = getPhotoFile(pContext, pPhotoIdentifier);
    	if (photoFile.exists()) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			    Bitmap photoBitmap = BitmapFactory.decodeFile(photoFile.getPath(), options);
				// A decode that returns null, or throws, falls back to the generic decoder.
				return (photoBitmap != null) ? new BitmapDrawable(pContext.getResources(), photoBitmap) : Drawable.createFromPath(photoFile.getPath());
			} catch (Exception e) {
				try {
					LogUtilities.show(ProfilePhotosDownloader.class, e);
					return Drawable.createFromPath(photoFile.getPath());
				} catch (Exception e2) { LogUtilities.show(ProfilePhotosDownloader.class, e2); }
			}
    	}
    	return null;
    }
    
    /**
     * The cast holds for drawables from getDrawableFromInternet, which always builds a
     * BitmapDrawable; PNG is lossless, so the quality argument has no effect.
     */
    private static void storeToFile(Context pContext, String pPhotoIdentifier, Drawable pPhotoDrawable) {
    	try {
	    	File file = getPhotoFile(pContext, pPhotoIdentifier);
	    	// Creates the photos directory on first use.
	    	file.getParentFile().mkdirs();
	    	FileOutputStream stream = new FileOutputStream(file);
	        try {
	            ((BitmapDrawable) pPhotoDrawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
	            stream.flush();
	        } catch (Exception e) { LogUtilities.show(ProfilePhotosDownloader.class, e);
        	} finally { stream.close(); }
    	} catch (Exception e) { LogUtilities.show(ProfilePhotosDownloader.class, e); }
    }
    
    private static String getIdentifier(String pAccountName) {
        if (pAccountName != null && pAccountName.endsWith(GMAIL_ACCOUNT_SUFFIX))
			return pAccountName.substring(0, pAccountName.length() - GMAIL_ACCOUNT_SUFFIX.length());
		return null;
    }
	
	/**
	 * Starts one task per account and process; once it has ended, a later call hands the cached
	 * photo on at once.
	 */
	public synchronized static void download(Context pContext, String pAccountName, OnProfilePhotoLoadedListener pListener) {
		// Accounts that yield no identifier are ignored and the listener is never called.
		String identifier = getIdentifier(pAccountName);
		if (identifier == null) return;
		if (! iSessionDownloads.containsKey(identifier)) {
			iSessionDownloads.put(identifier, true);
			AsyncTaskUtilities.execute(new ProfilePhotosDownloader(pContext, identifier, pAccountName, pListener));
		} else if (iCache.containsKey(identifier) && (pListener != null)) {
			pListener.onProfilePhotoLoadedListener(pAccountName, iCache.get(identifier));
		}
	}
	
	public static Drawable get(Context pContext, String pAccountName) {
		String identifier = getIdentifier(pAccountName);
		if (identifier == null) return null;
		// Only the cache lookup is synchronized; the file read below runs outside the lock and its
		// result is not cached.
		synchronized (ProfilePhotosDownloader.class) {
			if (iCache.containsKey(identifier)) return iCache.get(identifier);
		}
		return loadFromFile(pContext, identifier);
	}
}
