package com.DalvaVo.HelpMeeBLE;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Helpers of the tests: the other apps on the phone, the app's start, and its own threads. */
final class TestSupport {
	private TestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** An app with a launcher activity, as getLaunchIntentForPackage finds it. */
	static void installApp(String pkg) {
		PackageManager pm = app().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(pm).installPackage(info);
		shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until done, for work that the app hands to its own threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The newest activity intent started since the last call, or null; forgets the older ones. */
	static Intent lastStarted() {
		Intent last = shadowOf(app()).getNextStartedActivity();
		shadowOf(app()).clearNextStartedActivities();
		return last;
	}

	/** Opens the app list from its intent and picks the package's row there. */
	static AllListAppsActivity pickApp(Intent pick, String pkg) {
		AllListAppsActivity apps = Robolectric.buildActivity(AllListAppsActivity.class, pick).setup().get();
		ListView list = apps.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (pkg.equals(((ApplicationInfo) list.getItemAtPosition(i)).packageName)) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
		return apps;
	}

	/** Starts the activity that the manifest's launcher intent names, with the storage mounted. */
	static Activity startApp() throws ClassNotFoundException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** From the app's start, follows the splash to the tag list. */
	static SearchSettingMainActivity startTagList() throws Exception {
		lastStarted();
		Activity splash = startApp();
		waitFor(splash::isFinishing);
		return Robolectric.buildActivity(SearchSettingMainActivity.class, lastStarted()).setup().get();
	}
}
