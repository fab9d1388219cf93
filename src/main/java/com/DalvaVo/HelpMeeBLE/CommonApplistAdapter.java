/*
 * Adapts a list of package names to rows showing each app's label, package name and icon as looked
 * up from the package manager. Tapping a row opens a two-item dialog: the first item removes the
 * package, saves the remaining set under the same preferences key CommonAllListAppsActivity reads,
 * and broadcasts finishApplistAction so that activity rebuilds its list; the second launches the
 * app.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("deprecation")
public class CommonApplistAdapter  extends BaseAdapter {
	private Context mApplistContext;
	private List<ApplicationInfo> appsList = null;
	private PackageManager packageManager;
	ArrayList<String> Showlist= new ArrayList<String>();
	ApplicationInfo  applicationInfo;
	
	public CommonApplistAdapter(Context context, int textViewResourceId,ArrayList<String> showlist) {
		this.mApplistContext	= context;
		// The list is kept by reference, so removals here also change the caller's list.
		this.Showlist			= showlist;
		this.packageManager 	= mApplistContext.getPackageManager();
	}

	@Override
	public int getCount() {
		return Showlist.size();
	}

	@Override
	public Object getItem(int position) {
		return Showlist.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater mInflater = (LayoutInflater) mApplistContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view 					 = mInflater.inflate(R.layout.item_applist_row, null);
		}
		TextView appName 		= (TextView) view.findViewById(R.id.app_name);
		TextView packageName 	= (TextView) view.findViewById(R.id.app_paackage);
		ImageView iconview 		= (ImageView) view.findViewById(R.id.app_icon);
		LinearLayout layout_showapp	= (LinearLayout) view.findViewById(R.id.layout_showapp);

		String title="";
		// A recycled row is cleared first, so a package that is gone shows only its own name.
		appName.setText(title);
		packageName.setText(Showlist.get(position));
		iconview.setImageDrawable(null);
		try {
			// On NameNotFoundException the row keeps the empty name and missing icon set above,
			// showing only the package name.
			applicationInfo = packageManager.getApplicationInfo(Showlist.get(position), 0);
			title = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "???");
			appName.setText(title);
			
			Drawable icon	= mApplistContext.getPackageManager().getApplicationIcon(Showlist.get(position));  
			iconview.setImageDrawable(icon);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		layout_showapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured when the row is bound and is used again after the
				// dialog choice to index Showlist.
				RemoveAPPDialog(mApplistContext, position);
			}
		});
		
		return view;
	}
	
	
	
	
	private void RemoveAPPDialog(final Context mContext, final int select) {
		// The item order of this array resource decides what positions 0 and 1 mean below.
		String[] strRemoveAppDialog_Array = mContext.getResources().getStringArray(R.array.str_RemoveAppDialog_Array);
		new AlertDialog.Builder(mContext).setItems(strRemoveAppDialog_Array,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						if (position == 0) {
							// Remove the app from the stored list and tell the activity to reload
							Showlist.remove(select);
							SharedPreferences saveGlobalVariables = mContext.getSharedPreferences(Util.strPreferencesShowappTag, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = saveGlobalVariables.edit();
							// The whole remaining list is saved as a new set, replacing the stored
							// one; commit writes it synchronously before the broadcast goes out.
							editor.putStringSet(Util.strShowappTag, new HashSet<String>(Showlist));
							editor.commit();
							
							Intent intentRefresh = new Intent(CommonAllListAppsActivity.finishApplistAction);
							mApplistContext.sendBroadcast(intentRefresh);
						}else if (position == 1) {
							try {
								// Packages without a launch intent are ignored, and any exception
								// from starting the activity is swallowed with no message.
								Intent intent = CommonApplistAdapter.this.packageManager.getLaunchIntentForPackage(Showlist.get(select));
								if (intent != null) {
									mContext.startActivity(intent);
								}
							} catch (ActivityNotFoundException anfe) {
							} catch (Exception e) {
							}
						}
					}
				}).show();
	}
	
}
