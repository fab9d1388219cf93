/*
 * Reads the current position from a GPSTracker and stores it, with its address, in static fields
 * of Util. The task calls GrabGPS in onPreExecute on the UI thread; the background step only
 * returns "ok" and onPostExecute does nothing with it.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;

public class GoogleLocationAsyncTask extends AsyncTask<URL, Integer, String> {
	public ProgressDialog  dialog;
	public GPSTracker mGooglegpsObj					= null;
    public Context mContext;
    public boolean booldialog						= true;
	public GoogleLocationAsyncTask(Context mContext, GPSTracker mGooglegpsObj) {
        this.mContext 		= mContext;
        this.mGooglegpsObj= mGooglegpsObj;
    }
	
	@Override
	 protected void onPreExecute() {
        GrabGPS(mContext, mGooglegpsObj);
    }
	@Override
	protected String doInBackground(URL... params) {
		return "ok";
	
	}
	@Override
    protected void onProgressUpdate(Integer... progress) {
		
    }
 
    @Override
    protected void onPostExecute(String result) {
  		if(result.equalsIgnoreCase("ok")) {

  		}
    }
    
    /**
     * Returns "lat,lon" after updating Util.Lat, Util.Lon and Util.strGpsAdress; with no tracker
     * or no location it returns "" and leaves those fields unchanged.
     */
    public static String GrabGPS(Context mContext, GPSTracker mGooglegpsObj) {
    	String strLonLat = "";
		if (mGooglegpsObj != null && mGooglegpsObj.canGetLocation()) {
			double longitude	= mGooglegpsObj.getLongitude();
			double latitude 	= mGooglegpsObj.getLatitude();
			
			String strLonObj 	= Double.toString(longitude);
			String strLatObj 	= Double.toString(latitude);
			
			mGooglegpsObj.setToAdress(mContext, latitude, longitude);
			Util.strGpsAdress	= mGooglegpsObj.getToAdress();
			
			if(strLatObj !=null && strLatObj.length() >0 && strLonObj !=null && strLonObj.length() >0) {
				if(!strLonObj.equalsIgnoreCase("") && !strLatObj.equalsIgnoreCase("")) {
					// Cut both coordinates to 9 characters when both are longer
					if(strLatObj.length() >9 && strLonObj.length() >9) {
						Util.Lat = strLatObj.substring(0, 9);
						Util.Lon = strLonObj.substring(0, 9);
					} else {
						Util.Lat = strLatObj;
						Util.Lon = strLonObj;
					}
				} else {
					Util.Lat 	= "";
					Util.Lon 	= "";
				}
				
				Log.e("-----strLonLat-----: ", Util.Lat +","+Util.Lon);
				Log.e("-----Adress-----: ", Util.strGpsAdress);
				strLonLat 	= Util.Lat +","+Util.Lon;
			}
		}
		return strLonLat;
	}
}
