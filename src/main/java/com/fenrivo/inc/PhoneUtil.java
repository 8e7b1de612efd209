/*
 * Returns the device API level by parsing Build.VERSION.SDK as an int.
 */
package com.fenrivo.inc;

import android.os.Build;

public class PhoneUtil {
	public static int getSDK(){
		String sdk = Build.VERSION.SDK;
		// Build.VERSION.SDK is the API level held as a string.
		return Integer.valueOf(sdk);
	}
}
