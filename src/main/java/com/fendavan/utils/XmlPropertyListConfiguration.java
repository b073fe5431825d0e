package com.fendavan.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class parses an XML property list file into a HashMap that we can
 * retrieve configuration data from. All structures are stored as HashMap
 * instances except Arrays, and these are stored as ArrayLists.
 *
 * @See getConfiguration and getConfigurationWithDefault
 *
 */
public class XmlPropertyListConfiguration {
	private static final String TAG = "XmlPropertyListConfiguration";
	
	// We store the information as a HashMap to preserve the hierarchal
	// structure of the property list
	protected HashMap<String,Object> mPlistHashMap = new HashMap<String,Object>();

	
	protected SimpleDateFormat sdf;

	/**
	 * Constructor that takes an XML property list file to be parsed.
	 * 
	 * @param inputStream
	 *            InputStream to the XML property list file.
	 */
	public XmlPropertyListConfiguration(InputStream inputStream) {
		// Date elements then take the plist's own form, e.g. 2011-05-12T10:00:00Z.
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		parse(inputStream);
	}

	/**
	 * Constructor that takes an XML property list file to be parsed and a date
	 * format specifier used by date elements. The format specifier is in Java
	 * Date format.
	 * 
	 * @param inputStream
	 *            InputStream to the XML property list file.
	 * @param dateFormat
	 *            Date format specifier to parse date elements with.
	 */
	public XmlPropertyListConfiguration(InputStream inputStream, String dateFormat) {
		sdf = new SimpleDateFormat(dateFormat);
		parse(inputStream);
	}

	/**
	 * Retrieves an object as a String type that corresponds to the key name.
	 * 
	 * @param keyName
	 *            Dot-separated key structure, e.g.
	 *            LocationServices.MostViewed.ViewModel
	 * @return String that corresponds to the keyName.
	 */
	public String getConfiguration(String keyName) {
		return (String) getConfigurationObject(keyName);
	}
	
	/**
	 * Retrieves an object as a String type that corresponds to the key name. Adds the 
	 * file context path if a ~ is present.
	 * 
	 * @param keyName
	 *            Dot-separated key structure, e.g.
	 *            LocationServices.MostViewed.ViewModel
	 * @return String that corresponds to the keyName.
	 */
	public String getConfiguration(String keyName, Context ctx) {
		String configItem = (String) getConfigurationObject(keyName);
		return configItem.replaceAll("~", ctx.getFilesDir().getAbsolutePath());
	}
		
	/**
	 * Retrieves an object as a HashMap&lt;String, String&gt;.
	 * 
	 * @param keyName
	 *            Dot-separated key structure.
	 * @return HashMap&lt;String, String&gt;
	 */
	public HashMap<String, String> getConfigurationHashMap(String keyName) {
		return (HashMap<String, String>) getConfigurationObject(keyName);
	}
	
	/**
	 * Retrieves an object as an ArrayList&lt;HashMap&lt;String, Object&gt;&gt;.
	 * 
	 * @param keyName
	 *            Dot-separated key structure.
	 * @return ArrayList&lt;HashMap&lt;String, Object&gt;&gt;
	 */
	public ArrayList<HashMap<String, Object>> getConfigurationArray(String keyName) {
		return (ArrayList<HashMap<String, Object>>) getConfigurationObject(keyName);
	}
	
	/**
	 * Retrieves an object as a <String> type that corresponds to the key name.
	 * If no such object exists, it returns the specified default value.
	 * 
	 * @param keyName
	 *            Dot-separated key structure, e.g.
	 *            LocationServices.MostViewed.ViewModel
	 * @param defaultValue
	 *            Value to return if there is no object matching keyName.
	 * @return String that corresponds to the keyName.
	 */
	public String getConfigurationWithDefault(String keyName, String defaultValue) {
		String value = getConfiguration(keyName);
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Retrieves an object as an <Integer> type that corresponds to the key name.
	 * 
	 * @param keyName
	 *            Dot-separated key structure.
	 * @return Integer that corresponds to the keyName.
	 */
	public Integer getConfigurationInteger(String keyName) {
		return (Integer) getConfigurationObject(keyName);
	}

	/**
	 * Retrieves an object as an <Integer> type that corresponds to the key name.
	 * If no such object exists, it returns the specified default value.
	 * 
	 * @param keyName
	 *            Dot-separated key structure.
	 * @param defaultValue
	 *            Value to return if there is no object matching keyName.
	 * @return Integer that corresponds to the keyName.
	 */
	public Integer getConfigurationIntegerWithDefault(String keyName,
			Integer defaultValue) {
		Integer value = getConfigurationInteger(keyName);
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Method that parses an InputStream to an XML Property List file.
	 * 
	 * @param inputStream
	 *            InputStream to an XML property list file.
	 */
	public void parse(InputStream inputStream) {
		// The last key read stays in force until the next key tag. Each value is stored under it.
		String key = null;
		HashMap<String, Object> props = null;
		ArrayList<Object> plArray = null;
		
		// Holds the parent dictionaries of nested dicts, so a closing dict tag can return to its
		// parent.
		Stack<HashMap<String,Object>> hashStack = new Stack<HashMap<String,Object>>();
		// Holds the enclosing arrays of nested arrays, so a closing array tag can return to its
		// parent.
		Stack<ArrayList<Object>> arrayStack = new Stack<ArrayList<Object>>();
		
		// Create a new parser to read in the XML property list data
		final XmlPullParser parser = Xml.newPullParser();
		boolean done = false;

		try {

			// A null encoding lets the parser detect it from the document.
			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();
			// arrayDepth counts open arrays. dictArrayDepth counts open dicts inside an array, and
			// decides whether a value goes into the current dict or into plArray.
			int arrayDepth = 0;
			int dictArrayDepth = 0;


			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name = null;
				
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Start of a dictionary element
					if (name.equalsIgnoreCase("dict")) {
						// Start the root
						if (key == null)
						{
							// The first dict, met before any key, is the root. Clearing it means a
							// second parse replaces earlier data instead of merging with it.
							mPlistHashMap.clear();
							props = mPlistHashMap;
						}
						// Dictionary inside an array
						else if (arrayDepth > 0) {
							// Deal with nested dictionaries inside an array
							if(dictArrayDepth>0) {
								HashMap<String,Object> newDepth = new HashMap<String,Object>();
								props.put(key, newDepth);
								hashStack.push(props);
								props = newDepth;
								dictArrayDepth++;
							} else {
								HashMap<String,Object> newDepth = new HashMap<String,Object>();
								// A dict directly inside an array becomes a new item of that
								// array, not a keyed entry.
								plArray.add(newDepth);
								hashStack.push(props);
								props = newDepth;
								dictArrayDepth++;
							}
						}
						// Dictionary nested inside a dictionary
						else {
							HashMap<String,Object> newDepth = new HashMap<String,Object>();
							props.put(key, newDepth);
							hashStack.push(props);
							props = newDepth;
						}
					}
					// Property list key tag
					else if (name.equalsIgnoreCase("key")) {
						// Add the key to the HashMap. Values will get added as they are read
						key = parser.nextText();
					}
					// Property list integer tag
					else if (name.equalsIgnoreCase("integer")) {
						if (arrayDepth > 0) {
							if(dictArrayDepth>0)
							{
								// A non-numeric integer value throws NumberFormatException. The
								// catch below then ends the parse.
								props.put(key, new Integer(parser.nextText()));
							}
							else
							{
								plArray.add(new Integer(parser.nextText()));
							}
						} else {
							props.put(key, new Integer(parser.nextText()));
						}
					}
					// Property list date tag
					else if (name.equalsIgnoreCase("date")) {
						if (arrayDepth > 0) {
							if(dictArrayDepth>0)
							{
								props.put(key, sdf.parse(parser.nextText()));
							}	
							else
							{
								plArray.add(sdf.parse(parser.nextText()));
							}
						} else {
							props.put(key, sdf.parse(parser.nextText()));
						}
					}
					// Property list string tag
					else if (name.equalsIgnoreCase("string")) {
						if (arrayDepth > 0) {
							if(dictArrayDepth>0)
							{
								// nextText also consumes the closing tag, so END_TAG handling
								// never sees key, string, integer or date ends.
								props.put(key, parser.nextText());
							}	
							else
							{
								plArray.add(parser.nextText());
							}
						} else {
							props.put(key, parser.nextText());
						}
					}
					// start of an array
					else if(name.equalsIgnoreCase("array")) {
						// increment the array depth
						arrayDepth++;
						
						// Create an array to put all array values into
						arrayStack.push(plArray);
						plArray = new ArrayList<Object>();
						// Values are added to the most recently opened array. An array directly
						// inside an array is an item of it.
						if (arrayDepth > 1 && dictArrayDepth == 0) {
							arrayStack.peek().add(plArray);
						} else {
							props.put(key, plArray);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					// Dictionary end
					if (name.equalsIgnoreCase("dict")) {
						if (dictArrayDepth>0) {
							dictArrayDepth--;
							props = hashStack.pop();
						} else if (!hashStack.empty()) {
							props = hashStack.pop();
						}
					}
					// Array stop tag
					else if (name.equalsIgnoreCase("array")) {
						arrayDepth--;
						plArray = arrayStack.pop();
					} else if (name.equalsIgnoreCase("plist")) {
						// Parsing stops at the closing plist tag, even if more input follows.
						done = true;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					Log.d("parsertest", "END_DOCUMENT");
					break;
				}

				eventType = parser.next();
			}

		} 
		// A parsing problem stops the parse; data read so far is kept
		catch (Exception ex) {
			Log.e(TAG, "Exception: ",ex);
		}
	}

	private Object getConfigurationObject(String keyName) {
		// Key segments are split on dots. For example, "Feeds.0.Url" reads the Feeds array, then
		// its item 0 dictionary, then Url from it.
		String[] keyArray = keyName.split("\\.");
		if (keyArray.length > 1) {
			HashMap<String, Object> hash = mPlistHashMap;
			ArrayList<String> lastArray = new ArrayList<String>();
			Object obj = null;
			for (int i = 0; i < keyArray.length; i++) {
				// An all-digit segment indexes the last array reached. An index out of range
				// throws IndexOutOfBoundsException.
				if (keyArray[i].matches("[0-9]+")) {
					obj = lastArray.get(Integer.valueOf(keyArray[i]));
					if (obj instanceof HashMap<?, ?>) {
						hash = (HashMap<String, Object>) obj;
					}
				} else {
					obj = hash.get(keyArray[i]);
					if (obj instanceof HashMap<?, ?>) {
						hash = (HashMap<String, Object>) obj;
					} else if (obj instanceof ArrayList<?>) {
						lastArray = (ArrayList<String>) obj;
					} else {
						// Returns as soon as a segment resolves to a value that is neither a map
						// nor a list.
						return obj;
					}
				}
			}
			// The last segment named a dictionary, an array or an array item.
			return obj;
		}
		// A key with no dot is looked up directly in the top-level map.
		return mPlistHashMap.get(keyName);
	}
}
