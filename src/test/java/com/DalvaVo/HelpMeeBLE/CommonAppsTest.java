/*
 * Checks the common-apps screen against the saved string set. The screen lists the saved apps and
 * adds one picked through the app list. It launches an entry from that entry's dialog, and
 * removing an entry updates both the list and the preference.
 */
package com.DalvaVo.HelpMeeBLE;

import static com.DalvaVo.HelpMeeBLE.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Adapter;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonAppsTest {

	@Test
	public void listsSavedAppsAddsMoreOpensAndRemoves() throws Exception {
		installApp("com.example.notes");
		installApp("com.example.mail");
		SharedPreferences prefs = app().getSharedPreferences(Util.strPreferencesShowappTag, Context.MODE_PRIVATE);
		// Seeds the saved set with one app, so the screen must show exactly one row once its
		// adapter is filled.
		prefs.edit().putStringSet(Util.strShowappTag, Collections.singleton("com.example.notes")).commit();
		CommonAllListAppsActivity screen = Robolectric.buildActivity(CommonAllListAppsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_CommonAllListapps);
		// The test waits rather than asserting at once, so rows filled after setup returns are
		// still counted.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		screen.findViewById(R.id.btn_Common_Moreapp).performClick();
		pickApp(lastStarted(), "com.example.mail");
		Adapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		// Rows come from a set, so their order is not fixed; the notes row is looked up rather
		// than assumed.
		int notes = "com.example.notes".equals(rows.getItem(0)) ? 0 : 1;

		rows.getView(notes, null, list).findViewById(R.id.layout_showapp).performClick();
		// Dialog item 1 launches the app; item 0, used below, removes it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("com.example.notes", lastStarted().getComponent().getPackageName());

		rows.getView(notes, null, list).findViewById(R.id.layout_showapp).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("com.example.mail", list.getAdapter().getItem(0));
		// The removal is written back, leaving only the mail package saved.
		assertEquals(Collections.singleton("com.example.mail"), prefs.getStringSet(Util.strShowappTag, null));
	}
}
