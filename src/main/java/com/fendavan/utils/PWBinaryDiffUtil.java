package com.fendavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fendavan.bow.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class PWBinaryDiffUtil {	
	private static SharedPreferences prefs;

	   private static PWBinaryDiffUtil pwBinaryDiffUtil;
	   
	   private static final String TAG = "PWBinaryDiffUtil";
	   private Context mContext;
	   
	   /**
	    * The prefs field is static, so each construction replaces the one shared preferences
	    * handle.
	    */
	   private PWBinaryDiffUtil(Context c){
		   this.mContext = c;
		   prefs = this.mContext.getSharedPreferences("PWNewsReaderPrefs",Context.MODE_PRIVATE);
	   }
	   /**
	    * 
	    * Singleton method to return instance of PWBinaryDiffUtil
	    * 
	    * @param c
	    * @return
	    */
	   public static PWBinaryDiffUtil getPwBinaryDiffUtil(Context c)
	    {
	        // There is no synchronization, so two threads calling this at the same time can each
	        // create an instance. The Context from the first call is the one kept.
	        if(pwBinaryDiffUtil == null)
	        {
	        	pwBinaryDiffUtil = new PWBinaryDiffUtil(c);
	        }
	        return pwBinaryDiffUtil;
	    }
	   
	   
	   /**
	    * Check the version of an app resource against the remote server.
	    * 
	    * @param url String remote server path to check
	    * @return String body of server response, empty if nothing could be read
	    */
	   public String checkVersion(String url, String appkey, String type, String name, String version) {
			StringBuilder builder = new StringBuilder();
					
			// version must not be null. An empty version is sent to the server as "0".
			int currentVersionLength = version.length();
						if (currentVersionLength < 1) {
							version = "0";
						}
						
			URL checkPage;
			final int BUFFER_SIZE = 8192;
			try {
				// The parameters are joined without URL encoding, so values containing '&', '=' or
				// spaces change the query.
				checkPage = new URL(url + "?appkey="+appkey+"&type="+type+"&name="+name+"&version="+version);
				try (BufferedReader in = new BufferedReader(new InputStreamReader (checkPage.openStream()), BUFFER_SIZE)) {

				String inputLine;
				while ( (inputLine = in.readLine()) != null)
					builder.append(inputLine);
				}
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// Line breaks are dropped when lines are joined. On any exception whatever was read so
			// far is returned, possibly "".
			return builder.toString();	
		}	   
	   
	   /**
	    * 
	    * @param response The response returned by the version check
	    * @param resource_id string resource id naming the content type
	    * @return false if the response was non-standard or incomplete
	    */
	   public boolean processResponse(String response, int resource_id){
		   SharedPreferences.Editor editor = prefs.edit(); 
		   /*
		    * If certain strings are found within the response it is
		    * treated as a non-standard response.
		    */
		   boolean response_good = true;
		   // A response containing "Error:" or "NO FETCH" anywhere is rejected before it is split.
		   if (response.contains("Error:") || response.contains("NO FETCH")){
			   Log.e(TAG, "processResponse: Non-standard response received " + response);
			   response_good = false;
		   } else {
			   /*
			    * The response splits into version, patch file url and full content pack url
			    */
			   String[] responseArray = response.split("\\|");
			   // At least three '|' separated fields are needed, for example
			   // "Response:12|patchUrl|packUrl" gives version "12", patch url "patchUrl" and pack
			   // url "packUrl". Any extra fields are ignored.
			   if (responseArray.length > 2) {
				   String tempNewsVersion = responseArray[0];
				   tempNewsVersion = tempNewsVersion.replace("Response:", "");
				   String fullNewsContentPackUrl;
				   String newsPatchFileUrl;
				   
				   // An unknown resource_id falls to default and stores nothing, yet the method
				   // still commits and returns true.
				   switch(resource_id) {
				    case R.string.latestnews :
				    	   editor.putString("tempNewsVersion", tempNewsVersion);
				    	   fullNewsContentPackUrl = responseArray[2];
				    	   editor.putString("fullNewsContentPackUrl", fullNewsContentPackUrl);
				    	   newsPatchFileUrl = responseArray[1];
				    	   editor.putString("newsPatchFileUrl", newsPatchFileUrl);
				    	   break;
				    case R.string.mostviewed :
				    	   editor.putString("tempViewedVersion", tempNewsVersion);
				    	   fullNewsContentPackUrl = responseArray[2];
				    	   editor.putString("fullViewedContentPackUrl", fullNewsContentPackUrl);
				    	   newsPatchFileUrl = responseArray[1];
				    	   editor.putString("viewedPatchFileUrl", newsPatchFileUrl);
				    	   break;
				    case R.string.videostype :
				    	   editor.putString("tempVideosVersion", tempNewsVersion);
				    	   fullNewsContentPackUrl = responseArray[2];
				    	   editor.putString("fullVideosContentPackUrl", fullNewsContentPackUrl);
				    	   newsPatchFileUrl = responseArray[1];
				    	   editor.putString("videosPatchFileUrl", newsPatchFileUrl);
				    	   break;
				    case R.string.catonetype :
				    	   editor.putString("tempCatOneVersion", tempNewsVersion);
				    	   fullNewsContentPackUrl = responseArray[2];
				    	   editor.putString("fullCatOneContentPackUrl", fullNewsContentPackUrl);
				    	   newsPatchFileUrl = responseArray[1];
				    	   editor.putString("catOnePatchFileUrl", newsPatchFileUrl);
				    	   break;
				    default :
				    	   break;
					} 
				   // commit() writes synchronously, so the values can be read back as soon as this
				   // returns.
				   editor.commit();
			   } else {
				   response_good = false;
			   }
		   }
		return response_good;
	   }
}
