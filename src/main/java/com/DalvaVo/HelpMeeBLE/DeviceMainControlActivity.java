/*
 * Hosts the control screen for one connected Bluetooth LE tag: it binds to BluetoothLeService,
 * asks it to connect to the address passed in the launch intent, and reacts to the service's
 * broadcasts in a single receiver. GATT state broadcasts drive mState, which setUiState turns into
 * progress and signal views; after services are discovered the screen starts a once-a-second RSSI
 * poll, turns on key and RSSI notifications and requests a power reading. Power bytes become a
 * battery icon, RSSI values become a signal icon, and key codes from the tag open the companion
 * package or its store page. An unexpected disconnect starts a timed reconnect loop unless the
 * user chose to exit, and the buttons toggle the tag's alert, go home, open other screens or apps,
 * or exit after a confirmation.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection state lives in mState plus a few flags that the broadcast receiver, the reconnect and
 * RSSI runnables and the click handlers share, all on the main thread.
 */
public class DeviceMainControlActivity extends Activity {
	private final static String TAG = DeviceMainControlActivity.class.getSimpleName();

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/**
	 * Gates the key-press toast and the key debug log in the receiver.
	 */
	private final boolean debug = true;

	private static final int SCAN_PERIOD = 3;

	private String mDeviceName = "";
	private String mDeviceAddress = "";

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	private static final int REQUEST_RSSI_SETTING = 3;

	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";

	/**
	 * STATE_OFF and STATE_READY share the value 10, so a check against either matches both; mState
	 * is never assigned STATE_OFF in this class.
	 */
	private static final int STATE_OFF = 10;
	private static final int PXP_PROFILE_CONNECTED = 20;
	private static final int PXP_PROFILE_DISCONNECTED = 21;
	private static final int STATE_READY = 10;

	/**
	 * Starting disconnected makes the first setUiState call in onCreate show the lowest signal
	 * icon until a connection broadcast arrives.
	 */
	private int mState = PXP_PROFILE_DISCONNECTED;
	private BluetoothLeService mBluetoothLeService;

	/**
	 * True from GATT_CONNECTED until the next GATT_DISCONNECTED; it gates both the RSSI read in
	 * the poll loop and the signal icon updates.
	 */
	private boolean boolCurrentState = false;
	/**
	 * Set to 1 only when the user confirms exit; that stops the disconnect handler and onResume
	 * from reconnecting, and GATT_CONNECTED resets it to 0.
	 */
	private int intDisconnectBy = 0;
	/**
	 * True while a reconnect loop is running, so a second disconnect broadcast does not start a
	 * parallel loop.
	 */
	private boolean booleanDisconnectCheck = false;
	/**
	 * Never cleared, so registerGattUpdateReceiver registers at most once per activity instance
	 * and onDestroy can unregister without checking.
	 */
	private boolean boolReceiverRegistered = false;
	/**
	 * Tracks which value the next alert write sends: false means the next tap writes 2, true means
	 * it writes 0.
	 */
	boolean boolPressAlert = false;

	private boolean boolbeenSwitch = true;
	private boolean boolbeenSingleBarSetView = false;

	private TextView textView_rssi_photo = null;
	private TextView textView_power_photo = null;
	private TextView tv_device_mac = null;
	/**
	 * Scratch holder reused for each icon built from readBitMap before it is set as a view
	 * background.
	 */
	Drawable drawableTemp = null;
private PrintWriter printwriter_LogFile = null;

	private ProgressDialog dialogObj = null;
	private ProgressBar progressBar;

	private GPSTracker mGooglegpsObj;
	private RelativeLayout layout_setUber = null, layout_main_my = null, layout_toHelpMee = null;
	private List<ApplicationInfo> lv_Common_Applist = null;
	private PackageManager packageManager = null;
	SharedPreferences mSharedPreferences;
	SharedPreferences.Editor mEditor;
	private boolean boolappcommon = false;
	private Button btn_main_commie = null;

	GoogleLocationAsyncTask mGoogleLocationAsyncTask;

	/**
	 * Shared by MoreDialog and QuestionMail, so each of them overwrites it before starting its
	 * intent.
	 */
	private Intent mIntent = null;

	/**
	 * bindService delivers the binder asynchronously, so the first connection attempt is made here
	 * rather than in onCreate, once the service instance exists.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// finish() only schedules teardown and does not return, so the connect call below
			// still runs after a failed initialize.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}

			// An empty or missing address skips connecting; onResume or the reconnect loop can
			// still try later with the same address.
			if(mDeviceAddress != null && mDeviceAddress.length() > 0){
				mBluetoothLeService.connect(mDeviceAddress);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Holds the application entry last inspected by the icon-matching loops in onCreate and in the
	 * receiver.
	 */
	private ApplicationInfo data;

	/**
	 * Obtained lazily on the first single-press key code and then kept; its handler, runnable,
	 * lastUpTime and count carry press timing across broadcasts.
	 */
	KeyManager keyManager;

	/**
	 * Dispatches every action from makeGattUpdateIntentFilter; it stays registered from the first
	 * onResume until onDestroy, so it also runs while the screen is paused.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Another screen signals here that a shortcut app was chosen, so the launchable-app
			// list is rebuilt and the button icon refreshed from the stored package name.
			if (Util.strsuper_FinishApplist_Action.equals(action)) {
				lv_Common_Applist = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
				for (int i = 0; i < lv_Common_Applist.size(); i++) {
					data = lv_Common_Applist.get(i);
					// The comparison ignores case and the loop does not stop on a match, so if
					// several packages match, the icon of the last one is the one that stays.
					if (data.packageName.equalsIgnoreCase((mSharedPreferences.getString(Util.strsuperShowappTag, "x")))) {
						btn_main_commie.setBackgroundDrawable(data.loadIcon(packageManager));
						btn_main_commie.setText("");
						boolappcommon = true;
					}
				}

			} else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				// A successful connection clears any earlier user-exit mark, so a later unexpected
				// drop triggers reconnecting again.
				intDisconnectBy = 0;
				mState = PXP_PROFILE_CONNECTED;
				boolCurrentState = true;
				// Asks the system to rebuild the options menu so it reflects the new mState.
				invalidateOptionsMenu();
				setUiState();
				System.out.println("---------------GATT_CONNECTED-------------------");

			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				mState = PXP_PROFILE_DISCONNECTED;
				invalidateOptionsMenu();
				setUiState();
				// Turns off the key and RSSI notifications that ACTION_GATT_SERVICES_DISCOVERED
				// enabled for this address.
				mBluetoothLeService.disableKeyRssiNotification(mDeviceAddress);

				System.out.println("---------------GATT_DISCONNECTED-------------------");

				Log.d(TAG, "..........intDisconnectBy.......: " + intDisconnectBy);
				// Reconnects only when no loop is already running and the drop was not
				// user-initiated; the progress bar stays visible while retrying.
				if (booleanDisconnectCheck == false && intDisconnectBy != 1) {
					booleanDisconnectCheck = true;
					progressBar.setVisibility(View.VISIBLE);
					final Handler reconnectHandler = new Handler();
					Runnable rnb = new Runnable() {
						// Each new loop gets its own counter, starting at 0.
						int intConnectRetryCount = 0;

						@Override
						public void run() {
							if (mBluetoothLeService != null) {
								// Each tick re-registers the receiver (a no-op after the first
								// registration) and asks the service to connect again while the
								// state is still disconnected.
								if (mState == PXP_PROFILE_DISCONNECTED) {
									registerGattUpdateReceiver();
									if (mBluetoothLeService != null) {
										final boolean result = mBluetoothLeService.connect(mDeviceAddress);
										Log.d(TAG, "Connect request result=" + result);
									}
									Log.d(TAG, "..........Try.......:" + (intConnectRetryCount));
								}
								// A CONNECTED or READY state that the receiver set between ticks
								// ends the loop; setUiState has already hidden the progress bar
								// for CONNECTED.
								if (mState == PXP_PROFILE_CONNECTED || mState == STATE_READY) {
									System.out.println("----isLEDeviceConnected----");
									intConnectRetryCount = 0;
									booleanDisconnectCheck = false;
									reconnectHandler.removeCallbacks(this);
									return;
								}
							}
							// Ticks are spaced 3000 ms apart, and the counter also rises when the
							// service is null; the eleventh unsuccessful tick (the immediate one
							// plus ten delayed ones, about 30 seconds) hides the progress bar and
							// stops retrying.
							intConnectRetryCount++;
							if (intConnectRetryCount > 10) {
								progressBar.setVisibility(View.GONE);
								intConnectRetryCount = 0;
								booleanDisconnectCheck = false;
								reconnectHandler.removeCallbacks(this);
							} else
								reconnectHandler.postDelayed(this, 3000);
						}
					};
					// The first attempt runs at once, on the broadcast thread, instead of waiting
					// 3000 ms.
					rnb.run();
				}
				boolCurrentState = false;
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// Service discovery finishing is what moves the screen to READY, which changes
				// onBackPressed from a confirmation dialog to going home.
				mState = STATE_READY;
				setUiState();
				System.out.println("---------------GATT_READY-------------------");
				final Handler run_rssi_Handler = new Handler();
				// Polls the remote RSSI once a second; each reading comes back as an
				// ACTION_PHONE_RSSI broadcast handled below.
				Runnable run_rssi = new Runnable() {

					@Override
					public void run() {

						if (boolCurrentState && mDeviceAddress != null && mBluetoothLeService != null) {
							mBluetoothLeService.readRemoteRssi(mDeviceAddress);
						}
						// The next tick is posted before the state check, so in the disconnected
						// case removeCallbacks cancels the tick just posted and the loop ends.
						run_rssi_Handler.postDelayed(this, 1000);
						if (mState == PXP_PROFILE_DISCONNECTED) {
							run_rssi_Handler.removeCallbacks(this);
						}
					}
				};
				run_rssi.run();
				// Lets key presses and RSSI values from the tag arrive as broadcasts.
				mBluetoothLeService.enableKeyRssiNotification(mDeviceAddress);

				// Spaces the power read 100 ms after the notification request, because an Android
				// GATT client handles one outstanding operation at a time; this sleep blocks the
				// main thread.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothLeService.readPowerData(mDeviceAddress);

			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {

				String dataHex = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				System.out.println("POWER: " + dataHex);

				String strPower = "";
				if (dataHex != null && dataHex.length() > 0) {

					// Each hex byte becomes its decimal digits, for example "64" becomes "100";
					// missing or empty data leaves strPower empty.
					strPower = convertHexToString(dataHex);
				}

				// Nothing to show without a power reading
				if (strPower.length() == 0) {
					return;
				}

				// Bands pick the battery icon: 100 and up gives icon5, 80 to 99 icon4, 60 to 79
				// icon3, 40 to 59 icon2, 20 to 39 icon1, below 20 icon0; "64" parses to 100 and
				// shows icon5.
				int intPower = Integer.parseInt(strPower);
				if (intPower >= 100) {
					if (textView_power_photo != null) {
						drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.power_icon5));
						textView_power_photo.setBackgroundDrawable(drawableTemp);
					}
				} else if (intPower < 100 && intPower >= 80) {
					if (textView_power_photo != null) {
						drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.power_icon4));
						textView_power_photo.setBackgroundDrawable(drawableTemp);
					}
				} else if (intPower < 80 && intPower >= 60) {
					if (textView_power_photo != null) {
						drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.power_icon3));
						textView_power_photo.setBackgroundDrawable(drawableTemp);
					}
				} else if (intPower < 60 && intPower >= 40) {
					if (textView_power_photo != null) {
						drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.power_icon2));
						textView_power_photo.setBackgroundDrawable(drawableTemp);
					}
				} else if (intPower < 40 && intPower >= 20) {
					if (textView_power_photo != null) {
						drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.power_icon1));
						textView_power_photo.setBackgroundDrawable(drawableTemp);
					}
				} else if (intPower < 20) {
					if (textView_power_photo != null) {
						drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.power_icon0));
						textView_power_photo.setBackgroundDrawable(drawableTemp);
					}
				}

			} else if (BluetoothLeService.ACTION_DATA_KEY.equals(action)) {

				byte[] keyData = intent.getByteArrayExtra(BluetoothLeService.EXTRA_KEY);
				if (keyData == null || keyData.length == 0) {
					return;
				}
				// The first byte carries the key code; Java bytes are signed, so values above 127
				// arrive negative and match neither branch.
				int intkeyValue = keyData[0];
				// Code 2 always opens the companion app, with the trigger extra set; the store
				// page opens instead when that package has no launch intent.
				if (intkeyValue == 2) {
					Intent mintent = context.getPackageManager().getLaunchIntentForPackage("com.DalvaVo.helpmee");
					if (mintent == null) {
						Intent newIntent = new Intent(Intent.ACTION_VIEW);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						newIntent.setData(Uri.parse("market://details?id=com.DalvaVo.helpmee"));
						context.startActivity(newIntent);

					} else {
						mintent.addCategory(Intent.CATEGORY_LAUNCHER);
						// The boolean extra tells the launched app that the tag started it.
						mintent.putExtra("HelpmeebleTriger", true);
						context.startActivity(mintent);
					}

					if (debug) Toast.makeText(context, "Key press!", Toast.LENGTH_LONG).show();

				} else if (intkeyValue == 1) {
					if (debug)
						Log.d(TAG, "KEY_PRESS_VALUE_MSG");

					if (keyManager == null) {
						keyManager = KeyManager.getInstance(context);
					}
					// Cancels the KeyManager runnable posted by the previous press; this press
					// posts it again with a fresh 800 ms delay.
					keyManager.handler.removeCallbacks(keyManager.runnable);
					long time = System.currentTimeMillis();
					// The very first press seeds lastUpTime with the current time, so its gap is 0
					// and it is counted.
					if (keyManager.lastUpTime == 0) {
						keyManager.lastUpTime = time;
					}

					// Only counted presses move lastUpTime forward; in the else branch lastUpTime
					// and count stay as they were.
					if (time - keyManager.lastUpTime < 1000) {
						keyManager.count++;
						keyManager.lastUpTime = time;
					} else {
						Intent mintent = context.getPackageManager().getLaunchIntentForPackage("com.DalvaVo.helpmee");
						if (mintent == null) {
							Intent newIntent = new Intent(Intent.ACTION_VIEW);
							newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							newIntent.setData(Uri.parse("market://details?id=com.DalvaVo.helpmee"));
							context.startActivity(newIntent);

						} else {
							mintent.addCategory(Intent.CATEGORY_LAUNCHER);
							mintent.putExtra("HelpmeebleTriger", true);
							context.startActivity(mintent);
						}

					}
					keyManager.handler.postDelayed(keyManager.runnable, 800);
				}
			}
			else if (BluetoothLeService.ACTION_PHONE_RSSI.equals(action)) {

				// Adding 128 and masking with 0xFF maps a negative dBm value into 0 to 255, for
				// example -60 gives 68 (the 65 to 74 band, icon4) and -90 gives 38 (icon1); a
				// missing extra defaults to 0, which gives 128.
				int rssi_values = intent.getIntExtra(BluetoothLeService.EXTRA_RSSI, 0);
				int intRSSIValue = 0xFF & (rssi_values + 128);
				System.out.println("==========intRSSIValue============" + intRSSIValue);
				// Readings that arrive after a disconnect are ignored, so they cannot overwrite
				// the icon0 that setUiState set.
				if (boolCurrentState) {
					// Values of 75 and up and the 65 to 74 band both show signal_icon4; below that
					// the bands are 50 to 64 icon3, 40 to 49 icon2, 25 to 39 icon1 and under 25
					// icon0.
					if (intRSSIValue >= 75) {
						if (textView_rssi_photo != null) {
							drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.signal_icon4));
							textView_rssi_photo.setBackgroundDrawable(drawableTemp);
						}
					} else if (intRSSIValue < 75 && intRSSIValue >= 65) {
						if (textView_rssi_photo != null) {
							drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.signal_icon4));
							textView_rssi_photo.setBackgroundDrawable(drawableTemp);
						}
					} else if (intRSSIValue < 65 && intRSSIValue >= 50) {
						if (textView_rssi_photo != null) {
							drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.signal_icon3));
							textView_rssi_photo.setBackgroundDrawable(drawableTemp);
						}
					} else if (intRSSIValue < 50 && intRSSIValue >= 40) {
						if (textView_rssi_photo != null) {
							drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.signal_icon2));
							textView_rssi_photo.setBackgroundDrawable(drawableTemp);
						}
					} else if (intRSSIValue < 40 && intRSSIValue >= 25) {
						if (textView_rssi_photo != null) {
							drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.signal_icon1));
							textView_rssi_photo.setBackgroundDrawable(drawableTemp);
						}
					} else if (intRSSIValue < 25) {
						if (textView_rssi_photo != null) {
							drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.signal_icon0));
							textView_rssi_photo.setBackgroundDrawable(drawableTemp);
						}
					}
				}

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_main);
        // The same preference file holds the chosen shortcut package and the saved destination
        // address and coordinates.
        mSharedPreferences = getSharedPreferences(Util.strPreferencesShowappTag, MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        packageManager = getPackageManager();

                if (mGooglegpsObj == null) {
            mGooglegpsObj = new GPSTracker(this);
        }
		final Intent intent = getIntent();
		// Either extra may be missing and come back null; the address is used as given by every
		// connect call.
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

		tv_device_mac = ((TextView) findViewById(R.id.tv_device_mac));
		textView_rssi_photo = ((TextView) findViewById(R.id.textView_rssi_photo));
		textView_power_photo = ((TextView) findViewById(R.id.textView_power_photo));

		btn_main_commie = (Button) findViewById(R.id.btn_main_commie);

		progressBar = (ProgressBar) findViewById(R.id.myprogressBar);
		progressBar.setVisibility(View.GONE);
		tv_device_mac.setText("編號:" + mDeviceAddress);

		// Builds the initial icon for the shortcut button from the launchable apps, using the same
		// matching as the list-finished broadcast.
		lv_Common_Applist = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
		for (int i = 0; i < lv_Common_Applist.size(); i++) {
			data = lv_Common_Applist.get(i);
			if (data.packageName.equalsIgnoreCase((mSharedPreferences.getString(Util.strsuperShowappTag, "x")))) {
				btn_main_commie.setBackgroundDrawable(data.loadIcon(packageManager));
				btn_main_commie.setText("");
				boolappcommon = true;
			}
		}

		((Button) findViewById(R.id.btn_device_explanation)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent mIntent = new Intent(DeviceMainControlActivity.this, ExplanationActivity.class);
					startActivity(mIntent);
			}
		});
		((Button) findViewById(R.id.btn_device_find)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Alternates writes of 2 and 0 to the tag on each tap, starting with 2.
				if (boolPressAlert == false) {
					mBluetoothLeService.writeIasAlertLevel(2, mDeviceAddress);
					boolPressAlert = true;
				} else if (boolPressAlert == true) {
					mBluetoothLeService.writeIasAlertLevel(0, mDeviceAddress);
					boolPressAlert = false;
				}

			}
		});
		((LinearLayout) findViewById(R.id.layout_device_find)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares boolPressAlert with the button handler, so the whole row and the button
				// toggle the same state.
				if (boolPressAlert == false) {
					mBluetoothLeService.writeIasAlertLevel(2, mDeviceAddress);
					boolPressAlert = true;
				} else if (boolPressAlert == true) {
					mBluetoothLeService.writeIasAlertLevel(0, mDeviceAddress);
					boolPressAlert = false;
				}

			}
		});

		((Button) findViewById(R.id.btn_device_exit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(DeviceMainControlActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.popup_title).setMessage(R.string.popup_message).setPositiveButton(
						R.string.popup_yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Marked as a user exit before disconnecting, so the disconnect
								// broadcast that follows does not start the reconnect loop.
								intDisconnectBy = 1;
								mBluetoothLeService.disconnect();
								finish();
							}
						}).setNegativeButton(R.string.popup_no, null).show();
			}
		});

		((LinearLayout) findViewById(R.id.layou_device_exit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(DeviceMainControlActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.popup_title).setMessage(R.string.popup_message).setPositiveButton(
						R.string.popup_yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Same confirmation flow as the exit button, reached from the
								// surrounding row.
								intDisconnectBy = 1;
								mBluetoothLeService.disconnect();
								finish();
							}
						}).setNegativeButton(R.string.popup_no, null).show();
			}
		});
		((Button) findViewById(R.id.btn_device_standby)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the user to the home screen without finishing, so the activity, its
				// receiver and the connection stay alive.
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
			}
		});
		((LinearLayout) findViewById(R.id.layout_device_standby)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
			}
		});
		((Button) findViewById(R.id.btn_device_mode)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a named activity inside the companion package; any failure to start it is
				// swallowed, and if the package cannot be launched a download prompt appears
				// instead.
				if (installationapp("com.DalvaVo.helpmee")) {
					try {
						Intent intentLine = new Intent();
						intentLine.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentLine.setClassName("com.DalvaVo.helpmee", "com.DalvaVo.TabSos.ModeActivity");
						startActivity(intentLine);
					} catch (Exception e) {
					}
				} else
					downloadHelpMeeCore(DeviceMainControlActivity.this, "請先下載HelpMee", "market://details?id=com.DalvaVo.helpmee");
			}
		});
		((LinearLayout) findViewById(R.id.layout_device_mode)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (installationapp("com.DalvaVo.helpmee")) {
					try {
						Intent intentLine = new Intent();
						intentLine.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentLine.setClassName("com.DalvaVo.helpmee", "com.DalvaVo.TabSos.ModeActivity");
						startActivity(intentLine);
					} catch (Exception e) {
					}
				} else
					downloadHelpMeeCore(DeviceMainControlActivity.this, "請先下載HelpMee", "market://details?id=com.DalvaVo.helpmee");
			}
		});
		((Button) findViewById(R.id.btn_device_more)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                   // Opens the four-item list of feedback, links and sharing.
                   MoreDialog(DeviceMainControlActivity.this);
			}
		});
		((LinearLayout) findViewById(R.id.layout_device_more)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MoreDialog(DeviceMainControlActivity.this);
			}
		});
		((RelativeLayout) findViewById(R.id.layout_setUber)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The address dialog opens only when the ride package can be launched; otherwise a
				// download prompt is shown.
				if (installationapp("com.ubercab")) {
					AlertDialog.Builder editDialog = new AlertDialog.Builder(DeviceMainControlActivity.this);
					editDialog.setTitle("--- 請輸入到達地址 ---");
					final EditText editText = new EditText(DeviceMainControlActivity.this);
					// Pre-fills the destination saved last time, or an empty string.
					editText.setText(mSharedPreferences.getString(Util.strENDAdress, ""));
					editDialog.setView(editText);

					editDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							if (editText.getText().toString() != null && !editText.getText().toString().equalsIgnoreCase("")) {
								// getLonLat is called with the typed address, and the coordinates
								// are then read back from the tracker with getLat and getLon.
								mGooglegpsObj.getLonLat(editText.getText().toString());
								double endLat = mGooglegpsObj.getLat();
								double endLon = mGooglegpsObj.getLon();
								mEditor.putString(Util.strENDAdress, editText.getText().toString());
								mEditor.putString(Util.strENDLat, "" + endLat);
								mEditor.putString(Util.strENDLon, "" + endLon);
								// commit writes synchronously, so the address and both
								// coordinates, stored as strings, are saved before the dialog
								// closes.
								mEditor.commit();
							}
						}
					});
					editDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
					editDialog.show();

				} else
					downloadHelpMeeCore(DeviceMainControlActivity.this, "請先下載Uber", "market://details?id=com.ubercab");
			}
		});
		((RelativeLayout) findViewById(R.id.layout_main_commie)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                 // Lists apps for choosing the shortcut; the choice comes back through the
                 // applist-finished broadcast handled in the receiver.
                 Intent mIntent = new Intent(DeviceMainControlActivity.this, AllListAppsActivity.class);
                           startActivity(mIntent);
			}
		});

		((RelativeLayout) findViewById(R.id.layout_toHelpMeeSetting)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (installationapp("com.DalvaVo.helpmee")) {
					try {
						Intent intentLine = new Intent();
						intentLine.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentLine.setClassName("com.DalvaVo.helpmee", "com.DalvaVo.TabSos.SosSettingActivity");
						startActivity(intentLine);
					} catch (Exception e) {
					}
				} else
					downloadHelpMeeCore(DeviceMainControlActivity.this, "請先下載HelpMee", "market://details?id=com.DalvaVo.helpmee");
				// Shown whether or not the settings screen opened, so the app chooser follows the
				// settings launch or the download prompt.
				toHelpMeeDialog();
			}
		});


		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; the connection itself happens in
		// onServiceConnected.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		setUiState();

		// Shows a blocking progress dialog while the service binds and connects.
		dialogObj = ProgressDialog.show(
				DeviceMainControlActivity.this,
				"讀取中",
				"請稍後...",
				true);
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					Thread.sleep(3 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Dismissed after 3000 ms from the worker thread; the finally block closes it
					// even if the sleep is interrupted.
					dialogObj.dismiss();
				}

			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("---------------onResume-------------------");
		// Registration is guarded, so repeated resumes do not add duplicate receivers.
		registerGattUpdateReceiver();
		// On first launch the service is usually not bound yet here, so onServiceConnected makes
		// the first connect; later resumes reconnect unless the user chose exit.
		if (mBluetoothLeService != null && intDisconnectBy != 1) {
			System.out.println("Mac: " + mDeviceAddress);
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}

	}

	@Override
	protected void onPause() {
		// The receiver is left registered and the connection left open, so updates continue while
		// the screen is in the background.
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The link ends with the screen; this also stops the RSSI loop at its next tick.
		mState = PXP_PROFILE_DISCONNECTED;
		// The receiver was registered in onResume, which always runs before onDestroy, so
		// unregistering here does not need the flag.
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}

	/**
	 * Maps mState to views: CONNECTED hides the reconnect progress bar, DISCONNECTED resets the
	 * signal icon to icon0, and READY only logs.
	 */
	private void setUiState() {
		Log.d(TAG, "... setUiState.mState" + mState);
		switch (mState) {
			case PXP_PROFILE_CONNECTED:

				progressBar.setVisibility(View.GONE);
				break;
			case PXP_PROFILE_DISCONNECTED:

				if (textView_rssi_photo != null) {
					drawableTemp = new BitmapDrawable(getResources(), readBitMap(DeviceMainControlActivity.this, R.drawable.signal_icon0));
					textView_rssi_photo.setBackgroundDrawable(drawableTemp);
				}
				break;

			case STATE_READY:
				Log.d(TAG, "<<<<<Ready>>>>>");
				break;


			default:
				Log.e(TAG, "wrong mState");
				break;
		}
	}

	/**
	 * Keeps only packages that have a launcher intent, in the original order; a package whose
	 * lookup throws is left out.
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

	/** Registers the receiver once for the screen's life, so each broadcast is handled once. */
	private void registerGattUpdateReceiver() {
		if (boolReceiverRegistered) {
			return;
		}
		boolReceiverRegistered = true;
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out of
		// this receiver; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}

	/**
	 * Every action handled in onReceive must be added here, or its broadcast never reaches the
	 * receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Util.strsuper_FinishApplist_Action);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_PHONE_RSSI);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_KEY);

		return intentFilter;
	}

	@Override
	public void onBackPressed() {
		// Once services are discovered, back only goes home and keeps the link; before that it
		// asks whether to disconnect and close.
		if (mState == STATE_READY) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		} else {
			new AlertDialog.Builder(DeviceMainControlActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.popup_title).setMessage(R.string.popup_message).setPositiveButton(
					R.string.popup_yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							intDisconnectBy = 1;
							mBluetoothLeService.disconnect();
							finish();
						}
					}).setNegativeButton(R.string.popup_no, null).show();
		}
	}


	/**
	 * Decodes a drawable resource at its raw size, without density scaling, for use as a view
	 * background.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the default 4 and drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inScaled = false;
		// inPurgeable and inInputShareable have no effect from API 21.
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// try-with-resources closes the raw resource stream; an IOException gives a null bitmap.
		try (InputStream is = context.getResources().openRawResource(resId)) {
			return BitmapFactory.decodeStream(is, null, opt);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Turns a hex string into the concatenated decimal values of its bytes, for example "0132"
	 * gives "1" then "50", that is "150", and "1A" gives "26".
	 */
	public String convertHexToString(String hex) {

		StringBuilder temp = new StringBuilder();

		// Steps two characters at a time; an odd trailing character is dropped, and an empty
		// string gives an empty result.
		for (int i = 0; i < hex.length() - 1; i += 2) {

			String output = hex.substring(i, (i + 2));
			int decimal = 0;
			try {
				// A pair that is not valid hex leaves decimal at 0, so "0" is appended for it.
				decimal = Integer.parseInt(output, 16);
			} catch (Exception e) {
			}
			temp.append(decimal);
		}
		System.out.println("Decimal : " + temp.toString());

		return temp.toString();

	}

	/**
	 * Treats a package as installed only when it has a launch intent; an installed package without
	 * a launcher entry counts as missing.
	 */
	public boolean installationapp(String appPackage) {
		Intent mintent = getPackageManager().getLaunchIntentForPackage(appPackage);
		if (mintent != null) {
			return true;
		} else
			return false;
	}

	/**
	 * Both the message and the store address come from the caller, so the same dialog serves each
	 * missing-package case.
	 */
	public void downloadHelpMeeCore(Context mContext, String strMessage, final String strAppUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(strMessage);

		builder.setPositiveButton(mContext.getResources().getString(R.string.str_FirstDialog_ToDownload),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(strAppUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						dialog.dismiss();
						// Opening the store also finishes this screen; cancelling only closes the
						// dialog.
						finish();
					}
				});
		builder.setNegativeButton(mContext.getResources().getString(R.string.str_Dialog_Canel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}

				});
		builder.create().show();
	}


	/**
	 * Item positions 0 to 3 match the order of strMoreDialog, and the switch below relies on that
	 * order.
	 */
	private void MoreDialog(final Context mContext) {
		String[] strMoreDialog = {"問題回饋", "逛逛粉絲團", "關於我們", "分享APP"};

		AlertDialog.Builder popDialog = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View Viewlayout = inflater.inflate(R.layout.dialog_contactslist,
				(ViewGroup) findViewById(R.id.layout_dialog));

		popDialog.setView(Viewlayout);
		ListView lv_ContactsList_Dialog = (ListView) Viewlayout.findViewById(R.id.lv_ContactsList_Dialog);
		MoreDialogAdapter mMoreDialogAdapter = new MoreDialogAdapter(mContext, strMoreDialog);
		lv_ContactsList_Dialog.setAdapter(mMoreDialogAdapter);
		lv_ContactsList_Dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Uri mUri;
				// Position 0 composes a feedback mail, 1 and 2 open web pages, and 3 opens a share
				// chooser with a text message.
				switch (position) {
					case 0:
						QuestionMail(mContext);
						break;
					case 1:
						mUri = Uri.parse("http://fanpage.example/");
						mIntent = new Intent(Intent.ACTION_VIEW, mUri);
						startActivity(mIntent);
						break;
					case 2:
						mUri = Uri.parse("http://www.about.example/");
						mIntent = new Intent(Intent.ACTION_VIEW, mUri);
						startActivity(mIntent);
						break;
					case 3:
						mIntent = new Intent(Intent.ACTION_SEND);
						mIntent.setType("text/plain");
						mIntent.putExtra(Intent.EXTRA_SUBJECT, "分享HelpMee.救覓");
						mIntent.putExtra(Intent.EXTRA_TEXT, "HelpMee.救覓是全球首款專為守護女性所研發的，公益防身求救自救APP而且是免費無廣告，快來下載https://play.google.com/store/apps/details?id=com.DalvaVo.helpmee&hl=zh-TW");

						startActivity(Intent.createChooser(mIntent, "分享HelpMee.救覓"));
						break;
				}
			}

		});
		popDialog.show();
	}

	/**
	 * Builds a feedback mail whose body starts with the phone model and Android release.
	 */
	private void QuestionMail(Context mContext) {
		final String TEL_PHONE = "手機型號\t";
		final String SYSTEM = "\nAndroid版本\t";

		String phone_name = Build.MODEL;
		String phone_var = Build.VERSION.RELEASE;

		String msg = TEL_PHONE + phone_name + SYSTEM + phone_var + "\n\n\n";
		mIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser toward apps that send mail.
		mIntent.setType("message/rfc822");
		mIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
		mIntent.putExtra(Intent.EXTRA_SUBJECT, "【QService】問題回饋：");
		mIntent.putExtra(Intent.EXTRA_TEXT, msg);
		mContext.startActivity(Intent.createChooser(mIntent, "【QService】問題回饋："));
	}

	/**
	 * Offers two companion apps; each opens its named launcher activity or shows its store prompt
	 * when the package cannot be launched.
	 */
	private void toHelpMeeDialog() {
		String[] ListStr = {"HelpMee", "愛長者"};
		AlertDialog.Builder MyListAlertDialog = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped index in ListStr: 0 for the first companion app, 1 for the
				// second.
				if (which == 0) {
					if (installationapp("com.DalvaVo.helpmee")) {
						Intent intentLine = new Intent();
						intentLine.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentLine.setClassName("com.DalvaVo.helpmee", "com.DalvaVo.helpmee.HelpMeeMainActivity");
						startActivity(intentLine);
					} else
						downloadHelpMeeCore(DeviceMainControlActivity.this, "請先下載HelpMee", "market://details?id=com.DalvaVo.helpmee");
				} else if (which == 1) {
					if (installationapp("com.DalvaVo.HelpMeeOldpeople")) {
						Intent intentLine = new Intent();
						intentLine.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentLine.setClassName("com.DalvaVo.HelpMeeOldpeople", "com.DalvaVo.HelpMeeOldpeople.launcher.SceneLauncherActivity");
						startActivity(intentLine);
					} else
						downloadHelpMeeCore(DeviceMainControlActivity.this, "請先下載愛長者", "market://details?id=com.DalvaVo.HelpMeeOldpeople");
				}
			}
		};
		MyListAlertDialog.setItems(ListStr, ListClick);
		MyListAlertDialog.show();
	}

}
