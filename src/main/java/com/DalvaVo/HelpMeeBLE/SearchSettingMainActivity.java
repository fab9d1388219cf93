/*
 * Scans for BLE devices while the screen is in the foreground and lists each device once, in the
 * order found. Scan results move to the UI thread before they touch listDevices and the adapter.
 * Names come from mapSetting, which readSetting fills from setting.csv and reloads whenever the
 * update broadcast arrives; showNames reapplies it to every row. A tap, or the "Yes" flag on first
 * sighting, starts the control screen with that row's name and MAC. A long press opens
 * ChangeTitleActivity with the row's values.
 */
package com.DalvaVo.HelpMeeBLE;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the tags found while this screen is shown, each under the name saved for its MAC in
 * setting.csv, else the name it advertises. A tag saved with the flag "Yes" is opened by itself.
 */
public class SearchSettingMainActivity extends Activity {
	private final static String TAG = SearchSettingMainActivity.class.getSimpleName();

	private final String LIST_NAME = "NAME";
	private final String LIST_MAC = "MAC";
	private final String LIST_ADVERTISED_NAME = "ADVERTISED_NAME";

	private BluetoothAdapter mBluetoothAdapter;
	private final ArrayList<HashMap<String, String>> listDevices = new ArrayList<HashMap<String, String>>();
	/** Upper-case MAC -> {name, flag}, as read from setting.csv. */
	private final HashMap<String, String[]> mapSetting = new HashMap<String, String[]>();
	private SimpleAdapter listAdapter;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results may arrive off the UI thread, so the list and adapter are changed only
			// after posting here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device.getAddress(), device.getName());
				}
			});
		}
	};

	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloading before showNames lets a saved rename take effect on rows already shown.
			readSetting();
			showNames();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_setting_main);
		// BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from API 31 (S) on, so they are requested
		// only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Settings are loaded before any scan result arrives, so the first rows already get their
		// saved names and flags.
		readSetting();

		listAdapter = new SimpleAdapter(this, listDevices, android.R.layout.simple_list_item_2,
				new String[]{LIST_NAME, LIST_MAC}, new int[]{android.R.id.text1, android.R.id.text2});
		ListView lv_device_list = (ListView) findViewById(R.id.lv_device_list);
		lv_device_list.setAdapter(listAdapter);
		lv_device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openDevice(listDevices.get(position));
			}
		});
		lv_device_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> row = listDevices.get(position);
				// The map is keyed by upper-case MAC, so the row's MAC is upper-cased to match. A
				// device without a saved line sends "" as the zone.
				String[] setting = mapSetting.get(row.get(LIST_MAC).toUpperCase());
				Intent intent = new Intent(SearchSettingMainActivity.this, ChangeTitleActivity.class);
				intent.putExtra("chage_mode", ChangeTitleActivity.CHANGE_MODE_FROM_LIST);
				intent.putExtra("longSelectItemMac", row.get(LIST_MAC));
				intent.putExtra("longSelectItemName", row.get(LIST_NAME));
				intent.putExtra("longSelectItemZone", setting == null ? "" : setting[1]);
				startActivity(intent);
				return true;
			}
		});
		// The receiver stays registered for the whole lifetime, so a rename made while this screen
		// is paused still updates it; onDestroy unregisters it.
		registerReceiver(mUpdateReceiver, new IntentFilter("com.mycomp.modify.update_all_list"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the permission was not granted yet, the SecurityException is only logged and the scan
		// is tried again on the next resume.
		try {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} catch (SecurityException e) {
			Log.e(TAG, "Scan not permitted yet", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here limits scanning to the time the screen is visible.
		try {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		} catch (SecurityException e) {
			Log.e(TAG, "Scan not permitted", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mUpdateReceiver);
	}

	/** Lists a tag the first time it is found, and opens it when it is saved for auto-connect. */
	private void addDevice(String mac, String name) {
		// A scan reports the same device many times. The exact-MAC check keeps one row per device
		// and makes the auto-open below happen only on the first sighting.
		for (HashMap<String, String> row : listDevices) {
			if (row.get(LIST_MAC).equals(mac)) {
				return;
			}
		}
		HashMap<String, String> row = new HashMap<String, String>();
		row.put(LIST_MAC, mac);
		row.put(LIST_ADVERTISED_NAME, name == null ? "" : name);
		listDevices.add(row);
		// showNames must run before openDevice, because it fills LIST_NAME, which openDevice
		// passes on.
		showNames();
		String[] setting = mapSetting.get(mac.toUpperCase());
		// The flag is compared ignoring case, so "yes" also opens the device by itself.
		if (setting != null && setting[1].equalsIgnoreCase("Yes")) {
			openDevice(row);
		}
	}

	private void showNames() {
		for (HashMap<String, String> row : listDevices) {
			String[] setting = mapSetting.get(row.get(LIST_MAC).toUpperCase());
			// The saved name wins; otherwise the advertised name is used, or "" when the device
			// sent none.
			row.put(LIST_NAME, setting != null ? setting[0] : row.get(LIST_ADVERTISED_NAME));
		}
		listAdapter.notifyDataSetChanged();
	}

	private void openDevice(HashMap<String, String> row) {
		Intent intent = new Intent(this, DeviceMainControlActivity.class);
		intent.putExtra(DeviceMainControlActivity.EXTRAS_DEVICE_NAME, row.get(LIST_NAME));
		intent.putExtra(DeviceMainControlActivity.EXTRAS_DEVICE_ADDRESS, row.get(LIST_MAC));
		startActivity(intent);
	}

	/** Reads the "MAC,name,flag" lines that ChangeTitleActivity writes. */
	private void readSetting() {
		// The map is cleared first so that lines removed from the file stop applying; a missing
		// file leaves the map empty.
		mapSetting.clear();
		File file = new File(SplashPage.strFileLocation_setting, SplashPage.strSettingFileName);
		if (!file.exists()) {
			return;
		}
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				String[] fields = line.split(",");
				if (fields.length >= 2) {
					// For example, "aa:bb:cc:dd:ee:01,Keys,Yes" is stored under AA:BB:CC:DD:EE:01
					// as {"Keys","Yes"}. A line with only two fields gets the flag "", and a line
					// with fewer fields is skipped.
					mapSetting.put(fields[0].toUpperCase(), new String[]{fields[1], fields.length > 2 ? fields[2] : ""});
				}
			}
			br.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot read " + file, e);
		}
	}
}
