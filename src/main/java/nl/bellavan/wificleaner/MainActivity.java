/*
 * Lists the saved Wi-Fi networks that use no key management, each with a preselected checkbox, and
 * removes the checked ones when Clean is pressed. onCreate calls getConfiguredProfiles to fill the
 * shared wifiProfiles list, briefly turning the radio on if it is off. It then adds one table row
 * per open network, and each checkbox id is that network's index in wifiProfiles.
 * clearUnsecureProfiles reads those ids back to find the networks to remove, so it relies on the
 * list built by the same activity instance. After removing them it restarts the activity, which
 * rebuilds the table from a fresh list.
 */
package nl.bellavan.wificleaner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

/**
 * Gravity.LEFT is used for the row cells below, and this suppression lets it pass the
 * right-to-left lint check.
 */
@SuppressLint("RtlHardcoded")
public class MainActivity extends AppCompatActivity implements Button.OnClickListener {
	/**
	 * Filled by getConfiguredProfiles. Checkbox ids in the table are indexes into this list, so it
	 * must not be replaced between building the table and cleaning.
	 */
	private List<WifiConfiguration> wifiProfiles = null;

	/**
	 * Longest wait for Wi-Fi to switch on or off; it stays under the five seconds after which Android
	 * reports the app as not responding.
	 */
	private static final long WIFI_WAIT_MS = 4000;
	
	/**
	 * Builds the table once per activity start. The Clean button is disabled unless at least one
	 * open profile row was added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Button mClickButtonClean = (Button) findViewById(R.id.buttonClean);
		Button mClickButtonInfo = (Button) findViewById(R.id.buttonInfo);
		TableLayout profileTable = (TableLayout) findViewById(R.id.tableProfiles);
		
		mClickButtonClean.setOnClickListener(this);
		mClickButtonInfo.setOnClickListener(this);

		// Without a Wi-Fi adapter no profiles are read at all, and a single red message row is
		// shown instead.
		if (getPackageManager().hasSystemFeature("android.hardware.wifi")) {

			// Counts every profile, open or not, so it matches the list index: with profiles
			// [secured A, open B], B's checkbox gets id 1.
			int teller = 0;
			boolean foundUnsecureProfiles = false;
		

			TableRow trDetail;
			CheckBox kol1;
			TextView kol2;
			

			// Loads all configured networks; the open ones are picked out in the loop below.
			getConfiguredProfiles();
			Iterator<WifiConfiguration> wifiIterator = wifiProfiles.iterator();
			
			if (wifiProfiles.size() > 0) {
		        while (wifiIterator.hasNext()) {
		        	WifiConfiguration config = wifiIterator.next();
		        	Common.cleanLog("Profile: " + teller + " SSID: " + config.SSID + " OPEN: " + config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN) + " KEYMGMT: " + config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
					// Key management NONE marks an open network
		        	if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
		        		Common.cleanLog("Delete Candidate SSID: " + config.SSID);
						trDetail = new TableRow(this);

						// Column 1
						kol1 = new CheckBox(this);
						kol1.setTextColor(0xffeaa8ff);
						kol1.setGravity(Gravity.LEFT);
						kol1.setPadding(3, 0, 1, 0);
						// The id lets clearUnsecureProfiles look the profile up again in
						// wifiProfiles.
						kol1.setId(teller);
						kol1.setChecked(true);
						
			        	// Column 2
			        	kol2 = new TextView(this);
			    		kol2.setTextColor(0xff2222ff);
			    		kol2.setGravity(Gravity.LEFT);
			    		kol2.setTextSize(18);
			    		kol2.setText(config.SSID);
			    		kol2.setPadding(3, 0, 3, 0);
			    		
			    		// Add row to the table
			    		trDetail.setPadding(0, 0, 0, 0);
						trDetail.addView(kol1, new TableRow.LayoutParams());
						trDetail.addView(kol2, new TableRow.LayoutParams());
						profileTable.addView(trDetail, new TableLayout.LayoutParams());

						foundUnsecureProfiles = true;
		        	}

					teller++;
		        }
	        } else {
				// Disable delete button, there is nothing to delete!
				mClickButtonClean.setEnabled(false);
				Common.cleanLog("No profiles found");
			}

			// The caption text is set only when a row was added. Otherwise Clean is disabled here,
			// which also covers a list with no open profiles.
			if (foundUnsecureProfiles) {
				Common.cleanLog("unsecure profiles found");
				TextView strText = (TextView) findViewById(R.id.txtTableProfiles);
				strText.setText(R.string.txtProfilesFound);
			} else {
				// Disable delete button, there is nothing to delete!
				mClickButtonClean.setEnabled(false);
			}

		} else {
			// Disable delete button, there is no adapter available
			mClickButtonClean.setEnabled(false);
			
        	// Display alert 
        	TableRow trDetail = new TableRow(this);
        	TextView kol2 = new TextView(this);
    		kol2.setTextColor(Color.RED);
    		kol2.setGravity(Gravity.CENTER);
    		kol2.setTextSize(18);
    		kol2.setText(R.string.txtWiFiAdapterNotFound);
    		kol2.setPadding(3, 0, 3, 0);
    		
    		// Add row to the table
    		trDetail.setPadding(0, 0, 0, 0);
			// A row with this single child is skipped by clearUnsecureProfiles, which only handles
			// two-child rows.
			trDetail.addView(kol2, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			profileTable.addView(trDetail, new TableLayout.LayoutParams());
        	
		}
	}
	
    /**
     * Reads the saved networks into wifiProfiles. If the radio was off, it is switched on for the
     * read and off again afterwards, with each wait bounded by WIFI_WAIT_MS.
     */
    private void getConfiguredProfiles() {
        // Fill list with all configured profiles
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        
        Common.cleanLog("get stap 1");

        if (!wifi.isWifiEnabled() || wifi == null) {
        	Common.cleanLog("get stap 2");
        	// Here and below, a refused switch is not waited for, and one that never finishes
        	// (airplane mode, a failing adapter) is waited for at most WIFI_WAIT_MS.
        	long deadline = wifi.setWifiEnabled(true) ? System.currentTimeMillis() + WIFI_WAIT_MS : 0;
            // When setWifiEnabled returned false the deadline is 0, so the loop exits at once.
            // Otherwise it spins until the state reads enabled or 4000 ms pass.
            while (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED && System.currentTimeMillis() < deadline) {
                Common.iefbr14();
            }
            Common.cleanLog("get stap 3");
        	wifiProfiles = wifi.getConfiguredNetworks();
            Common.cleanLog("get stap 4, no of profiles: " + wifiProfiles.size());
        	deadline = wifi.setWifiEnabled(false) ? System.currentTimeMillis() + WIFI_WAIT_MS : 0;
            Common.cleanLog("get stap 5");
            while (wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED && System.currentTimeMillis() < deadline) {
            	Common.iefbr14();
            }
        } else {
	    	wifiProfiles = wifi.getConfiguredNetworks();
        }
        
        Common.cleanLog("No of found WiFi profiles: " + wifiProfiles.size());
    }
    
    /**
     * Removes each checked profile by the networkId of its wifiProfiles entry, saves the
     * configuration, restores the radio state, then restarts the activity.
     */
    private void clearUnsecureProfiles() {
    	TableLayout profileTable = (TableLayout) findViewById(R.id.tableProfiles);
    	TableRow currRow;
    	CheckBox chkBox;
    	WifiManager wifi;
    	boolean result;
    	// Stays true only while every removal succeeds; the closing toast tells which.
    	boolean allDeleted = true;
    	
    	int numRows = profileTable.getChildCount();
    	// Records whether the radio was already on; if this method turned it on, it is switched
    	// off again.
    	boolean wifiWasOn = true;
    	
    	if (numRows > 0) {

	        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	
	        if (!wifi.isWifiEnabled() || wifi == null) {
	        	wifiWasOn = false;
				Toast.makeText(getApplicationContext(), "Turning on WiFi for a little moment", Toast.LENGTH_LONG).show();
	        	// Waited for as in getConfiguredProfiles, both here and below.
	        	long deadline = wifi.setWifiEnabled(true) ? System.currentTimeMillis() + WIFI_WAIT_MS : 0;
	            while (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED && System.currentTimeMillis() < deadline) {
	                Common.iefbr14();
	            }
	        }

	        // Visits rows from last to first. Rows are not removed here; the table is rebuilt on
	        // restart.
	        for (int currRowNum = numRows - 1; currRowNum >= 0; currRowNum--) {
	        	currRow = (TableRow) profileTable.getChildAt(currRowNum);

	        	// Profile rows hold a checkbox and an SSID; the one-child no-adapter message row
	        	// is skipped.
	        	if (currRow.getChildCount() == 2) {
	        		chkBox = (CheckBox) currRow.getChildAt(0);
	        		if (chkBox.isChecked()) {
	        			try {
		        			Common.cleanLog("SSID: " + wifiProfiles.get(chkBox.getId()).SSID + " NetworkId: " + wifiProfiles.get(chkBox.getId()).networkId + " will be deleted");
		        			// A false removeNetwork result does not stop the loop.
		        			wifi.disableNetwork(wifiProfiles.get(chkBox.getId()).networkId);
		        			// removeNetwork reports whether the removal succeeded, and any false
		        			// result clears allDeleted.
		        			result = wifi.removeNetwork(wifiProfiles.get(chkBox.getId()).networkId);
		        			allDeleted &= result;
		        			Common.cleanLog("Deletion succes: " + result);
            			} catch(UnsupportedOperationException e) {
            				// An unsupported removal counts as a failure for the closing toast,
            				// and the loop goes on with the next row.
            				allDeleted = false;
            				Common.cleanLog("Problem during deletion WiFprofile " + chkBox.getId() + " Error: " + e.toString());
            			}
	        		}
	        	}
	        }
	        // Persists the removals once, after all rows are handled.
	        wifi.saveConfiguration();
	        // Switches the radio back off only when this method turned it on.
	        if (!wifiWasOn) {
	        	long deadline = wifi.setWifiEnabled(false) ? System.currentTimeMillis() + WIFI_WAIT_MS : 0;
	            while (wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED && System.currentTimeMillis() < deadline) {
	            	Common.iefbr14();
	            }
	        }
            Toast.makeText(getApplicationContext(), allDeleted ? "Profile(s) deleted" : "Not all profiles could be deleted", Toast.LENGTH_LONG).show();
            // Finishing and restarting with the same intent runs onCreate again, so the table
            // shows only profiles still saved.
            Intent intent = getIntent();
            finish();
            startActivity(intent); 
    	} else {
    		Common.iefbr14();
    	}
    }
    
	/**
	 * Returns true without adding items, so the menu has no entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Dispatches on the clicked view's id; onCreate gave both buttons this activity as their
     * listener.
     */
    public void onClick(View v) {

    	switch (v.getId()) {
    	case R.id.buttonClean:
    		// Called when the user clicks the Clean button
    		clearUnsecureProfiles();
    		break;
    	case R.id.buttonInfo:
        	// Called when the user clicks the Info button
    		TextView message = new TextView(this);
    		// The info text is wrapped so Linkify can mark web addresses in it as clickable spans.
    		final SpannableString s = new SpannableString(this.getText(R.string.txtInfo));
    		Linkify.addLinks(s, Linkify.WEB_URLS);
    		message.setText(s);
    		// Without this movement method the link spans would not respond to taps.
    		message.setMovementMethod(LinkMovementMethod.getInstance());
	    	new AlertDialog.Builder(this)
	        .setTitle(R.string.info_title)
	        .setView(message)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            // Empty handler: the dialog closes itself when the button is pressed.
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        })
	        .show();
    	}
    }
}
