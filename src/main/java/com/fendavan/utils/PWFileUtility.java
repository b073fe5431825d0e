package com.fendavan.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PWFileUtility {

	private static PWFileUtility pwFileUtility;
	
    private static Context context;
    
    private final static String TAG = "PWFileUtility";
    
    /**
     * The Context argument is not used. getPwFileUtility stores it in the static field instead.
     */
    private PWFileUtility(Context c){}
    
    public static PWFileUtility getPwFileUtility(Context pwApp)
    {
        if(pwFileUtility == null)
        {
        	pwFileUtility = new PWFileUtility(pwApp);
        }
        // The static context is replaced on every call, even when the instance already exists, so
        // the most recent caller's Context is the one used.
        context = pwApp;
        return pwFileUtility;
    }
    
    /**
	 * Downloads a file from the given URL and read the response stream to a
	 * local file.
	 * 
	 * @param  url URL of the file to download
	 * @param  file_name name of the local file in the app's file directory
	 * @return File local file that was downloaded
	 * @throws IOException throws IOException from the stream methods 
	 * 
	 */
	public File downloadFile(URL url, String file_name) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		
		try { 
		      in = new BufferedInputStream(url.openStream(), 8192);
		      // openFileOutput with MODE_PRIVATE truncates any existing file of the same name
		      // before the copy starts.
		      out = context.openFileOutput(file_name, Context.MODE_PRIVATE);
		      int bytesRead;
		      byte[] buf = new byte[8192];
		      while ((bytesRead = in.read(buf)) != -1) {
		        out.write(buf, 0, bytesRead);
		      }
		} catch (MalformedURLException e) {
			Log.e(TAG, "Malformed URL Exception in downloadFile: ", e);
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e(TAG, "Exception: ", e);
			}
		}

		// The File is returned even when a malformed URL stopped the download, so callers should
		// check exists() or the file's contents.
		File file = new File (context.getFilesDir() 
						+ "/" + file_name);
		return file;
	}
    
    /**
     * 
     * strips out the redundant PW tags found in the html
     * 
     * @param text
     * @return
     */
    public String stripPWTags(String text) {
    	// This removes only these exact placeholders: [[PW-HEAD-INJECT]], [[PW-BODY-TOP-INJECT]]
    	// and [[PW-BODY-FOOT-INJECT]].
    	String removedHTML = text.replaceAll("\\[\\[PW-(BODY-(TOP|FOOT)|HEAD)-INJECT\\]\\]", "");
    	return removedHTML;
    }
    
    public String strip2xImages(String text){
    	text = text.replaceAll("@2x", "");
    	return text;
    }
    
    public boolean copyFiles(String source, String target) {
    	
	    File src = new File(source);
	    // The source directory is copied as a subdirectory of target, so copying "/a/x" into "/b"
	    // produces "/b/x".
	    File targetdir = new File(target + "/" + src.getName());
	    if (src.isDirectory()){
	    	if(!targetdir.exists()){
	    		if (targetdir.mkdirs()){
	    			Log.d(TAG, "directories made");
	    		}
	    		}
    	
    	// Always returns true. A failed copy of one file is printed and the loop carries on with
    	// the rest.
    	for (File f : src.listFiles()) {
    		String file_path = "/"+ f.getName();
    		if(f.isDirectory()){
    			copyFiles(source + file_path, targetdir.getPath());
    			
    		} else {
    			try {
    				File target_file = new File( targetdir.getPath() + "/" + f.getName() );
    			copy (f, target_file);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
	    }
    	return true;
    }
    
	private void copy(File src, File dst) throws IOException {
        
		try (InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst)) {

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read() never returns 0 for a non-empty buffer, so stopping on len > 0 reads the whole
        // file.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.flush();
        }
    }
	
	/**
	 * 
	 * Read a local file into a string
	 * 
	 * @param filePath String the full path to the local file
	 * @return String of contents from the given local file
	 */
	public String readFileIntoString(String filePath) {
	    try (BufferedReader br = new BufferedReader(new FileReader(filePath)))
		{
			String line;
			StringBuilder str = new StringBuilder();
			// readLine drops line breaks, so the lines of the file are joined with no separator.
			while ((line = br.readLine()) != null) {
			   str.append(line);
			}
			return str.toString();
		} catch (FileNotFoundException e){
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	    
	    return "";
	}
	
    /**
    * Accepts a resource and reads it to a local
    * file in the app's file directory.
    */
    public File readRawResourceIntoFile(String fileName, int resource_id) {
    	
    	File tempFile = null;
    	
    	try (InputStream is = context.getResources().openRawResource(resource_id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // ">= 0" works because read only returns 0 when the requested length is 0, and the
            // length here is 1024.
            while((len=is.read(buf, 0, buf.length))>=0){
               out.write(buf,0,len);
            }
            is.close();
            byte[] array = out.toByteArray();
			
			tempFile = new File(context.getFilesDir()
					+ "/" + fileName );
			
        	try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            fos.write(array);
            }
            out.flush();
            out.close();
			
    	} catch (IOException e) {
    		Log.e(TAG, "I/O Exception: ", e);
    	}
    	
    	return tempFile;
    }
    
    
    /**
     * A path that is not a directory is ignored. Only the contents are deleted; the directory
     * itself is kept.
     */
    public void deleteRecursive(String path) {
		
		File file = new File(path);
		
		if (! file.isDirectory() ) {
			return;
		}
		
		for (File f : file.listFiles()) {
			// Empty subdirectories are deleted directly. Non-empty ones have their contents
			// deleted by the recursive call but are not removed themselves.
			if (f.isDirectory() && f.list().length != 0) {
				deleteRecursive(f.getPath());
			} else {
				f.delete();
			}
		}
	}
    
    public void printFiles(String path) {
    	File start = new File(path);
    	
    	if (! start.exists() || ! start.isDirectory() ) {
    		return;
    	} 
    	
    	for (File f : start.listFiles()) {
    		
    		Log.d(TAG, "file: "+ f.getPath());
    		if (f.isDirectory()) {
    			printFiles(f.getPath());
    		}
    	}
    }
}
