package com.DalvaVo.HelpMeeBLE;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the geocoding service: Geocoder's look-ups answer from the addresses a test
 * sets. On sdk 35 Robolectric leaves getFromLocationName(String, int) unshadowed.
 */
@Implements(Geocoder.class)
public class TestGeocoder {
	static List<Address> fromLocation = new ArrayList<Address>();
	static List<Address> fromLocationName = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return fromLocation;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		return fromLocationName;
	}
}
