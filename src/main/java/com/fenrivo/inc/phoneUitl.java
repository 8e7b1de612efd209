package com.fenrivo.inc;

import android.os.Build;

public class phoneUitl {
	public static int getSDK(){
		String sdk = Build.VERSION.SDK;
		// Build.VERSION.SDK is the API level held as a string.
		return Integer.valueOf(sdk);
	}
}
