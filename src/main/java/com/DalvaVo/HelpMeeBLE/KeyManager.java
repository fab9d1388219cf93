/*
 * Turns a count into an action and owns a text-to-speech engine, as one process-wide instance.
 * Each run of runnable starts a location lookup when location is available, then passes count to
 * doWay and clears count and lastUpTime for the next round. doWay reads SharedPreferences. A count
 * of 1 opens a com.ubercab deep link, or a download dialog if that app has no launcher entry. A
 * count of 2 launches the package saved under Util.strsuperShowappTag. The engine starts
 * asynchronously, and onInit sets its language once it is ready.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.net.URL;
import java.util.Locale;

public class KeyManager implements TextToSpeech.OnInitListener {
	private TextToSpeech   mTextToSpeech = null;
	private static volatile KeyManager keyManager;
	Context context ;
	private GPSTracker mGooglegpsObj;
	GoogleLocationAsyncTask mGoogleLocationAsyncTask;
	public long lastUpTime = 0;
	public int count = 0;
	public  Handler handler = new Handler();
	
	/**
	 * Reads count only when it runs, so count must already hold its final value by then. Any value
	 * other than 1 or 2 makes doWay do nothing, but the reset still happens.
	 */
	public Runnable runnable = new Runnable(){

		public void run() {
			// The tracker is created on the first run and reused. A new lookup task is built on
			// every run because an AsyncTask can be executed only once.
			if(mGooglegpsObj==null)
			{
				mGooglegpsObj = new GPSTracker(context);
			}
			if (!mGooglegpsObj.canGetLocation()) {
				Log.e("HelpMeeFreeWellcomeActivity","無開啟!!");
			}
			else{
			mGoogleLocationAsyncTask = new GoogleLocationAsyncTask(context, mGooglegpsObj); 
			mGoogleLocationAsyncTask.execute(new URL[0]);
			}
			doWay(count);
			System.out.println("--->count-->"+count);
			count = 0;
			lastUpTime = 0;
		}


	};	
	private KeyManager(Context context ){
		this.context = context;
		mTextToSpeech =  new TextToSpeech(this.context, this); 
	}

	/**
	 * The instance keeps the context from the first call. A later call with another context gets
	 * the same object, still bound to the first context.
	 */
	public static synchronized KeyManager getInstance(Context context) {
		if (keyManager == null) {
			keyManager = new KeyManager(context);
		}
		return keyManager;
	}
	/**
	 * Opens the preference file named by Util.strPreferencesShowappTag on every call, so values
	 * saved elsewhere take effect on the next dispatch.
	 */
	private void doWay(int intcount)
	{
		SharedPreferences mSharedPreferences = context.getSharedPreferences(Util.strPreferencesShowappTag,Context.MODE_PRIVATE);
			switch(intcount) {
			case 1:
				// installationapp needs a launcher entry, while initiateUberUri checks again by
				// package info. Its store fallback therefore runs only if the two checks disagree.
				if(installationapp("com.ubercab"))
				{
				//Uber 註冊的 Key
				final String YOUR_CLIENT_ID = "YOUR_UBER_CLIENT_ID";
				final String strENDaddress = mSharedPreferences.getString(Util.strENDAdress, "");
				final String strSTARTnickname = "上車地點";
				final String strENDnickname = "目的地";
				final String strENDLat = mSharedPreferences.getString(Util.strENDLat, "");
				final String strENDLon = mSharedPreferences.getString(Util.strENDLon, "");
				
				// Drop-off coordinates and address come from preferences and are empty strings
				// when unset. Only the two address fields are URI-encoded; nicknames and
				// coordinates go in as they are.
				String strURI = "uber://"  
						+ "?client_id=" + YOUR_CLIENT_ID  
				         + "&action=setPickup" 
						 + "&pickup[latitude]=" + Util.Lat   
						 + "&pickup[longitude]=" + Util.Lon  
						 + "&pickup[nickname]=" + strSTARTnickname 
						 + "&pickup[formatted_address]=" + Uri.encode(Util.strGpsAdress) 
						 + "&dropoff[latitude]=" + strENDLat
				         + "&dropoff[longitude]=" + strENDLon 
				         + "&dropoff[nickname]=" + strENDnickname
				         + "&dropoff[formatted_address]=" + Uri.encode(strENDaddress)
						 +"&product_id=a1111c8c-c720-46c3-8534-2fcdd730040d";  
				initiateUberUri(context, strURI);
				Toast.makeText(context, "按1下！", Toast.LENGTH_LONG).show();
								
				}
				else
					downloadUber(context,"請先下載Uber","market://details?id=com.ubercab");
				break;
			case 2:
				// An empty string covers both a key that was never written and one saved empty.
				String  strPackage = mSharedPreferences.getString(Util.strsuperShowappTag, "");
				if(strPackage.equals(""))
				{
					Toast.makeText(context, "尚未設定快捷App！", Toast.LENGTH_LONG).show();
				}
				else 
				{

					Intent intent =this.context.getPackageManager().getLaunchIntentForPackage(strPackage);
					// Null once the app is gone or has no launcher activity.
					if (intent != null) {
						context.startActivity(intent);
					}
					Toast.makeText(context, "按2下！", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
	public void initiateUberUri(Context myContext, String myUberUri)
	{
	    if (isUberInstalled(myContext)){
            Uri uberUri = Uri.parse(myUberUri);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, uberUri);
            // A start from a context that is not an activity needs this flag, and the caller may
            // pass any context.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myContext.startActivity(myIntent);
        }else{
            goToMarket(myContext);
        }
	}

	public boolean isUberInstalled(Context myContext) {
        PackageManager myPackageManager = myContext.getPackageManager();
        boolean appInstalled;
        try {
        	myPackageManager.getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled  ;
	}

    public void goToMarket(Context myContext){
        Uri marketUri = Uri.parse("market://details?id=com.ubercab");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }
	@Override
	public void onInit(int status) {
		// Called back after the constructor returns. A pitch and rate of 1 are the normal values,
		// and a missing or unsupported Chinese voice is only logged.
		if (status == TextToSpeech.SUCCESS) {
				 int result = mTextToSpeech.setLanguage(Locale.CHINA);
	         mTextToSpeech.setPitch(1);
	         mTextToSpeech.setSpeechRate(1);
	              if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
	                   Log.e("TTS", "Language is not supported");
	              } 
		} else {
			 Log.e("TTS", "Initilization Failed");
		}
		
	}
	private void speakOut(String  strTTSInput) {
		mTextToSpeech.speak(strTTSInput, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	 /**
	  * Returns true only when the package has a launcher intent, so an installed app without a
	  * launcher activity counts as absent.
	  */
	 public boolean installationapp(String appPackage)
	 {
		//檢查packange name是否存在!
		Intent mintent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
	       if(mintent == null){//沒安裝
	           return false;
	       }

	       return true;
		 }
	
	/**
	 * The positive button opens strAppUrl through the singleton's stored context, not mContext.
	 * Either button then dismisses the dialog.
	 */
	public void downloadUber(Context mContext,String strMessage,final String  strAppUrl )
	{

		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
		mBuilder.setMessage(strMessage);
 		mBuilder.setPositiveButton(mContext.getResources().getString(R.string.str_FirstDialog_ToDownload), new DialogInterface.OnClickListener()
		   	{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//利用 google 商店裡 Uber 的 package 直接連到該 
				//APP 下載頁面!
				Uri uri = Uri.parse(strAppUrl); 
				Intent mIntent = new Intent(Intent.ACTION_VIEW,uri); 	
				context.startActivity(mIntent);
				dialog.dismiss();
			}
		});
		mBuilder.setNegativeButton(mContext.getResources().getString(R.string.str_Dialog_Canel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
			}
	   });
	   mBuilder.create().show();
	}
}
