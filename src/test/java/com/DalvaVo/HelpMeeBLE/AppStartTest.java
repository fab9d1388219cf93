/*
 * Robolectric tests of app start. They check the splash screen's welcome image, its creation of
 * the settings folder and the later hand-off to the tag list. They also check the path taken
 * without storage, and that the destination-setting screen inflates its layout.
 */
package com.DalvaVo.HelpMeeBLE;

import static com.DalvaVo.HelpMeeBLE.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsWelcomeMakesFolderAndOpensTagList() throws Exception {
		File folder = new File(SplashPage.strFileLocation_setting);
		// Deleting the folder first makes the isDirectory check prove that the splash screen
		// creates it.
		folder.delete();
		Activity splash = startApp();
		assertTrue(splash instanceof SplashPage);
		assertTrue(splash.findViewById(R.id.layout_HelpMeeBleWelcome).getBackground() instanceof BitmapDrawable);
		assertTrue(folder.isDirectory());
		// Nothing is started yet; the tag list opens only once the splash screen is finishing.
		assertNull(shadowOf(app()).getNextStartedActivity());

		waitFor(splash::isFinishing);
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(SearchSettingMainActivity.class.getName(), next.getComponent().getClassName());
		// Setting up an activity from the started intent confirms that the list screen can be
		// created from it.
		assertNotNull(Robolectric.buildActivity(SearchSettingMainActivity.class, next).setup().get());
	}

	@Test
	public void withoutStorageTellsAndFinishes() {
		// With storage unmounted, the splash screen shows a toast and finishes without going on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity splash = Robolectric.buildActivity(SplashPage.class).setup().get();
		assertEquals("SD Card is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void uberSettingShowsControlLayout() {
		Activity screen = Robolectric.buildActivity(UberSettingActivity.class).setup().get();
		assertNotNull(screen.findViewById(R.id.layout_setUber));
	}
}
