/*
 * Robolectric tests of the tag list screen and its rename screen, all built around one settings
 * file whose lines read "MAC,name,flag". Each test writes that file, follows the app from its
 * start through the splash to the list, and feeds fake LE scan results to the Bluetooth adapter's
 * scan callback. It then checks the list rows, the intents the screens start and the file's new
 * text. Bluetooth is switched on before each test and the file is deleted after it, so no test
 * sees another's data.
 */
package com.DalvaVo.HelpMeeBLE;

import static com.DalvaVo.HelpMeeBLE.TestSupport.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagListTest {
	/**
	 * The same path the app reads its settings from; write and read here go straight to it.
	 */
	static final File SETTING = new File(SplashPage.strFileLocation_setting, SplashPage.strSettingFileName);
	static final String NAMED = "AA:BB:CC:DD:EE:01";
	static final String OTHER = "AA:BB:CC:DD:EE:02";

	@Before
	public void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SETTING.getParentFile().mkdirs();
	}

	@After
	public void removeSetting() {
		// Deleting here means the next test, or the first save case, starts with no file.
		SETTING.delete();
	}

	static void write(String text) throws IOException {
		Files.write(SETTING.toPath(), text.getBytes(UTF_8));
	}

	static String read() throws IOException {
		return new String(Files.readAllBytes(SETTING.toPath()), UTF_8);
	}

	static void found(String mac) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName("iTag");
		// A tag named "iTag" is reported with RSSI -60 and an empty scan record; idle then runs
		// the screen's posted work, so the list is updated before any assertion.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		idle();
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> row(ListView list, int position) {
		// Each row is a map keyed by "NAME" and "MAC".
		return (Map<String, String>) list.getItemAtPosition(position);
	}

	/** The rename screen for a MAC: types the name, picks the flag, presses Save. */
	static ChangeTitleActivity rename(Intent intent, String name, int flag) {
		ChangeTitleActivity screen = Robolectric.buildActivity(ChangeTitleActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.edittext_title)).setText(name);
		((Spinner) screen.findViewById(R.id.sp_choiceZone)).setSelection(flag);
		idle();
		screen.findViewById(R.id.btn_alert_save).performClick();
		idle();
		return screen;
	}

	@Test
	public void listsEachTagOnceUnderItsSavedNameAndOpensIt() throws Exception {
		write(NAMED + ",我的鑰匙,No\n");
		ListView list = (ListView) startTagList().findViewById(R.id.lv_device_list);
		found(NAMED);
		found(OTHER);
		found(NAMED);
		// NAMED is reported twice yet gives only one row; an unsaved tag falls back to its scanned
		// name "iTag".
		assertEquals(2, list.getCount());
		assertEquals("我的鑰匙", row(list, 0).get("NAME"));
		assertEquals("iTag", row(list, 1).get("NAME"));
		assertEquals(OTHER, row(list, 1).get("MAC"));

		list.performItemClick(null, 1, 1);
		Intent open = lastStarted();
		assertEquals(DeviceMainControlActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(OTHER, open.getStringExtra(DeviceMainControlActivity.EXTRAS_DEVICE_ADDRESS));
	}

	@Test
	public void longPressRenamesTagAndListShowsNewName() throws Exception {
		write(OTHER + ",別的,No\n" + NAMED + ",舊名,No\n");
		ListView list = (ListView) startTagList().findViewById(R.id.lv_device_list);
		found(NAMED);
		// Only NAMED was found, so row 0 is its row even though OTHER comes first in the file.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent intent = lastStarted();
		assertEquals(ChangeTitleActivity.CHANGE_MODE_FROM_LIST, intent.getStringExtra("chage_mode"));
		assertEquals(NAMED, intent.getStringExtra("longSelectItemMac"));
		assertEquals("舊名", intent.getStringExtra("longSelectItemName"));
		assertEquals("No", intent.getStringExtra("longSelectItemZone"));

		// An empty name brings up a toast, leaves the screen open and leaves the file as it was.
		ChangeTitleActivity empty = rename(intent, "", 1);
		assertEquals(empty.getString(R.string.label_change_title), ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());
		assertEquals(OTHER + ",別的,No\n" + NAMED + ",舊名,No\n", read());

		assertTrue(rename(intent, "新名", 1).isFinishing());
		// Spinner position 1 saves "Yes" and position 0 saves "No"; the saved file ends with a
		// blank line, and the open list shows the new name without a restart.
		assertEquals(OTHER + ",別的,No\n" + NAMED + ",新名,Yes\n\n", read());
		assertEquals("新名", row(list, 0).get("NAME"));
	}

	@Test
	public void tagSavedForAutoConnectOpensByItselfOnce() throws Exception {
		write(NAMED + ",我的鑰匙,Yes\n");
		startTagList();
		// Clears whatever the list started on its own start, so the next lastStarted sees only the
		// scan's effect.
		lastStarted();
		found(NAMED);
		assertEquals(NAMED, lastStarted().getStringExtra(DeviceMainControlActivity.EXTRAS_DEVICE_ADDRESS));
		found(NAMED);
		// A second report of the same auto-connect tag starts nothing.
		assertNull(lastStarted());
	}

	@Test
	public void saveReplacesMacCaseInsensitivelyAppendsOrCreatesFile() throws Exception {
		Intent intent = new Intent().putExtra("chage_mode", ChangeTitleActivity.CHANGE_MODE_FROM_LIST)
				.putExtra("longSelectItemMac", NAMED).putExtra("longSelectItemName", "").putExtra("longSelectItemZone", "");
		// Each pair is {file before, or null for no file; file after}. A MAC in lower case is
		// still matched and keeps its own case, an unknown MAC is appended, lines with missing
		// fields are kept, and an extra field is dropped.
		String[][] cases = {
				{null, NAMED + ",甲,No\n\n"},
				{"aa:bb:cc:dd:ee:01,舊,Yes\n\n" + OTHER + ",乙,No\n", "aa:bb:cc:dd:ee:01,甲,No\n" + OTHER + ",乙,No\n\n"},
				{OTHER + ",乙,No\n", OTHER + ",乙,No\n" + NAMED + ",甲,No\n\n"},
				{OTHER + ",乙\n" + NAMED + ",舊,No,x\n", OTHER + ",乙\n" + NAMED + ",甲,No\n\n"}};
		for (String[] c : cases) {
			SETTING.delete();
			if (c[0] != null) {
				write(c[0]);
			}
			rename(intent, "甲", 0);
			assertEquals(c[1], read());
		}
		// A comma in the name is stored as a full-width comma, so the line keeps three fields.
		rename(intent, "甲,丙", 0);
		assertEquals(OTHER + ",乙\n" + NAMED + ",甲，丙,No\n\n", read());
	}
}
