package com.fendavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fendavan.PWApplication;
import com.fendavan.bow.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class PWConfigUtil {
	
    private Context context; 
	
	private final static String TAG = "PWConfigUtil";
	
	private SharedPreferences prefs;
	
	private PWApplication pwApp;
	
	private String configFileName;
	
	private PWFileUtility fileUtility;
	
	public PWConfigUtil(Context appContext, PWApplication _pwApp){
		this.context = appContext;
		this.configFileName = context.getString(R.string.local_config_file_name);
		this.pwApp = _pwApp;
		this.prefs = pwApp.getSharedPreferences("PWNewsReaderPrefs",Context.MODE_PRIVATE);
		this.fileUtility = PWFileUtility.getPwFileUtility(this.context);
	}
	
	/**
	* Downloads or reads from the raw resources, the master
	* configuration plist for this app.
	* 
	* When offline, the copy bundled in res/raw is written out
	* to the device file storage. Otherwise the fresh version is
	* downloaded from the hosting server, falling back to the
	* bundled copy if the download fails.
	*/
	public File downloadConfig(URL configUrl) {
		
		// This sets onLine, which decides between the bundled config and a download.
		Boolean onLine = false;
		File localConfigFile = null;
		
		onLine = this.pwApp.isOnline();
		SharedPreferences.Editor editor = this.prefs.edit();
		String databasePath = this.prefs.getString("configDatabasePath", "");
		
		PWFileUtility fileUtilty = PWFileUtility.getPwFileUtility(this.context);
		
		if (!onLine ) {
			localConfigFile = fileUtilty.readRawResourceIntoFile(this.configFileName, R.raw.config);
		} else {
			try {
				// downloadFile does not throw for a malformed URL; it logs it and returns the path
				// anyway. So the raw-resource fallback runs only on IOException.
				localConfigFile = fileUtilty.downloadFile(configUrl, this.configFileName);
			}catch (IOException e){
				localConfigFile = fileUtilty.readRawResourceIntoFile(this.configFileName, R.raw.config);
				// The version that isAtLatestVersion stored was not fetched, so the next check
				// downloads again.
				editor.remove("currentConfigVersion");
			}
			// This path is recorded only when online, so offline runs keep the previous value.
			editor.putString("configDatabasePath", localConfigFile.getPath());
			editor.commit();
		}
		
		return localConfigFile;
	}
	/**
	 * Returns true only when the remote version equals the stored one, ignoring case. Being
	 * offline, or any failure, gives false.
	 */
	public Boolean isAtLatestVersion(String versionFileUrl) {
		/*
		* Without a connection the version cannot be checked, so report false
		*/
		if (! this.pwApp.isOnline()) {
			return false;
		}
		/* 
		* Check the version file against existing persisted version
		*/
		URL url;
		Boolean updated = true;
		BufferedReader in = null;
		StringBuilder latest = new StringBuilder();
		try {
			url = new URL(versionFileUrl);
			String current_version = this.prefs.getString("currentConfigVersion", "Not Found");
			in = new BufferedReader( new InputStreamReader( url.openStream() ), 8192);
					String inputLine;
					while ((inputLine = in.readLine()) != null )
						latest.append(inputLine);
					
					String latest_version = latest.toString().trim();
					updated = current_version.equalsIgnoreCase(latest_version);
					Log.d(TAG, "Current Version: " + current_version);
					Log.d(TAG, "Latest Version: " + latest_version);
					Log.d(TAG, "At Latest Version? " + current_version.equals(latest_version));
				if (! updated ){
					SharedPreferences.Editor editor = prefs.edit();
					// The new version is saved before the caller has fetched the matching config;
					// downloadConfig removes it again when that download fails.
					editor.putString("currentConfigVersion", latest_version);
					editor.commit();
					return false;
				} else {
					return true;
				}
		} catch (MalformedURLException e) {
			Log.e(TAG,"Malformed URL Exception in Check Version: ", e);
		} catch (IOException e) {
			Log.e(TAG, "Exception: ", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG,"Exception: ", e);
				}
			}
		}
		return false;
	}
}
