/*
 * Builds a list of the installed apps that have a launch intent. On a tap it saves that app's
 * package as the shortcut app and adds it to the common-apps string set, both in one
 * SharedPreferences commit. It then sends the two finish actions, limited to this package, and
 * closes itself. The adapter and the click handler share applist, so a list position is also an
 * index into it.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists the installed apps that can be launched. The one chosen becomes the shortcut app and joins
 * the common apps set.
 */
public class AllListAppsActivity extends ListActivity {
	private PackageManager packageManager = null;
	private final ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		packageManager = getPackageManager();
		for (ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
			// An app without a launch intent could not be started later, so it is left out.
			if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
				applist.add(info);
			}
		}
		setListAdapter(new ArrayAdapter<ApplicationInfo>(this, R.layout.item_applist_row, applist) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one and inflates a new row only
				// otherwise.
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.item_applist_row, parent, false);
				ApplicationInfo info = getItem(position);
				((TextView) view.findViewById(R.id.app_name)).setText(info.loadLabel(packageManager));
				((TextView) view.findViewById(R.id.app_paackage)).setText(info.packageName);
				((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(info.loadIcon(packageManager));
				return view;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String strPackage = applist.get(position).packageName;
		SharedPreferences mSharedPreferences = getSharedPreferences(Util.strPreferencesShowappTag, MODE_PRIVATE);
		// The set returned by getStringSet must not be modified, so it is copied first. Adding a
		// package that is already present leaves the set unchanged.
		Set<String> showapps = new HashSet<String>(mSharedPreferences.getStringSet(Util.strShowappTag, new HashSet<String>()));
		showapps.add(strPackage);
		// commit writes synchronously, so both values are stored before the finish broadcasts
		// below go out.
		mSharedPreferences.edit().putString(Util.strsuperShowappTag, strPackage)
				.putStringSet(Util.strShowappTag, showapps).commit();
		sendBroadcast(new Intent(Util.strsuper_FinishApplist_Action).setPackage(getPackageName()));
		sendBroadcast(new Intent(CommonAllListAppsActivity.finishApplistAction).setPackage(getPackageName()));
		finish();
	}
}
