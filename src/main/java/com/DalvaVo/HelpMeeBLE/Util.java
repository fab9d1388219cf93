/*
 * Holds SharedPreferences file and key names used across the app. It also holds Lat and Lon,
 * mutable static strings that KeyManager reads as the pickup position.
 */
package com.DalvaVo.HelpMeeBLE;

public class Util {

	 public static String strPreferencesShowappTag = "strPreferencesShowappTag";
	 public static String strShowappTag="strShowappTag";
	 public static String strGpsAdress= "strGpsAdress";
	 public static String strENDAdress= "strENDAdress";
	 public static String strENDLat = "strENDLat";
	 public static String strENDLon= "strENDLon";
	 /**
	  * Both start empty and stay empty until some code assigns them, so a deep link built before
	  * then carries blank pickup coordinates.
	  */
	 public static String Lat = "";
	 public static String Lon= ""; 
	 public static String strsuperShowappTag = "strsuperShowappTag";
	 
	 public static String strsuperHomeswitchTag = "strsuperHomeswitchTag";
	 public static String strsuperSpeciallyTag = "strsuperSpeciallyTag";
	 public static String strsuperSpeciallyName = "strsuperSpeciallyName";
	 
		public static String strsuper_FinishApplist_Action = "strsuperFinishApplistAction";

	 
}
