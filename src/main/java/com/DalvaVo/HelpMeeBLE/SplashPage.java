/*
 * Shows a welcome screen, then moves on to SearchSettingMainActivity after a short delay. onCreate
 * calls onCreateInit, which needs mounted external storage. With it, onCreateInit makes sure the
 * setting directory exists, paints the welcome bitmap as the layout background, records whether
 * the device has Bluetooth LE and starts the delay thread. Without it, a toast is shown and the
 * activity closes. downloadHelpMeeCore offers the store page of the com.DalvaVo.helpmee package
 * and finishes the activity on either answer.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SplashPage extends Activity{

		public static final String strFileLocation_setting = "/mnt/sdcard/QService";
		public static final String strSettingFileName = "setting.csv";
		boolean boolExpire = false;
	    public static String strGpsAdminArea=null;
		private LinearLayout layout_HelpMeeBleWelcome;
		private Drawable drawableTemp = null;
		private boolean booleanSupportedBLE = false;
	    
	    @Override
	    protected void onStop() {
	        super.onStop();
	    }
		@Override
		protected void onResume() {
			super.onResume();				
		}
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			onCreateInit();
			boolExpire = false;
	    
	    } 

	public void onCreateInit() {
		setContentView(R.layout.activity_splashpage);

		if (Environment.getExternalStorageState().equals(
	                Environment.MEDIA_MOUNTED))
	    {
            File mediaDir_setting = new File(strFileLocation_setting);
            if (!mediaDir_setting.exists() )
	        {
	        	// mkdir creates only the last directory level and its result is not checked, so
	        	// the directory stays absent if its parent is missing.
	        	mediaDir_setting.mkdir();
	        }
			layout_HelpMeeBleWelcome=(LinearLayout) findViewById(R.id.layout_HelpMeeBleWelcome);
			if(layout_HelpMeeBleWelcome != null)
			{
				drawableTemp = new BitmapDrawable(getResources(), readBitMap(this, R.drawable.helpmeeble_welcome));
				layout_HelpMeeBleWelcome.setBackgroundDrawable(drawableTemp);
			}
        	booleanSupportedBLE = getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE);

	        Start();			        
		}
		else
        {
            Toast.makeText(this, "SD Card is not available",Toast.LENGTH_LONG).show();
        	SplashPage.this.finish();
		}

	}
	/**
	 * Decodes at 2 bytes per pixel with RGB_565 and without density scaling. A 1080 by 1920 image
	 * then takes about 4 MB instead of about 8 MB at ARGB_8888. Returns null when opening or
	 * closing the stream fails, and decodeStream itself returns null for data it cannot decode.
	 */
	public static Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inScaled = false;
		opt.inPurgeable =true;
		opt.inInputShareable=true;
		try (InputStream is = context.getResources().openRawResource(resId)) {
			return BitmapFactory.decodeStream(is, null, opt);
		} catch (IOException e) {
			return null;
		}
	}

	public void Start() {
		// The delay runs off the main thread so the welcome screen stays drawn. An interrupted
		// sleep is only printed, and the switch still happens, just earlier.
		new Thread() {
			public void run() {
				try {
					 
					Thread.sleep(1500);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				
				Intent intent = new Intent(SplashPage.this,SearchSettingMainActivity.class);
				startActivity(intent);
				SplashPage.this.finish();
			}
		}.start();
	}

	public  void downloadHelpMeeCore(Context mContext,String strMessage)
	{
	    AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
		mBuilder.setMessage(strMessage);
	    mBuilder.setPositiveButton(mContext.getResources().getString(R.string.str_FirstDialog_ToDownload), new DialogInterface.OnClickListener(){
	      public void onClick(DialogInterface dialog, int which) {
			Uri uri = Uri.parse("market://details?id=com.DalvaVo.helpmee");
	    //利用 google 商店裡 Helpmee 的 package 直接連到該 
	    //APP 下載頁面!
			Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(mIntent);
	        dialog.dismiss();
	        SplashPage.this.finish();
	    }
	    });
	    mBuilder.setNegativeButton(mContext.getResources().getString(R.string.str_Dialog_Canel), new DialogInterface.OnClickListener(){

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        dialog.dismiss();	
	        SplashPage.this.finish();
	    }
	    });
	    mBuilder.create().show();
	}

}
