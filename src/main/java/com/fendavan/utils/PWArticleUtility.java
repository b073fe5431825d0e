/*
 * Checks a remote version file, downloads and unzips an article package, and keeps an MD5 of the
 * local article config file in shared preferences to tell whether articles changed. The
 * constructor's article type picks the config key prefix, package file name and article array name
 * that every later step uses. updateArticles drives the flow: checkVersion first, then
 * downloadNewArticles and isSameArticles only when the version differs. All settings are looked up
 * in appConfig under the chosen prefix.
 */
package com.fendavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.fendavan.PWApplication;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.data.PWDatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

/**
* 
* Class to encapsulate loading/downloading/clearing/updating all article functions
* 
*/

public class PWArticleUtility {
	private static final String TAG = "PWArticleUtility";
	
	/**
	 * Article type codes accepted by the constructor.
	 */
	public static final int LATESTNEWS = 0;
	public static final int MOSTVIEWED = 1;
	
	/**
	 * Config key prefixes; methods append suffixes such as ".pw-remote-file-path" to build the
	 * full key.
	 */
	private final String LATESTNEWSCONFIG = "tabs.0.content-config";
	private final String MOSTVIEWEDCONFIG = "tabs.1.content-config";
	
	private Context context;
	private PWApplication pwApp;
	private PWFileUtility fileUtility;
	private SharedPreferences prefs;
	private PWDatabaseHelper helper;
	private XmlPropertyListConfiguration appConfig;
	
	/**
	 * Set by downloadNewArticles to the downloaded package file.
	 */
	private File articleBinary;
	private String contentConfigPath = null;
	private String articlePackageFileName;
	/**
	 * Holds the remote version read by checkVersion when it differs from the stored one.
	 */
	private String tempVersion = null;
	private String articleArrayName = null;
	
	private PWCompressionManager zipper;
	
	
	public PWArticleUtility(int articleType, Context applicationContext, PWApplication app,
							PWFileUtility fUtil, SharedPreferences applicationPrefs, PWDatabaseHelper dbHelper ){
		this.context = applicationContext;
		this.pwApp = app;
		this.fileUtility = fUtil;
		this.prefs = applicationPrefs;
		this.helper = dbHelper;
		
		// Any other type leaves the prefix, package name and array name null.
		switch (articleType){
			case LATESTNEWS:{
				this.contentConfigPath = LATESTNEWSCONFIG;
				this.articlePackageFileName = "latestnews";
				this.articleArrayName = this.context.getResources().getString(R.string.news_article_array_name);
				break;
			}
			case MOSTVIEWED: {
				this.contentConfigPath = MOSTVIEWEDCONFIG;
				this.articlePackageFileName = "mostviewed";
				this.articleArrayName = this.context.getResources().getString(R.string.viewed_article_array_name);
				break;
			}
			default:{
				break;
			}
		}

	}
	/**
	* updateArticles
	* 
	* Check for updates, then download and store articles
	*/
	public  void updateArticles() {
		// checkVersion reports true when versions match, when appConfig is null, or when reading
		// fails, so downloading happens only on a reported mismatch.
		Boolean hasNews = checkVersion(this.articlePackageFileName);
		if (! hasNews) {
			hasNews = downloadNewArticles();
			String md5 = prefs.getString(this.articlePackageFileName+"md5", "Not Found");
			// Besides comparing, isSameArticles stores the new MD5 when the file changed.
			Boolean sameArticles = isSameArticles();
			if(!sameArticles){
				Log.e(TAG, "WIDGET - updating md5 and adding new articles");
				md5 = prefs.getString(this.articlePackageFileName+"md5", "Not Found");
				}
		}
		
	}

	public boolean downloadNewArticles() {
	  	try {
	  		boolean hasNews = false;
	    	// For latest news the key is "tabs.0.content-config.pw-remote-file-path".
	    	URL url = new URL(appConfig.getConfiguration(contentConfigPath+".pw-remote-file-path"));
	    	this.articleBinary = this.fileUtility.downloadFile(url, this.articlePackageFileName);
	    	// downloadFile builds the local File whatever happened, so existence is checked before
	    	// unzipping.
	    	if (articleBinary.exists()) {
	    		// Unzips the package into the local data path from config.
	    		this.zipper = new PWCompressionManager(articleBinary.getPath(), appConfig.getConfiguration(contentConfigPath+".pw-local-data-path", this.context));
	    		zipper.unzip();
	    		hasNews = true;
	    	}
	    	return hasNews;
	    } catch (MalformedURLException e){
			Log.e(TAG, "Exception: ", e);
	    } catch (IOException e) {
			Log.e(TAG, "Exception: ", e);
			}
	  	return false;
	  }
	 
	/**
	 * Compares the stored MD5 under e.g. "latestnewsmd5" with the local config file; on mismatch
	 * it saves the new MD5 and returns false, so an immediate second call returns true.
	 */
	public boolean isSameArticles() {	
		 File articlePlist = new File(appConfig.getConfiguration(
		    				contentConfigPath+".pw-local-file-config-path", this.context ));
		    String oldmd5 = prefs.getString(this.articlePackageFileName+"md5", "Not Found");
		    if (!Md5sum.checkMD5( oldmd5, articlePlist)){
		    	SharedPreferences.Editor editor = prefs.edit();
		    	String md5String = Md5sum.calculateMD5(articlePlist);
		    	editor.putString(this.articlePackageFileName+"md5", md5String);
		    	editor.commit();
		    	return false;
		    } else {
		    	return true;
		    }
	    
	}
	/**
	 * Removes only unsaved articles whose version equals md5; returns true unless an SQLException
	 * occurs.
	 */
	public boolean deleteArticles(String md5) {
		boolean deleted = false;
		
		try {
			Dao<PWArticle, Integer> articleDao = this.helper.getPWArticleDataDao();
			DeleteBuilder<PWArticle, Integer> deleteBuilder = articleDao.deleteBuilder();
			deleteBuilder.where().eq("version", md5).and().eq("saved", false);
			PreparedDelete<PWArticle> prepared = deleteBuilder.prepare();
			articleDao.delete(prepared);
			deleted = true;
			}
			catch (SQLException e) {
				Log.e(TAG, "SQL exception: " + e.getMessage());
			} 
		return deleted;
	}
	
	/**
	 * Lines of the remote version file are joined without separators and trimmed before
	 * comparison.
	 */
	private boolean checkVersion(String type) {
		boolean updated = true;
		StringBuilder latest = new StringBuilder();
		if (this.appConfig != null) {
			this.prefs.edit();
			
			URL url;

			BufferedReader in = null;
			try {
				String current_version = this.prefs.getString("latestnewsversion", "Not Found");
				
				url = new URL(appConfig.getConfiguration(contentConfigPath+".pw-remote-file-version-path"));
				InputStream inputStream = url.openStream();
				if (inputStream != null) {
					in = new BufferedReader(  new InputStreamReader( inputStream ));
							
					String inputLine;
					while ((inputLine = in.readLine()) != null )
						latest.append(inputLine);
					
					}
				String latest_version = latest.toString().trim();
				// Comparison ignores case, e.g. stored "Not Found" against remote "12" gives
				// false.
				updated = current_version.equalsIgnoreCase(latest_version);
				// tempVersion is set only when type matches the latestnews or mostviewed resource
				// string.
				if(!updated && type.equalsIgnoreCase(this.context.getResources().getString(R.string.latestnews))) {
					this.tempVersion = latest_version;					
				} else if (!updated && type.equalsIgnoreCase(this.context.getResources().getString(R.string.mostviewed))) {
					this.tempVersion = latest_version;
				}
			} catch (IOException e) {
				Log.e(TAG, "Exception: ", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					}	
				}
			}
		}
		return updated;
		
	}
	
	
}//end class PWArticleUtility
