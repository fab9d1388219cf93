package com.DalvaVo.HelpMeeBLE;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * The phone's last known location (GPS, else the network provider), and geocoding through
 * Geocoder in both directions.
 */
public class GPSTracker {
	private final static String TAG = GPSTracker.class.getSimpleName();

	private final Context mContext;
	private Location location = null;
	private String strToAdress = "";
	private double lat = 0;
	private double lon = 0;

	public GPSTracker(Context context) {
		this.mContext = context;
	}

	/** Reads the last known location anew; false when no enabled provider has one. */
	public boolean canGetLocation() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		location = null;
		try {
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (location == null && locationManager.isProviderEnabled(provider)) {
					location = locationManager.getLastKnownLocation(provider);
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No location permission", e);
		}
		return location != null;
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	/** Looks up the address line of a place; "" when none is found. */
	public void setToAdress(Context context, double latitude, double longitude) {
		strToAdress = "";
		try {
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
				strToAdress = addresses.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "Reverse geocoding failed", e);
		}
	}

	public String getToAdress() {
		return strToAdress;
	}

	/** Geocodes an address into getLat() / getLon(); both are 0 when it is not found. */
	public void getLonLat(String address) {
		lat = 0;
		lon = 0;
		try {
			List<Address> addresses = new Geocoder(mContext, Locale.getDefault()).getFromLocationName(address, 1);
			if (addresses != null && !addresses.isEmpty()) {
				lat = addresses.get(0).getLatitude();
				lon = addresses.get(0).getLongitude();
			}
		} catch (Exception e) {
			Log.e(TAG, "Geocoding failed", e);
		}
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
