/*
 * Static helpers: logging that writes only while DEBUG is true, and an empty call.
 */
package nl.bellavan.wificleaner;

import android.util.Log;

public class Common extends MainActivity {
	private static boolean DEBUG = false;
	
	public static void cleanLog(String logMsg) {
		if (Common.DEBUG) {
			Log.d("WiFiClean", logMsg);
		}
	}
	
	// Do nothing
	public static void iefbr14() {
		
	}
}
