/*
 * Shows package names kept as a string set in shared preferences, one row per package, and opens
 * AllListAppsActivity from a button. LoadApplications reads the set and builds the adapter off the
 * UI thread, then attaches it while a progress dialog is shown. A receiver registered in onCreate
 * and unregistered in onDestroy redraws the list on updateApplistAction, or reloads it from
 * preferences on finishApplistAction, which the adapter sends after removing an entry.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("deprecation")
public class CommonAllListAppsActivity extends Activity {
	private SharedPreferences loadGlobalVariables = null;
	private PackageManager packageManager	= null;
	private Button btn_Common_Moreapp 		= null;
	private CommonApplistAdapter listadaptor= null;
	ArrayList<String> listRecord;
	private Intent mCommonAllListAppsIntent	= null;	
	/**
	 * Plain action strings; the adapter sends finishApplistAction through this field, so sender
	 * and filter must use these same fields.
	 */
	public static String updateApplistAction 	= "updateApplistAction";
	public static String finishApplistAction 	= "finishApplistAction";
	
	private ListView lv_CommonAllListapps 		= null;
	String[] strallList						= null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_commonapplist);
		btn_Common_Moreapp		= (Button) findViewById(R.id.btn_Common_Moreapp);
		lv_CommonAllListapps 		= (ListView) findViewById(R.id.lv_CommonAllListapps);
		
		packageManager 			= getPackageManager();
		loadGlobalVariables	 	= getSharedPreferences(Util.strPreferencesShowappTag, MODE_PRIVATE);
		
		new LoadApplications().execute();
		btn_Common_Moreapp.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mCommonAllListAppsIntent	= new Intent(CommonAllListAppsActivity.this, AllListAppsActivity.class);
				CommonAllListAppsActivity.this.startActivity(mCommonAllListAppsIntent);
			}
		});
		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(updateApplistAction);
		intentFilter.addAction(finishApplistAction);
		CommonAllListAppsActivity.this.registerReceiver(upApplistEventReceiver, intentFilter);
	}
	
	private class LoadApplications extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = null;
		@Override
		protected Void doInBackground(Void... params) {
			loadGlobalVariables	 	= getSharedPreferences(Util.strPreferencesShowappTag, MODE_PRIVATE);
			// The stored set has no fixed order, so rows can appear in any order; a missing key
			// gives an empty list.
			listRecord				= new ArrayList<String>(loadGlobalVariables.getStringSet(Util.strShowappTag, new HashSet<String>()));
			listadaptor				= new CommonApplistAdapter(CommonAllListAppsActivity.this, R.layout.item_applist_row, listRecord);
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so the adapter built in the background is attached here and
			// the dialog shown in onPreExecute is closed.
			lv_CommonAllListapps.setAdapter(listadaptor);
			progress.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(CommonAllListAppsActivity.this, null, "");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
	
	private final BroadcastReceiver upApplistEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (updateApplistAction.equals(action)) {
				// Only redraws with the data the adapter already holds; it does not reread
				// preferences.
				listadaptor.notifyDataSetChanged();
			}
			else if (finishApplistAction.equals(action)) {
				// Builds a fresh list and adapter so the rows match the saved set after a removal.
				loadGlobalVariables	 	= getSharedPreferences(Util.strPreferencesShowappTag, MODE_PRIVATE);
				listRecord				= new ArrayList<String>(loadGlobalVariables.getStringSet(Util.strShowappTag, new HashSet<String>()));
				listadaptor				= new CommonApplistAdapter(CommonAllListAppsActivity.this, R.layout.item_applist_row, listRecord);
				lv_CommonAllListapps.setAdapter(listadaptor);

			}
		}
	};
	
	/**
	 * Keeps the entries for which the package manager returns a launch intent, in input order; an
	 * exception on one entry is printed and that entry is left out.
	 */
	private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
		ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : list) {
			try {
				if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
					applist.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return applist;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver stops when the activity is
		// destroyed.
		unregisterReceiver(upApplistEventReceiver);
	}
}
