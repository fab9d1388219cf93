/*
 * Drives DeviceMainControlActivity against a real BluetoothLeService and Robolectric's shadow GATT
 * for one fixed MAC. Setup binds the service, opens the screen and makes the key, battery and
 * alert characteristics discoverable. connect() then brings the link up with known RSSI and
 * battery values, and pressKey() feeds key notifications. The tests cover connecting and
 * reconnecting, the signal and battery icon bands, key presses, alert writes, dialogs, menus and
 * leaving the screen.
 */
package com.DalvaVo.HelpMeeBLE;

import static com.DalvaVo.HelpMeeBLE.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.StringBuilderPrinter;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics gives decoded bitmaps real pixels, which assertIcon compares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceControlTest {
	static final String MAC = "AA:BB:CC:DD:EE:01";

	ActivityController<DeviceMainControlActivity> controller;
	DeviceMainControlActivity activity;
	BluetoothLeService service;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic key, battery, alert;

	@Before
	public void openControlScreen() throws Exception {
		// KeyManager keeps a static instance; clearing it by reflection keeps key state from one
		// test out of the next.
		Field keyManager = KeyManager.class.getDeclaredField("keyManager");
		keyManager.setAccessible(true);
		keyManager.set(null, null);
		service = Robolectric.setupService(BluetoothLeService.class);
		// Binding to the service's component now returns this service's binder, so the activity
		// drives the same instance that the test inspects.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), BluetoothLeService.class), service.onBind(null));
		Intent intent = new Intent(app(), DeviceMainControlActivity.class)
				.putExtra(DeviceMainControlActivity.EXTRAS_DEVICE_NAME, "Tag")
				.putExtra(DeviceMainControlActivity.EXTRAS_DEVICE_ADDRESS, MAC);
		controller = Robolectric.buildActivity(DeviceMainControlActivity.class, intent).setup();
		activity = controller.get();
		// Idling lets the bind and the first connect run, after which the device holds the GATT
		// client that the service opened.
		idle();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		// The services are added before connect(), so the discovery it triggers finds them.
		key = characteristic(BluetoothLeService.UUID_KEY_SERVICE, BluetoothLeService.UUID_KEY_DATA,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		// Without the configuration descriptor, the service would skip the write that enables key
		// notifications.
		key.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CHARACTERISTIC_CONFIG, 0));
		battery = characteristic(BluetoothLeService.UUID_BATTERY_SERVICE, BluetoothLeService.UUID_BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ);
		alert = characteristic(BluetoothLeService.UUID_IAS_SERVICE, BluetoothLeService.UUID_ALERT_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		lastStarted();
	}

	BluetoothGattCharacteristic characteristic(UUID serviceUuid, UUID uuid, int properties) {
		BluetoothGattService gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
		gattService.addCharacteristic(characteristic);
		shadowOf(gatt).addDiscoverableService(gattService);
		return characteristic;
	}

	void connect() {
		// -61 dBm and a battery byte of 0x55 (85) give the signal_icon4 and power_icon4 icons
		// checked in the first test.
		shadowOf(gatt).setRssi(-61);
		battery.setValue(new byte[]{0x55});
		shadowOf(gatt).allowCharacteristicNotification(key);
		shadowOf(gatt).notifyConnection(MAC);
		idle();
	}

	void pressKey(int value) {
		// The value is also stored on the characteristic, because the service's two-argument
		// callback reads it from there with getValue.
		key.setValue(new byte[]{(byte) value});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[]{(byte) value});
		idle();
	}

	void assertIcon(int drawable, int viewId) {
		BitmapDrawable shown = (BitmapDrawable) activity.findViewById(viewId).getBackground();
		// Comparing the top-left pixel of the shown background with the decoded drawable tells
		// which icon is set.
		assertEquals(DeviceMainControlActivity.readBitMap(activity, drawable).getPixel(0, 0), shown.getBitmap().getPixel(0, 0));
	}

	@Test
	public void connectsThenShowsSignalBatteryAndListensToKeys() {
		assertEquals("編號:" + MAC, ((TextView) activity.findViewById(R.id.tv_device_mac)).getText().toString());
		connect();
		assertEquals(View.GONE, activity.findViewById(R.id.myprogressBar).getVisibility());
		assertIcon(R.drawable.signal_icon4, R.id.textView_rssi_photo);
		assertIcon(R.drawable.power_icon4, R.id.textView_power_photo);
		// The last bytes written are the enable value, so the notification descriptor was written
		// after discovery.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		shadowOf(gatt).notifyDisconnection(MAC);
		idle();
		// A drop is followed by an automatic reconnect, and the progress bar is hidden again once
		// the link is back.
		assertTrue("reconnected by itself", shadowOf(gatt).isConnected());
		assertEquals(View.GONE, activity.findViewById(R.id.myprogressBar).getVisibility());
		// After a pause and resume, a single press must still bring up the ride-app prompt only
		// once.
		controller.pause().resume();
		pressKey(1);
		idleFor(800);
		assertEquals("one press, once", "請先下載Uber", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void dropTriesToReconnectEveryThreeSecondsThenGivesUp() {
		connect();
		shadowOf(gatt).notifyDisconnection(MAC);
		idle();
		idleFor(3000);
		final int[] tries = {0};
		shadowOf(gatt).notifyDisconnection(MAC);
		// The replacement callback counts reconnect attempts and no longer reports connections.
		// The activity therefore keeps seeing the link as down and goes on retrying.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				tries[0]++;
			}
		});
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myprogressBar).getVisibility());
		// One attempt comes at once and a second after 3 s. By 63 s the count has stopped at 11,
		// and the progress bar is hidden.
		assertEquals(1, tries[0]);
		idleFor(3000);
		assertEquals(2, tries[0]);
		idleFor(60000);
		assertEquals(11, tries[0]);
		assertEquals(View.GONE, activity.findViewById(R.id.myprogressBar).getVisibility());
	}

	@Test
	public void signalAndBatteryBands() {
		connect();
		// Each RSSI in dBm is paired with its expected icon. One second is allowed after each
		// change for the next RSSI read to update the icon.
		int[][] signal = {{-30, R.drawable.signal_icon4}, {-70, R.drawable.signal_icon3}, {-85, R.drawable.signal_icon2},
				{-95, R.drawable.signal_icon1}, {-110, R.drawable.signal_icon0}};
		for (int[] band : signal) {
			shadowOf(gatt).setRssi(band[0]);
			idleFor(1000);
			assertIcon(band[1], R.id.textView_rssi_photo);
		}
		// Battery percentages paired with their icons; 85 from connect() gave power_icon4, and
		// both 15 and 5 fall to power_icon0.
		int[][] power = {{100, R.drawable.power_icon5}, {65, R.drawable.power_icon3}, {45, R.drawable.power_icon2},
				{25, R.drawable.power_icon1}, {15, R.drawable.power_icon0}, {5, R.drawable.power_icon0}};
		for (int[] band : power) {
			battery.setValue(new byte[]{(byte) band[0]});
			// Reading through the service sends the new level to the screen at once.
			service.readPowerData(MAC);
			idle();
			assertIcon(band[1], R.id.textView_power_photo);
		}
	}

	@Test
	public void findButtonsRingThenSilenceTheTag() {
		connect();
		activity.findViewById(R.id.btn_device_find).performClick();
		// The find button writes alert level 2, and the surrounding layout writes 0.
		assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());
		activity.findViewById(R.id.layout_device_find).performClick();
		assertArrayEquals(new byte[]{0}, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void keyPressesOpenSosAppOrCountTowardsShortcut() {
		connect();
		pressKey(2);
		// Without the companion app, a value-2 press opens its store page. Once the app is
		// installed, the same press launches it with the HelpmeebleTriger extra set to true.
		assertEquals("market://details?id=com.DalvaVo.helpmee", lastStarted().getDataString());
		installApp("com.DalvaVo.helpmee");
		pressKey(2);
		Intent sos = lastStarted();
		assertEquals("com.DalvaVo.helpmee", sos.getComponent().getPackageName());
		assertTrue(sos.getBooleanExtra("HelpmeebleTriger", false));

		pressKey(1);
		pressKey(1);
		// Two value-1 presses start nothing at once. The outcome is decided after the 800 ms wait:
		// here a toast, since no shortcut app is saved.
		assertNull(lastStarted());
		idleFor(800);
		assertEquals("尚未設定快捷App！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitAndBackConfirmThenDisconnect() {
		// Before the link is up, back asks for confirmation in a dialog titled popup_title.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.popup_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.reset();
		connect();
		activity.findViewById(R.id.btn_device_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button, the disconnect and finish complete within 3 s.
		idleFor(3000);
		assertFalse(shadowOf(gatt).isConnected());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Builds one Address with a single line and coordinates for TestGeocoder to return.
	 */
	static List<Address> address(String line, double latitude, double longitude) {
		Address address = new Address(Locale.TAIWAN);
		address.setAddressLine(0, line);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return Collections.singletonList(address);
	}

	/**
	 * Enables the GPS provider with a last known location, which GPSTracker.canGetLocation reads
	 * first.
	 */
	GPSTracker phoneAt(double latitude, double longitude) {
		LocationManager locationManager = app().getSystemService(LocationManager.class);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		return new GPSTracker(app());
	}

	SharedPreferences prefs() {
		return app().getSharedPreferences(Util.strPreferencesShowappTag, Context.MODE_PRIVATE);
	}

	@Test
	public void singlePressRequestsUberRideFromHere() {
		connect();
		pressKey(1);
		idleFor(800);
		assertEquals("請先下載Uber", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		installApp("com.ubercab");
		phoneAt(25.0329636, 121.5654268);
		TestGeocoder.fromLocation = address("台北市信義區市府路1號", 25.0329636, 121.5654268);
		// The destination is saved as address text plus latitude and longitude strings, which
		// reappear in the dropoff fields of the link.
		prefs().edit().putString(Util.strENDAdress, "台北車站").putString(Util.strENDLat, "25.0478")
				.putString(Util.strENDLon, "121.517").commit();
		pressKey(1);
		idleFor(800);
		String ride = lastStarted().getDataString();
		assertTrue(ride, ride.startsWith("uber://?client_id="));
		// The pickup coordinates are cut to nine characters: 25.0329636 becomes 25.032963 and
		// 121.5654268 becomes 121.56542. Rounding would have given 25.032964.
		assertTrue(ride, ride.contains("&action=setPickup&pickup[latitude]=25.032963&pickup[longitude]=121.56542&"));
		assertTrue(ride, ride.contains("&pickup[formatted_address]=" + Uri.encode("台北市信義區市府路1號") + "&dropoff[latitude]=25.0478&dropoff[longitude]=121.517&"));
		assertTrue(ride, ride.contains("&dropoff[formatted_address]=" + Uri.encode("台北車站") + "&"));
	}

	@Test
	public void grabGpsCutsBothCoordinatesOnlyWhenBothAreLong() {
		TestGeocoder.fromLocation = address("台北", 0, 0);
		assertEquals("25.032963,121.56542", GoogleLocationAsyncTask.GrabGPS(app(), phoneAt(25.0329636, 121.5654268)));
		// When one coordinate is short, neither is cut: 25.03 stays as it is, and so does
		// 121.5654268.
		assertEquals("25.03,121.5654268", GoogleLocationAsyncTask.GrabGPS(app(), phoneAt(25.03, 121.5654268)));
		// GrabGPS also stores the reverse-geocoded line in Util.strGpsAdress.
		assertEquals("台北", Util.strGpsAdress);
	}

	@Test
	public void setUberDestinationSavesGeocodedAddress() {
		activity.findViewById(R.id.layout_setUber).performClick();
		assertEquals("請先下載Uber", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		installApp("com.ubercab");
		prefs().edit().putString(Util.strENDAdress, "台北車站").commit();
		TestGeocoder.fromLocationName = address("台北101", 25.0339, 121.5645);
		// The first pass types a place and expects the earlier saved address in the field. The
		// second pass submits an empty field, which must leave the geocoded values from the first
		// pass unchanged.
		for (String typed : new String[]{"台北101", ""}) {
			activity.findViewById(R.id.layout_setUber).performClick();
			EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			assertEquals(typed.isEmpty() ? "台北101" : "台北車站", field.getText().toString());
			field.setText(typed);
			ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("台北101", prefs().getString(Util.strENDAdress, ""));
			assertEquals("25.0339", prefs().getString(Util.strENDLat, ""));
			assertEquals("121.5645", prefs().getString(Util.strENDLon, ""));
		}
	}

	@Test
	public void chosenShortcutAppShowsOnButtonAndOpensOnDoublePress() {
		installApp("com.example.notes");
		// The shortcut button opens the app list; picking an app finishes the list and saves the
		// package in the common set.
		activity.findViewById(R.id.layout_main_commie).performClick();
		Intent pick = lastStarted();
		assertEquals(AllListAppsActivity.class.getName(), pick.getComponent().getClassName());
		AllListAppsActivity apps = pickApp(pick, "com.example.notes");
		assertTrue(apps.isFinishing());
		assertEquals("", ((TextView) activity.findViewById(R.id.btn_main_commie)).getText().toString());
		assertEquals(Collections.singleton("com.example.notes"), prefs().getStringSet(Util.strShowappTag, null));

		connect();
		pressKey(1);
		pressKey(1);
		idleFor(800);
		assertEquals("com.example.notes", lastStarted().getComponent().getPackageName());
		// If the shortcut package is not installed, a double press starts nothing.
		prefs().edit().putString(Util.strsuperShowappTag, "com.example.gone").commit();
		pressKey(1);
		pressKey(1);
		idleFor(800);
		assertNull(lastStarted());
	}

	@Test
	public void companionAppScreensOrDownload() {
		// Without the companion app, its buttons show a download prompt. With it installed, the
		// mode and setting buttons start its activities.
		activity.findViewById(R.id.btn_device_mode).performClick();
		assertEquals("請先下載HelpMee", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		installApp("com.DalvaVo.helpmee");
		activity.findViewById(R.id.layout_device_mode).performClick();
		assertEquals("com.DalvaVo.TabSos.ModeActivity", lastStarted().getComponent().getClassName());

		activity.findViewById(R.id.layout_toHelpMeeSetting).performClick();
		assertEquals("com.DalvaVo.TabSos.SosSettingActivity", lastStarted().getComponent().getClassName());
		// In the setting dialog, item 0 opens the companion's main screen. Item 1 asks for
		// confirmation, then opens the store page of another package.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("com.DalvaVo.helpmee.HelpMeeMainActivity", lastStarted().getComponent().getClassName());
		activity.findViewById(R.id.layout_toHelpMeeSetting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.DalvaVo.HelpMeeOldpeople", lastStarted().getDataString());
	}

	@Test
	public void moreMenuRowsStartTheirIntents() {
		activity.findViewById(R.id.layout_device_more).performClick();
		ListView rows = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.lv_ContactsList_Dialog);
		// The more menu has four rows, each with an icon, and tapping each row starts one intent.
		assertEquals(4, rows.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			assertNotNull(((ImageView) row.findViewById(R.id.img_Add_ContactslistDialogIcon)).getDrawable());
			rows.performItemClick(row, i, 0);
		}
		// Robolectric hands back the newest start first.
		Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("http://www.about.example/", shadowOf(app()).getNextStartedActivity().getDataString());
		assertEquals("http://fanpage.example/", shadowOf(app()).getNextStartedActivity().getDataString());
		Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		// The mail body carries the phone model.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));
	}

	@Test
	public void standbyAndBackWhenReadyGoHome() {
		activity.findViewById(R.id.btn_device_standby).performClick();
		// Both standby controls send the user home. Once the link is up, back does the same
		// instead of asking.
		assertTrue(lastStarted().hasCategory(Intent.CATEGORY_HOME));
		activity.findViewById(R.id.layout_device_standby).performClick();
		assertTrue(lastStarted().hasCategory(Intent.CATEGORY_HOME));
		connect();
		activity.onBackPressed();
		assertTrue(lastStarted().hasCategory(Intent.CATEGORY_HOME));
		controller.pause().stop().destroy();
		// After destroy and one more second, no message still queued on the main looper may name
		// the activity class, so its pending callbacks were removed.
		idleFor(1000);
		StringBuilder queue = new StringBuilder();
		Looper.getMainLooper().dump(new StringBuilderPrinter(queue), "");
		assertFalse(queue.toString(), queue.toString().contains(DeviceMainControlActivity.class.getName()));
	}

	@Test
	public void explanationScreenOpens() {
		activity.findViewById(R.id.btn_device_explanation).performClick();
		Intent intent = lastStarted();
		assertEquals(ExplanationActivity.class.getName(), intent.getComponent().getClassName());
		// Building the started intent confirms that the explanation screen can be created.
		assertNotNull(Robolectric.buildActivity(ExplanationActivity.class, intent).setup().get());
	}
}
