/*
 * Loads the native vcdiff library at class load and exposes its native calls.
 */
package com.fendavan.utils;

public class OpenVCDiffWrapper {
	static {
		System.loadLibrary("vcdiff");
	}
	public native String stringFromJNI();
    public native boolean applyPatch(String patch, String target, String newTarget);
}
