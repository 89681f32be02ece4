/*
 * Robolectric tests drive MainActivity against a shadowed WifiManager. Each test saves networks
 * through saveProfile, builds the activity, and then reads the profile table back by row and
 * column through the table, checkBox and ssid helpers. setUp runs before every test, so each test
 * starts with Wi-Fi off and a Wi-Fi adapter reported present. Outcomes are checked through the
 * views, the manager's saved configurations, toasts, dialog shadows and the next started activity.
 */
package nl.bellavan.wificleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private WifiManager wifi;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Starting with Wi-Fi off lets the tests assert that listing and cleaning leave it off
		// again.
		wifi.setWifiEnabled(false);
		// A test that needs no adapter sets this feature back to false before it builds the
		// activity.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi", true);
	}

	private void saveProfile(String ssid, int keyManagement) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		// Only one key-management bit is set: NONE gives an open profile, which the activity
		// lists, while WPA_PSK gives a secured one, which is left out of the table.
		config.allowedKeyManagement.set(keyManagement);
		wifi.addNetwork(config);
	}

	private static TableLayout table(MainActivity activity) {
		return (TableLayout) activity.findViewById(R.id.tableProfiles);
	}

	private static CheckBox checkBox(MainActivity activity, int row) {
		// Each profile row holds the checkbox at child 0 and the SSID text at child 1; on the
		// single-cell error row this cast would fail.
		return (CheckBox) ((TableRow) table(activity).getChildAt(row)).getChildAt(0);
	}

	private static String ssid(MainActivity activity, int row) {
		return ((TextView) ((TableRow) table(activity).getChildAt(row)).getChildAt(1)).getText().toString();
	}

	/**
	 * The list keeps the order of getConfiguredNetworks, and the exact-list assertion after
	 * cleaning relies on that order.
	 */
	private List<String> savedSsids() {
		List<String> ssids = new ArrayList<>();
		for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
			ssids.add(config.SSID);
		}
		return ssids;
	}

	@Test
	public void listsEachOpenProfileCheckedAndLeavesWifiOff() {
		saveProfile("home", WifiConfiguration.KeyMgmt.WPA_PSK);
		saveProfile("cafe", WifiConfiguration.KeyMgmt.NONE);
		saveProfile("station", WifiConfiguration.KeyMgmt.NONE);

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		// Of the three saved profiles only the two open ones become rows, in the order they were
		// saved; checkbox ids count from 1 per listed row, so "cafe" gets 1 and "station" gets 2.
		assertEquals(2, table(activity).getChildCount());
		assertEquals("cafe", ssid(activity, 0));
		assertEquals(1, checkBox(activity, 0).getId());
		assertTrue(checkBox(activity, 0).isChecked());
		assertEquals("station", ssid(activity, 1));
		assertEquals(2, checkBox(activity, 1).getId());
		assertEquals(activity.getString(R.string.txtProfilesFound),
				((TextView) activity.findViewById(R.id.txtTableProfiles)).getText().toString());
		assertTrue(activity.findViewById(R.id.buttonClean).isEnabled());
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void disablesCleanWithNoProfilesOrNoneOpen() {
		// With nothing saved there is nothing to clean; the second activity is built after a
		// secured profile exists and shows an empty table.
		MainActivity none = Robolectric.setupActivity(MainActivity.class);
		assertFalse(none.findViewById(R.id.buttonClean).isEnabled());

		saveProfile("home", WifiConfiguration.KeyMgmt.WPA_PSK);
		MainActivity secured = Robolectric.setupActivity(MainActivity.class);
		assertEquals(0, table(secured).getChildCount());
		assertFalse(secured.findViewById(R.id.buttonClean).isEnabled());
	}

	@Test
	public void showsRedRowWithoutWifiAdapter() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature("android.hardware.wifi", false);

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		TableRow row = (TableRow) table(activity).getChildAt(0);
		TextView message = (TextView) row.getChildAt(0);
		assertEquals(1, row.getChildCount());
		assertEquals(activity.getString(R.string.txtWiFiAdapterNotFound), message.getText().toString());
		// The error row's text colour is opaque red in ARGB.
		assertEquals(0xffff0000, message.getCurrentTextColor());
		assertFalse(activity.findViewById(R.id.buttonClean).isEnabled());
	}

	@Test
	public void cleanDeletesCheckedOpenProfilesAndRestarts() {
		saveProfile("cafe", WifiConfiguration.KeyMgmt.NONE);
		saveProfile("home", WifiConfiguration.KeyMgmt.WPA_PSK);
		saveProfile("station", WifiConfiguration.KeyMgmt.NONE);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Unchecking the "station" row leaves only "cafe" checked, so after the click the secured
		// "home" and the unchecked "station" remain.
		checkBox(activity, 1).setChecked(false);

		activity.findViewById(R.id.buttonClean).performClick();

		assertEquals(List.of("home", "station"), savedSsids());
		assertTrue(shadowOf(wifi).wasConfigurationSaved());
		assertFalse(wifi.isWifiEnabled());
		// Two toasts are shown; only the text of the latest one is checked.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Profile(s) deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// Cleaning finishes the activity and starts it again with its own intent.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getIntent(), restart);

		// Building a new activity from that intent shows the list after deletion: only "station"
		// is left.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(1, table(restarted).getChildCount());
		assertEquals("station", ssid(restarted, 0));
	}

	/** Fails a test that keeps polling the Wi-Fi state, as a wait without end would. */
	@Implements(WifiManager.class)
	public static class ShadowPolledWifiManager extends ShadowWifiManager {
		/**
		 * Counts the state reads made through this shadow; the test fails when the count reaches
		 * 100.
		 */
		private int polls;

		@Implementation
		protected int getWifiState() {
			assertTrue("Wi-Fi state polled without end", ++polls < 100);
			return super.getWifiState();
		}
	}

	@Test
	@Config(shadows = ShadowPolledWifiManager.class)
	public void listsAndCleansWhenWifiCannotBeSwitchedOn() {
		// With Wi-Fi not modifiable, setWifiEnabled has no effect, so a loop that waits for Wi-Fi
		// to turn on would hit the poll limit instead of hanging.
		shadowOf(wifi).setWifiModifiable(false);
		saveProfile("cafe", WifiConfiguration.KeyMgmt.NONE);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("cafe", ssid(activity, 0));

		activity.findViewById(R.id.buttonClean).performClick();

		assertTrue(savedSsids().isEmpty());
		assertEquals("Profile(s) deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoShowsDialogWithClickableLink() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		activity.findViewById(R.id.buttonInfo).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.info_title), shadowOf(dialog).getTitle().toString());
		assertEquals(android.R.drawable.ic_dialog_alert, shadowOf(dialog).getIconId());
		TextView message = (TextView) shadowOf(dialog).getView();
		assertEquals(activity.getString(R.string.txtInfo), message.getText().toString());
		// The message must carry exactly one URLSpan.
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("https://en.wikipedia.org/wiki/Wi-Fi_Protected_Access", links[0].getURL());
		// LinkMovementMethod is what lets the span respond to taps.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work posted by the button click before the dialog's
		// visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
