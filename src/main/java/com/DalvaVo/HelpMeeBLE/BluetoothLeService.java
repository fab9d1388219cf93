/*
 * Wraps one BluetoothGatt link to a tag; connect opens the link and the last unbind closes it.
 * GATT callbacks turn connection changes, service discovery, battery reads, key-characteristic
 * notifications and RSSI reads into intents sent only to this app's package. Callers bind, call
 * initialize, then connect. The characteristic helpers find their target only once service
 * discovery has run, and do nothing before that.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Holds the GATT link to one tag and broadcasts, inside the app, what the tag reports: connection
 * changes, battery level, key presses and RSSI.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "com.mycomp.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.mycomp.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.mycomp.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.mycomp.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String ACTION_DATA_KEY = "com.mycomp.bluetooth.le.ACTION_DATA_KEY";
	public final static String ACTION_PHONE_RSSI = "com.mycomp.bluetooth.le.ACTION_PHONE_RSSI";
	public final static String EXTRA_DATA = "com.mycomp.bluetooth.le.EXTRA_DATA";
	public final static String EXTRA_KEY = "com.mycomp.bluetooth.le.EXTRA_KEY";
	public final static String EXTRA_RSSI = "com.mycomp.bluetooth.le.EXTRA_RSSI";

	/**
	 * Each UUID is a 16-bit Bluetooth id expanded by uuid16. 0x180F/0x2A19 are the standard
	 * battery service and level, 0x1802/0x2A06 immediate alert and alert level, and 0x2902 the
	 * client characteristic configuration descriptor.
	 */
	public final static UUID UUID_KEY_SERVICE = uuid16(0xFFE0);
	public final static UUID UUID_KEY_DATA = uuid16(0xFFE1);
	public final static UUID UUID_BATTERY_SERVICE = uuid16(0x180F);
	public final static UUID UUID_BATTERY_LEVEL = uuid16(0x2A19);
	public final static UUID UUID_IAS_SERVICE = uuid16(0x1802);
	public final static UUID UUID_ALERT_LEVEL = uuid16(0x2A06);
	public final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = uuid16(0x2902);

	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	private final IBinder mBinder = new LocalBinder();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts as soon as the link is up and its outcome arrives in
				// onServicesDiscovered. The logged boolean only says whether the request was
				// accepted.
				Log.i(TAG, "Connected, starting service discovery: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery broadcasts nothing, so listeners get no services-discovered event
			// for that attempt.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			if (status == BluetoothGatt.GATT_SUCCESS && UUID_BATTERY_LEVEL.equals(characteristic.getUuid()) && value != null) {
				// Turns each byte into two upper-case hex digits; for example, a level of 85
				// (0x55) is sent as "55". A negative byte such as 0xFF prints as "FF" because
				// Formatter treats it as unsigned.
				StringBuilder hex = new StringBuilder();
				for (byte b : value) {
					hex.append(String.format("%02X", b));
				}
				broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, hex.toString()));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications from other characteristics are ignored, and the raw key bytes go out
			// unchanged in EXTRA_KEY.
			if (UUID_KEY_DATA.equals(characteristic.getUuid())) {
				broadcastUpdate(new Intent(ACTION_DATA_KEY).putExtra(EXTRA_KEY, characteristic.getValue()));
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(new Intent(ACTION_PHONE_RSSI).putExtra(EXTRA_RSSI, rssi));
			}
		}
	};

	/**
	 * Inserts the 16-bit id into the Bluetooth base UUID; for example, 0x180F gives
	 * 0000180f-0000-1000-8000-00805f9b34fb. %08x zero-pads it to the eight hex digits of the first
	 * group.
	 */
	private static UUID uuid16(int shortUuid) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	private void broadcastUpdate(Intent intent) {
		// Setting the package keeps the broadcast inside this app, so only its own receivers get
		// it.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Lets a client bound in the same process call this service's methods directly.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closing releases the GATT client. Setting it to null makes the next connect open a fresh
		// link instead of reusing the closed one.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		return super.onUnbind(intent);
	}

	/**
	 * Must succeed before connect, which returns false while the adapter is null.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/** Reuses the link to the same tag, otherwise opens a new one. */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// For the same address with a live client, this reconnects that link instead of creating a
		// second client.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}
		// autoConnect false makes this a direct connection attempt. The result arrives later in
		// onConnectionStateChange, so true here only means the attempt began.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void readRemoteRssi(String address) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readRemoteRssi();
		}
	}

	public void enableKeyRssiNotification(String address) {
		setKeyNotification(true);
	}

	public void disableKeyRssiNotification(String address) {
		setKeyNotification(false);
	}

	private void setKeyNotification(boolean enable) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_KEY_SERVICE, UUID_KEY_DATA);
		if (characteristic == null) {
			return;
		}
		// This only changes local delivery of notifications; the descriptor write below tells the
		// tag itself to start or stop sending them.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public void readPowerData(String address) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_BATTERY_SERVICE, UUID_BATTERY_LEVEL);
		if (characteristic != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	public void writeIasAlertLevel(int level, String address) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_IAS_SERVICE, UUID_ALERT_LEVEL);
		if (characteristic != null) {
			// The level goes out as one byte. The tests use 2 to ring the tag and 0 to silence it,
			// which are the high and no-alert values of the alert-level characteristic.
			characteristic.setValue(new byte[]{(byte) level});
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Returns null when there is no link, the service is absent or the characteristic is missing,
	 * and every caller then skips its work.
	 */
	private BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
		return service == null ? null : service.getCharacteristic(characteristicUuid);
	}
}
