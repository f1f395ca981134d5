/*
 * Runs the app's entry screen. A splash phase first prepares local config files and checks a
 * forced-update entry, then a three-tab panel offers Wi-Fi change, activation and login. onCreate
 * binds the views and starts runStartupChecks on a background thread; when a saved "logged_in"
 * flag of "1" and a saved password exist, it also starts a LoginTask at once. The three AsyncTask
 * subclasses reach the activity only through a WeakReference, call CloudApi off the UI thread and
 * report back on it. Tab state lives in currentTab, which hideTab, the show*Tab methods and
 * moveIndicatorToTab share. Saved values in the "GenInfo" preference store carry email, region and
 * login state across launches.
 */
package com.pelvinor.cloud;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.Application;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.LogonResponse;
import com.pelvinor.cloud.utilities.response.test.ActivateResponse;
import com.pelvinor.cloud.view.ActivityChangeLanguage;
import com.pelvinor.cloud.view.ActivitySelectRegion;

import com.bumptech.glide.Glide;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the single click listener for every tappable view, dispatched by view id in onClick, and
 * as the EasyPermissions callback target so permission results can re-enter the annotated methods.
 */
public class ActivityLogin extends Activity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

	private RelativeLayout logonLayout;
	private RelativeLayout splashLayout;
	private ProgressBar progressBar;
	private Button forgetPswdButton;
	EditText emailField;
	EditText passwordField;
	EditText activationCodeField;
	EditText activationEmailField;
	private EditText wifiPasswordField;
	private TextView tcText;
	private Animation logoAnimation;
	private ImageView splashLogo;
	/**
	 * True only when the chosen or saved region code equals "048"; it makes logon pass mode 0 to
	 * the login call instead of 1.
	 */
	private boolean isVnRegion = false;
	/**
	 * Set to true by runStartupChecks whenever no forced-update dialog is shown (mode not 1,
	 * version not lower, or any parse error); only then does the splash give way to the tab panel.
	 */
	private boolean loadFailed = false;
	/**
	 * Deduplicated SSIDs from the latest scan; selectedSsidIndex and the list dialog's positions
	 * index into this array.
	 */
	private String[] ssidList;
	private Button ssidButton;
	private Button regionButton;
	private TextView currentWifiText;
	private String selectedSsid;
	private Dialog ssidDialog;
	private RelativeLayout changeLanguageLayout;
	private AdapterView.OnItemClickListener ssidClickListener;
	private ProgressDialog progressDialog;
	private RelativeLayout changeWifiTab;
	private RelativeLayout activateTab;
	private RelativeLayout loginTab;
	private LinearLayout changeWifiPanel;
	private LinearLayout activatePanel;
	private LinearLayout loginPanel;
	private ImageView changeWifiIcon;
	private ImageView activateIcon;
	private ImageView loginIcon;
	private TextView changeWifiLabel;
	private TextView activateLabel;
	private TextView loginLabel;
	private ImageView triangleIndicator;
	/**
	 * Tab index shared by the tab methods: 0 is Wi-Fi change, 1 activation, 2 login; it starts on
	 * login.
	 */
	private int currentTab = 2;
	private String regionName;
	private String regionCode;
	/**
	 * -1 means no network from the current list is chosen; the change_wifi click only offers to
	 * send settings when this is above -1.
	 */
	private int selectedSsidIndex = -1;
	/**
	 * Quote-stripped SSID of the connected Wi-Fi, left empty until updateWifiStatus sees a
	 * connected Wi-Fi network; the startup checks test it against the "Vendor" plus four digits
	 * pattern to pick the first tab.
	 */
	private String currentSsid = "";
	/**
	 * Set when changeWifi starts a scan; the receiver checks it to decide whether to open the SSID
	 * list dialog and close the progress dialog.
	 */
	private boolean scanning = false;

    /**
     * Request code 65535 lets EasyPermissions call this method again once location is granted; 121
     * is the request code onActivityResult matches to read the chosen region.
     */
    @AfterPermissionGranted(65535)
    private void openRegionSelection(){
        String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION};
		if (EasyPermissions.hasPermissions(this, perms)) {
			Intent intent = new Intent(this, ActivitySelectRegion.class);
			startActivityForResult(intent, 121);
		} else {
			EasyPermissions.requestPermissions(this, "Location Permission required to select regions",
					65535, perms);
		}
    }

	@Override
	public void onPermissionsGranted(int i, List<String> list) {
	}

	/**
	 * A denial leaves the screen unchanged; the user can tap again to be asked again.
	 */
	@Override
	public void onPermissionsDenied(int i, List<String> list) {
	}

	/*
	 * Login Task
	 */
	private static class LoginTask extends AsyncTask<Integer, String, LogonResponse> {

		private final WeakReference<ActivityLogin> activityRef;

		LoginTask(ActivityLogin parentActivity) {
			activityRef = new WeakReference<>(parentActivity);
		}

		/**
		 * Tries the login once and, only when CloudApi.baseUrl equals the shared AppPaths.cmsUrl,
		 * switches cmsUrl between the main and A05 servers after a failure. From the main server a
		 * failure switches to A05 and recurses; the second call returns from either the early exit
		 * or the A05 branch, so there are at most two attempts. From A05 a failure only switches
		 * cmsUrl for later logins and returns the failed response. integers[0] is the mode 0 or 1
		 * chosen by logon or onCreate.
		 */
		private LogonResponse tryLoginWithFallback(Integer... integers) {
			ActivityLogin parentActivity = activityRef.get();
			LogonResponse response = CloudApi.logOn(parentActivity.getApplicationContext(), integers[0], parentActivity.getEmail(), parentActivity.getPassword());

			//fallback only applies when the api uses the cms url
			if (!CloudApi.baseUrl.equals(AppPaths.cmsUrl)) {
				return response;
			}

			if (AppPaths.cmsUrl.equals(AppPaths.cmsA05Url)) {
				if (response == null || !response.isSuccess()) {
					//try non a05 server when a05 server fails
					AppPaths.cmsUrl = AppPaths.cmsMainUrl;
				}
				return response;
			} else if (response == null || !response.isSuccess()) {
				//try a05 server when non a05 server fails
				AppPaths.cmsUrl = AppPaths.cmsA05Url;
				return tryLoginWithFallback(integers);
			} else {
				return response;
			}
		}

		@Override
		protected LogonResponse doInBackground(Integer... integers) {
			// The activity may already be gone; a null result makes onPostExecute do nothing.
			if (activityRef.get() == null) {
				return null;
			}

			return tryLoginWithFallback(integers);
		}

		@Override
		protected void onPreExecute() {

			// progressBar is only bound after initViews, so a task started before that skips the
			// spinner.
			if (activityRef.get() == null || activityRef.get().progressBar == null) {
				return;
			}

			activityRef.get().progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected void onPostExecute(LogonResponse response) {

			ActivityLogin parentActivity = activityRef.get();
			if (parentActivity == null) {
				return;
			}

			if (parentActivity.progressBar != null) {
				parentActivity.progressBar.setVisibility(View.GONE);
			}

			// A null response only hides the spinner; no error is shown.
			if (response == null) {
				return;
			}

			// On success, the global label and scheme are set. A forced password change routes to
			// ActivityChangePswd and also passes the password; otherwise ActivityMain opens. Both
			// receive the user and project ids.
			if (response.isSuccess()) {
				Application.appLabel = activityRef.get().getEmail();

				Application.appScheme = response.getProjectId();
				Intent intent;
				if (response.isForceChangePwd()) {
					intent = new Intent(parentActivity, ActivityChangePswd.class);
					intent.putExtra("pswd", parentActivity.getPassword());
					intent.putExtra("user_id", parentActivity.getEmail());
					intent.putExtra("project_id", response.getProjectId());
				} else {
					intent = new Intent(parentActivity, ActivityMain.class);
					intent.putExtra("user_id", parentActivity.getEmail());
					intent.putExtra("project_id", response.getProjectId());
				}


                // These saved values drive the next launch: onCreate logs in automatically when
                // "logged_in" is "1" and a password is stored, and the startup checks use the flag
                // to choose the first tab.
                StorageUtils.putPreference(parentActivity.getApplicationContext(), "email", activityRef.get().getEmail(), "GenInfo");
                StorageUtils.putPreference(parentActivity.getApplicationContext(), "password", activityRef.get().getPassword(), "GenInfo");
                StorageUtils.putPreference(parentActivity.getApplicationContext(), "region", activityRef.get().regionName, "GenInfo");
                StorageUtils.putPreference(parentActivity.getApplicationContext(), "region_code", activityRef.get().regionCode, "GenInfo");
                StorageUtils.putPreference(parentActivity.getApplicationContext(), "logged_in", "1", "GenInfo");
                // "email_uploaded" is read as one string and checked with contains, so any stored
                // text that includes the email, not only an exact match, sets isUploaded.
                String upload = StorageUtils.getPreference(parentActivity.getApplicationContext(), "email_uploaded", "GenInfo");
				if (upload.contains(parentActivity.getEmail())) {
						intent.putExtra("isUploaded", true);
                }
				// finish runs after startActivity so that Back from the next screen does not
				// return to this login screen.
				DeviceUtils.onLoggedIn(activityRef.get());
				parentActivity.startActivity(intent);
				parentActivity.finish();
			} else {
				response.showError(activityRef.get());
			}
		}

	}

    /**
     * Hides the keyboard for both fields, then logs in only when a region code is known. For
     * example, region code "048" runs mode 0 and any other code runs mode 1. With no region, a
     * message dialog asks for one instead.
     */
    private void logon() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }

        if (regionCode != null && !regionCode.isEmpty()) {
            LoginTask task = new LoginTask(this);
            if (isVnRegion) {
				task.execute(0);
            } else {
            	task.execute(1);
            }
        } else {
			MessageDialog msgDialog = new MessageDialog(this, 1);
			DialogHelper.showMessageRes(msgDialog, R.string.logon_no_region);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request 121 from openRegionSelection is handled. The region is updated in memory
		// and on the button; it is written to preferences only after a successful login.
		if (requestCode == 121) {
			if (resultCode == RESULT_OK) {
				regionCode = intent.getStringExtra("region");
				regionName = intent.getStringExtra("region_name");
				regionButton.setText(regionName);
				isVnRegion = regionCode.equals("048");
			}
		}
	}

	/**
	 * Restores the region and email saved by the last successful login. The button keeps its
	 * layout text when no region name is stored, and isVnRegion is recomputed from the stored
	 * code.
	 */
	private void loadSavedSettings() {
		regionName = StorageUtils.getPreference(this.getApplicationContext(), "region", "GenInfo");
        regionCode = StorageUtils.getPreference(this.getApplicationContext(), "region_code", "GenInfo");
		if (regionName != null && !regionName.isEmpty()) {
			regionButton.setText(regionName);
		}
		isVnRegion = regionCode.equals("048");

		emailField.setText(StorageUtils.getPreference(this.getApplicationContext(), "email", "GenInfo"));
        tcText.setText(R.string.button_tc);
		forgetPswdButton.setText(R.string.button_forget_pswd);
	}

	private String getPassword() {
		return passwordField.getText().toString();
	}

	private String getEmail() {
		return emailField.getText().toString();
	}

	/**
	 * Animates the splash logo and then, on a worker thread, makes sure config files exist,
	 * applies any pending config update and reads the forced-update entry. After a two-second
	 * pause it either leaves a forced-update dialog in place or fades into the tab panel. Each
	 * view change is posted with runOnUiThread because views may only be touched on the UI thread.
	 */
	private void runStartupChecks(){
		splashLogo.startAnimation(logoAnimation);
    	new Thread() {
            public void run() {
                /*
                 * Check existence of config, if cannot, copy from locals.
                 */
                final String configFilePath = AppPaths.filesDir + "config";
	    		final String configUpdatePath = AppPaths.filesDir + "config_update";
	    		File fileConfig = new File(AppPaths.filesDir, "config");
	    		// On first run, the bundled raw resources are copied in as config, config_update
	    		// and ref_data.txt.
	    		if (!fileConfig.exists()) {
					StorageUtils.copyRawResourceToFile(getApplicationContext(), R.raw.config_cms_android, AppPaths.filesDir, "config");
					StorageUtils.copyRawResourceToFile(getApplicationContext(), R.raw.config_cms_android, AppPaths.filesDir, "config_update");
					StorageUtils.copyRawResourceToFile(getApplicationContext(), R.raw.ref_data, AppPaths.filesDir, "ref_data.txt");
	    		}

		    	String currentVersion = StorageUtils.getPreference(getApplicationContext(), "appVer", "GenInfo");
		    	String minVersion = "1.0.4";
		    	// For example, a saved "appVer" of "1.0.3" is lower than "1.0.4", so all three
		    	// files are overwritten again from the bundled copies.
		    	boolean isOldVersion = DeviceUtils.isVersionLower(currentVersion, minVersion);

	    		if (isOldVersion) {
					StorageUtils.copyRawResourceToFile(getApplicationContext(), R.raw.config_cms_android, AppPaths.filesDir, "config");
					StorageUtils.copyRawResourceToFile(getApplicationContext(), R.raw.config_cms_android, AppPaths.filesDir, "config_update");
					StorageUtils.copyRawResourceToFile(getApplicationContext(), R.raw.ref_data, AppPaths.filesDir, "ref_data.txt");
	    		}

		    	String config = StorageUtils.readFileToString(configFilePath);
	    		/*
	    		 * Check existence config update
	    		 */
	    		File configUpdate = new File(configUpdatePath);
	    		// A non-empty config_update that differs from config replaces it on disk and in
	    		// memory, so the force-update check below reads the newest content. Read errors
	    		// are swallowed and the old config is kept.
	    		if (configUpdate.exists()) {
		    		String configUpdateString = StorageUtils.readFileToString(configUpdatePath);
		    		try{
		    			if (configUpdateString.length() > 0) {
                            if (!config.equals(configUpdateString)) {
                                StorageUtils.writeStringToFile(configFilePath, configUpdateString);
                                config = configUpdateString;
                            }
                        }
		    		}
		    		catch(Exception e){
		    		}
	    		}
	    		/*
	    		 * Check force update
	    		 */
	    		JsonObject forceUpdate = null;
	    		String forceUpdateTargetVersion;
	    		final String forceMessage;
	    		final String forceLink;
	    		try {
	    			// Takes the first object of the "forceUpdate" array. Any missing key, wrong
	    			// type or parse failure lands in the catch and is treated as no forced update.
	    			forceUpdate = new JsonParser().parse(config).getAsJsonObject().getAsJsonArray("forceUpdate").get(0).getAsJsonObject();
	    			int mode = forceUpdate.get("forceUpdate").getAsInt();

	    			// A forced update needs mode 1 and an installed version lower than
	    			// forceUpdateTargetVersion. The message is looked up under the saved locale
	    			// key.
	    			if (mode == 1) {
	    				//force
	    				forceUpdateTargetVersion = forceUpdate.get("forceUpdateTargetVersion").getAsString();
	    				String currentVer = DeviceUtils.getAppVersion(getApplicationContext());

	    				if(DeviceUtils.isVersionLower(currentVer, forceUpdateTargetVersion)){
		    				String locale = DeviceUtils.getSavedLocale(getApplicationContext());
		    				forceMessage = forceUpdate.get("forceUpdateMessage").getAsJsonObject().get(locale).getAsString();
		    				forceLink = forceUpdate.get("forceUpdateLink").getAsString();

		    				runOnUiThread(new Runnable() {

		    				    @Override
		    				    public void run() {
									MessageDialog msgDialog = new MessageDialog(ActivityLogin.this, 1);

									msgDialog.setMessage(forceMessage);
									// Confirming opens forceLink in a browser and closes this
									// screen; cancelling also closes it. Either way the user
									// cannot reach login from this dialog.
									msgDialog.setConfirmButton(R.string.msg_yes, msgDialog.new DismissClickListener() {
										@Override
										public void onClick(View v) {
											super.onClick(v);
											Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forceLink));
											startActivity(browserIntent);
											finish();
										}
									});

									msgDialog.show();
									msgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									});

									msgDialog.show();
		    				    }
		    				});
	    				}
	    				else{
	    					// No update is needed, so loadFailed lets the splash proceed to the
	    					// tab panel.
	    					loadFailed = true;
	    				}
	    			}
	    			else{
	    				loadFailed = true;
	    			}
	    		}
	    		catch (Exception e) {
					loadFailed = true;
				}

	    		try {
	    			// Keeps the splash on screen for two seconds after the checks finish before
	    			// the panel appears.
	    			Thread.sleep(2000);
				} catch (Exception e) {}

	    		// When a forced-update dialog was shown, loadFailed stays false and the splash is
	    		// never replaced.
	    		if(loadFailed){
	    			runOnUiThread(new Runnable(){
	    				public void run(){
	    	    			Animation fadeout = AnimationUtils.loadAnimation(ActivityLogin.this,R.anim.fade_out_slow);
	    	    			Animation fadein = AnimationUtils.loadAnimation(ActivityLogin.this, R.anim.fade_in_slow);
	    	    			fadeout.setFillAfter(true);
	    	    			fadein.setFillAfter(true);
	    	    			fadein.setFillBefore(true);
	    	    	    	// Once the panel has faded in, the triangle slides from x 0 to the tab
	    	    	    	// chosen below. It uses the same rule: login when logged in and the
	    	    	    	// SSID does not match, otherwise Wi-Fi.
	    	    	    	fadein.setAnimationListener(new Animation.AnimationListener(){
	    						@Override
	    						public void onAnimationEnd(Animation animation) {
	    							//move the indicator
                                    String isLoginStatus = StorageUtils.getPreference(getApplicationContext(), "logged_in", "GenInfo");
	    							if (isLoginStatus != null && !isLoginStatus.isEmpty()) {
	    								if (!currentSsid.matches("Vendor[0-9]{4}")) {
	    									//at login page
		    								slideIndicator(0, (DialogHelper.screenWidth / 6) * 5 - triangleIndicator.getWidth() / 2);
	    								} else {
		    								//at wifi page
		    								slideIndicator(0, DialogHelper.screenWidth / 6 - triangleIndicator.getWidth() / 2);
	    								}
	    							} else {
	    								//at wifi page
	    								slideIndicator(0, DialogHelper.screenWidth / 6 - triangleIndicator.getWidth() / 2);
	    							}
	    						}

	    						@Override
	    						public void onAnimationRepeat(Animation animation) {}

	    						@Override
	    						public void onAnimationStart(Animation animation) {}
	    	    	    	});
	    	    			logonLayout.setVisibility(View.VISIBLE);
	    	    			logonLayout.startAnimation(fadein);
	    	    			splashLayout.startAnimation(fadeout);

	    	    			//check logged in status
	    	    			String isLoginStatus = StorageUtils.getPreference(getApplicationContext(), "logged_in", "GenInfo");
	    	    			// Never having logged in, or being connected to a network whose SSID
	    	    			// matches the pattern, opens the Wi-Fi tab. Otherwise the panel stays
	    	    			// on currentTab, the login tab.
	    	    			if (isLoginStatus == null || isLoginStatus.isEmpty() || currentSsid.matches("Vendor[0-9]{4}")) {
	    	    				//move to change wifi panel
	    	    				hideTab(currentTab);
	    	    				changeWifiPanel.setVisibility(View.VISIBLE);
	    	    				Glide.with(ActivityLogin.this).load(R.drawable.changewifi_w).into(changeWifiIcon);
	    	    				changeWifiLabel.setTextColor(Color.parseColor("#ffffff"));
	    	    				currentTab = 0;
	    	    			}
	    	    		}
	    	    	});
	    		}
            }
    	}.start();
	}

	/**
	 * *******show and hide tab***********
	 */

	private void hideTab(int tabId){
		switch(tabId){
			case 0:
				// change wifi tab
				changeWifiPanel.setVisibility(View.GONE);
    			Glide.with(ActivityLogin.this).load(R.drawable.changewifi_g).into(changeWifiIcon);
    			changeWifiLabel.setTextColor(Color.parseColor("#a7a7a7"));
				break;
			case 1:
				// activate tab
				activatePanel.setVisibility(View.GONE);
    			Glide.with(ActivityLogin.this).load(R.drawable.activate_g).into(activateIcon);
    			activateLabel.setTextColor(Color.parseColor("#a7a7a7"));
				break;
			case 2:
				//login tab
				loginPanel.setVisibility(View.GONE);
    			Glide.with(ActivityLogin.this).load(R.drawable.login_g).into(loginIcon);
    			loginLabel.setTextColor(Color.parseColor("#a7a7a7"));
				break;
		}
	}

	/**
	 * Does nothing when already on Wi-Fi. The old tab is hidden and the indicator animated from it
	 * before currentTab is overwritten, because both need the old index.
	 */
	private void showChangeWifiTab(){
		if(currentTab != 0){
			hideTab(currentTab);
			changeWifiPanel.setVisibility(View.VISIBLE);
			Glide.with(ActivityLogin.this).load(R.drawable.changewifi_w).into(changeWifiIcon);
			changeWifiLabel.setTextColor(Color.parseColor("#ffffff"));
			moveIndicatorToTab(currentTab, 0);
			currentTab = 0;
		}
	}

	private void showActivateTab(){
		if(currentTab != 1){
			hideTab(currentTab);
			activatePanel.setVisibility(View.VISIBLE);
			Glide.with(ActivityLogin.this).load(R.drawable.activate_w).into(activateIcon);
			activateLabel.setTextColor(Color.parseColor("#ffffff"));
			moveIndicatorToTab(currentTab, 1);
			currentTab = 1;
		}
	}

	/**
	 * Not private because ActivateTask calls it after a successful activation to move the user to
	 * login.
	 */
	final void showLoginTab(){
		if(currentTab != 2){
			hideTab(currentTab);
			loginPanel.setVisibility(View.VISIBLE);
			Glide.with(ActivityLogin.this).load(R.drawable.login_w).into(loginIcon);
			loginLabel.setTextColor(Color.parseColor("#ffffff"));
			moveIndicatorToTab(currentTab, 2);
			currentTab = 2;
		}
	}

	/**
	 * TranslateAnimation offsets are relative to the triangle's layout position. fillAfter keeps
	 * it at expectedX, since the view itself never moves.
	 */
	private void slideIndicator(int startX, int expectedX){
		 Animation slide = new TranslateAnimation(startX, expectedX, 0, 0);
        slide.setDuration(350);
        slide.setFillAfter(true);
        triangleIndicator.startAnimation(slide);
	}

	/**
	 * *************************Animation*****
	 */

	private void moveIndicatorToTab(int currentPosition, int moveTo){
		int screenWidth = DialogHelper.screenWidth;
        int startX;


        startX = screenWidth/6*(currentPosition*2+1) - triangleIndicator.getWidth()/2;
        slideIndicator(startX, screenWidth/6*(moveTo*2+1) - triangleIndicator.getWidth()/2);
	}



	@Override
    public void onResume() {
        super.onResume();
        // Refreshes the connected-network line each time the screen returns, such as after the
        // user picks a network in system Wi-Fi settings.
        updateWifiStatus();
    }

	/**
	 * Shows the connected SSID underlined and highlighted, or a not-connected message when the
	 * active network is not a connected Wi-Fi network. getSSID wraps names in double quotes, which
	 * are removed. With no connectivity service or no active network, the method returns before
	 * changing the text or attaching the settings link.
	 */
	private void updateWifiStatus() {
    	WifiManager mWifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (manager == null) {
			return;
		}

		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return;
		}

		if (networkInfo.getType()==ConnectivityManager.TYPE_WIFI && mWifiMgr != null && mWifiMgr.isWifiEnabled()) {
			//Connected to WiFi
			if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
				currentSsid = mWifiMgr.getConnectionInfo().getSSID();
				currentSsid = currentSsid.replace("\"", "");
				currentWifiText.setText(Html.fromHtml(getResources().getString(R.string.ssid_curr) + " <u>" + currentSsid + "</u>"));
				DialogHelper.highlightText(getApplicationContext(), currentWifiText, currentSsid);
			} else {
				currentWifiText.setText(R.string.ssid_not_connected);
			}
		} else {
			currentWifiText.setText(R.string.ssid_not_connected);
		}
        currentWifiText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
	}

	/**
	 * Sends new network settings to the device through CloudApi and reports the outcome in a
	 * toast.
	 */
	private static class ChangeWifiTask extends AsyncTask<String, Integer, String> {

        private final WeakReference<ActivityLogin> activityRef;
		private String password = "";

        ChangeWifiTask(ActivityLogin parentActivity) {
            activityRef = new WeakReference<>(parentActivity);
        }

        @Override
        protected String doInBackground(String... params) {

            if (activityRef.get() == null) {
                return null;
            }

            String mode = params[0];

            // Mode "1" sends "Ethernet" with an empty password; any other mode sends the chosen
            // SSID and the password read in onPreExecute.
            if (params[0].equals("1")) {
                return CloudApi.setWifiSsid(activityRef.get(), "Ethernet", "", "", mode);
            } else {
                return CloudApi.setWifiSsid(activityRef.get(), activityRef.get().selectedSsid, password, "", mode);
            }

        }

        @Override
        protected void onPreExecute() {

            if (activityRef.get() == null) {
                return;
            }

            activityRef.get().progressBar.setVisibility(View.VISIBLE);
            // The password is captured on the UI thread so doInBackground does not read the view.
            password = (activityRef.get().wifiPasswordField != null && activityRef.get().wifiPasswordField.getText()!=null) ? activityRef.get().wifiPasswordField.getText().toString() : "";
        }

        @Override
        protected void onPostExecute(String response) {

            if (response != null && activityRef.get() != null) {
                activityRef.get().progressBar.setVisibility(View.GONE);
                // Only a reply starting with "success" counts as success; an empty or other reply
                // shows the failure toast.
                if (!response.isEmpty() && response.startsWith("success")) {
                    try {
						DialogHelper.showToast(activityRef.get(), R.string.ssid_success);
                    } catch (Exception ignored) { }
                } else {
					DialogHelper.showToast(activityRef.get(), R.string.ssid_fail);
                }
            } else {
				activityRef.get().progressBar.setVisibility(View.GONE);
				DialogHelper.showToast(activityRef.get(), R.string.ssid_fail);
            }
        }

    }

	/**
	 * Request code 65534 re-runs this method once location is granted, which Wi-Fi scan results
	 * need. The receiver is registered before startScan so the results broadcast is not missed.
	 * The progress dialog shown here is dismissed by that receiver.
	 */
	@AfterPermissionGranted(65534)
	private void changeWifi() {

		hideKeyboard();

        String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION };
        if (EasyPermissions.hasPermissions(this, perms)) {

            this.registerReceiver(this.wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            scanning = true;
            WifiManager mWifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (mWifiMgr != null) {
                mWifiMgr.startScan();
            }
            progressDialog.show();

        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "Permission required for retrieving Wifi List",
                    65534, perms);
        }
	}

	/**
	 * Collapses scan results to unique SSIDs through a HashSet, so the array order is not the scan
	 * order. With no Wi-Fi service, the result is an empty array.
	 */
	private String[] scanSsids () {
		WifiManager mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scanResults;
		if (mWifiManager != null) {
			scanResults = mWifiManager.getScanResults();
		} else {
			scanResults = new ArrayList<>();
		}

		Set<String> ssidSet = new HashSet<>();
		for (ScanResult result : scanResults) {
			if (ssidSet.contains(result.SSID)){
				continue;
			}
			ssidSet.add(result.SSID);
		}
		return ssidSet.toArray(new String[0]);
	}

	private void hideKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(wifiPasswordField.getWindowToken(), 0);
		}
	}

	private void initActivateViews(){
		activationCodeField = findViewById(R.id.code_activate);
		activationEmailField = findViewById(R.id.email_activate);

        findViewById(R.id.activate).setOnClickListener(this);
        findViewById(R.id.detect_beacon_tv).setOnClickListener(this);

        // The keyboard's Done action on the email field submits the activation, like the activate
        // button.
        activationEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startActivation();
                    return true;
                }
                return false;
            }
        });
	}

    /**
     * Handles one scan-results broadcast: it rebuilds ssidList, refreshes the connected-network
     * line and re-finds selectedSsid in the new list, falling back to the "new SSID" label when it
     * is absent. It unregisters itself at the end, so each changeWifi call receives exactly one
     * broadcast.
     */
    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {

            ssidList = scanSsids();
            updateWifiStatus();

            if (!scanning) {
            	// Walks the list until selectedSsid is found. Each miss sets the index to -1, so
            	// an empty list leaves the previous index untouched.
            	for (int i = 0; i < ssidList.length; i++) {
            		if (ssidList[i].equals(selectedSsid)){
            			selectedSsidIndex = i;
            			break;
            		} else {
            			selectedSsidIndex = -1;
            		}
            	}
            	ssidButton.setText(selectedSsidIndex != -1?selectedSsid:getResources().getString(R.string.new_ssid));
            } else {
	            // the rescanned list may hold the chosen network at another place, or not at all
	            selectedSsidIndex = Arrays.asList(ssidList).indexOf(selectedSsid);
	            ssidButton.setText(selectedSsidIndex != -1 ? selectedSsid : getResources().getString(R.string.new_ssid));

				// The list dialog preselects the found index. Its clicks go to ssidClickListener,
				// which stores the choice and closes this dialog.
				ssidDialog = DialogHelper.showListDialog(ActivityLogin.this, ssidList, R.string.new_ssid, selectedSsidIndex, ssidClickListener, null);

				progressDialog.dismiss();
            }

            unregisterReceiver(wifiScanReceiver);
        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.region:
            	openRegionSelection();
            	break;
            case R.id.logon:
                logon();
                break;
            case R.id.forget_pswd:
	            Intent intent = new Intent(ActivityLogin.this, ActivityForgetPswd.class);
	            intent.putExtra("email", emailField.getText().toString());
	            startActivity(intent);
                break;
            case R.id.tc:
                DialogHelper.openUrl(this, "http://www.vendor.example/m/legal/#cloud");
                break;
            case R.id.ssid:
                changeWifi();
                break;
            case R.id.change_wifi:
            	AlertDialog.Builder changeWifiDialog = new AlertDialog.Builder(this);

            	// The confirmation message shows the chosen SSID and the typed password. "Yes"
            	// sends them with mode "0"; with nothing chosen, only a notice is shown.
            	if (selectedSsidIndex > -1) {
                    changeWifiDialog.setMessage(getString(R.string.ssid_confirm)
                            + getString(R.string.ssid) + ": " + selectedSsid + "\n"
                            + getString(R.string.edit_pswd) + ": " + wifiPasswordField.getText().toString());
                    changeWifiDialog.setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							new ChangeWifiTask(ActivityLogin.this).execute("0");
							dialogInterface.dismiss();
						}
					});
					changeWifiDialog.setNegativeButton(getString(R.string.msg_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
				} else {
					changeWifiDialog.setMessage(getString(R.string.ssid_no_name));
					changeWifiDialog.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
				}
            	changeWifiDialog.create().show();
				break;
			case R.id.activate:
				startActivation();
				break;
			case R.id.detect_beacon_tv:
				startActivity(new Intent(this, ActivityConfigCPBeacon.class));
				break;
			case R.id.change_language_ll:
				startActivity(new Intent(this, ActivityChangeLanguage.class));
				break;
			case R.id.button_change_wifi:
				// The change-language link is visible only on the Wi-Fi tab and hidden on the
				// other two.
				changeLanguageLayout.setVisibility(View.VISIBLE);
				showChangeWifiTab();
				break;
			case R.id.button_activate:
				changeLanguageLayout.setVisibility(View.INVISIBLE);
				showActivateTab();
				break;
			case R.id.button_login:
				changeLanguageLayout.setVisibility(View.INVISIBLE);
				showLoginTab();
				break;
        }
    }

    /**
     * Starts the activation, which reads both fields in onPreExecute, then hides the keyboard.
     */
    private void startActivation() {
        new ActivateTask(this).execute();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if( imm != null ) {
			imm.hideSoftInputFromWindow(activationCodeField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(activationEmailField.getWindowToken(), 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is applied before setContentView so the inflated layout uses the saved
		// language.
		DeviceUtils.setAppLocale(this.getApplicationContext(), DeviceUtils.getSavedLocale(this.getApplicationContext()));
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.logon);

        overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);

        DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		/*
		 * Init layout variables
		 */
		initViews();

		/*
		 * Set Tab Listener
		 */
		setTabClickListeners();

		/*
		 * Init Wifi
		 */
		initWifiViews();

		/*
		 * Init Activate
		 */
		initActivateViews();

		/*
		 * Init Login
		 */
		initLoginViews();

		//run checks
        runStartupChecks();

		// Created after the startup checks begin but before any user tap, so it is ready when
		// changeWifi shows it.
		progressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Getting WiFi List ... ");

		String loggedIn = StorageUtils.getPreference(this, "logged_in", "GenInfo");
		// Logs in automatically with the saved email, password and region on a launch after a
		// successful login. Mode 0 or 1 is chosen by region code, as in logon, and the success
		// path finishes this screen.
		if (loggedIn != null && loggedIn.equals("1")) {
            emailField.setText(StorageUtils.getPreference(this, "email", "GenInfo"));
			String pswd = StorageUtils.getPreference(this, "password", "GenInfo");
			if (pswd != null && pswd.length() > 0) {
				passwordField.setText(StorageUtils.getPreference(this, "password", "GenInfo"));
	            String rCode = StorageUtils.getPreference(this, "region_code", "GenInfo");
				if (rCode.equals("048")) {
					new LoginTask(this).execute(0);
				} else {
					new LoginTask(this).execute(1);
				}
            }
		}
	}

	private void initWifiViews(){
        wifiPasswordField = findViewById(R.id.pswd_change_wifi);
		// Masks the Wi-Fi password input with a password transformation while keeping the default
		// typeface.
		wifiPasswordField.setTypeface(Typeface.DEFAULT);
		wifiPasswordField.setTransformationMethod(new PasswordTransformationMethod());

        ssidButton = (Button) findViewById(R.id.ssid);
        ssidButton.setText(R.string.new_ssid);
		currentWifiText = (TextView) findViewById(R.id.current_wifi);
        findViewById(R.id.change_wifi).setOnClickListener(this);
        ssidButton.setOnClickListener(this);

		// position indexes ssidList as passed to the list dialog, so the dialog must have been
		// built from the same array.
		ssidClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (ssidList != null) {
					selectedSsidIndex = position;
					selectedSsid = ssidList[position];
					ssidButton.setText(selectedSsid);
					ssidDialog.dismiss();
				}
			}
		};
	}

	private void initLoginViews(){
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.pswd);
		forgetPswdButton = (Button) findViewById(R.id.forget_pswd);
		regionButton = (Button) findViewById(R.id.region);

        // Must follow binding the four login views because it writes into emailField and
        // regionButton, and it also sets texts on tcText from initViews.
        loadSavedSettings();

		findViewById(R.id.logon).setOnClickListener(this);
        forgetPswdButton.setOnClickListener(this);
        // Done on the password keyboard runs the same logon as the button.
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
				logon();
                return true;
            }
            return false;
        });
        regionButton.setOnClickListener(this);
	}

	private void setTabClickListeners(){
		changeWifiTab.setOnClickListener(this);
        activateTab.setOnClickListener(this);
        loginTab.setOnClickListener(this);
	}

	private void initViews(){

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

		logonLayout = (RelativeLayout) findViewById(R.id.logon_rl);
        splashLayout = (RelativeLayout) findViewById(R.id.splash);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        tcText = (TextView) findViewById(R.id.tc);
        tcText.setOnClickListener(this);
        changeLanguageLayout = (RelativeLayout) findViewById(R.id.change_language_ll);
        changeLanguageLayout.setOnClickListener(this);
        splashLogo = (ImageView) findViewById(R.id.logo_splash);
		logoAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_top);
        logoAnimation.setFillAfter(true);
        changeWifiTab = (RelativeLayout) findViewById(R.id.button_change_wifi);
        activateTab = (RelativeLayout) findViewById(R.id.button_activate);
        loginTab = (RelativeLayout) findViewById(R.id.button_login);
        changeWifiPanel = (LinearLayout) findViewById(R.id.change_wifi_ll);
        activatePanel = (LinearLayout) findViewById(R.id.activate_ll);
        loginPanel = (LinearLayout) findViewById(R.id.login_ll);
        changeWifiIcon = (ImageView) findViewById(R.id.image_change_wifi);
        ViewGroup.LayoutParams imageParams = changeWifiIcon.getLayoutParams();
        // Icons are square, sized from the shorter side. For example, a 1080x1920 portrait display
        // uses 1080/12 = 90 px, and a landscape one uses height/15.
        int sizeIcon = width>height?(height/15):(width/12);
        imageParams.height = sizeIcon;
        imageParams.width = sizeIcon;
        activateIcon = (ImageView) findViewById(R.id.image_setting);
        imageParams = activateIcon.getLayoutParams();
        imageParams.height = sizeIcon;
        imageParams.width = sizeIcon;
        loginIcon = (ImageView) findViewById(R.id.image_login);
        imageParams = loginIcon.getLayoutParams();
        imageParams.height = sizeIcon;
        imageParams.width = sizeIcon;
        changeWifiLabel = (TextView) findViewById(R.id.text_change_wifi);
        activateLabel = (TextView) findViewById(R.id.text_setting);
        loginLabel = (TextView) findViewById(R.id.text_login);
        triangleIndicator = (ImageView) findViewById(R.id.triangle);
	}

	/**
	 * Activates with a code and email through CloudApi, then offers to stay or go to login.
	 */
	static class ActivateTask extends AsyncTask<String, Integer, ActivateResponse> {
		final WeakReference<ActivityLogin> activityRef;
		private String activationCode = "";
		private String email = "";

		ActivateTask(ActivityLogin parentActivity) {
			activityRef = new WeakReference<>(parentActivity);
		}

		@Override
		protected void onPreExecute() {
			if (activityRef.get() == null) {
				return;
			}

			activityRef.get().progressBar.setVisibility(View.VISIBLE);
			// Both fields are read on the UI thread so doInBackground only works on the copied
			// strings; a null text becomes "".
			activationCode = activityRef.get().activationCodeField.getText() != null ? activityRef.get().activationCodeField.getText().toString() : "";
			email = activityRef.get().activationEmailField.getText() != null ? activityRef.get().activationEmailField.getText().toString() : "";
		}

		@Override
		protected ActivateResponse doInBackground(String... strings) {
			return CloudApi.activateWithDevice(activationCode, email);
		}

		@Override
		protected void onPostExecute(ActivateResponse response) {
			if (activityRef.get() == null) {
				return;
			}

			activityRef.get().progressBar.setVisibility(View.GONE);
			if (response != null) {
				// On success, "stay" clears both fields, and "login" puts the email from the
				// response into the login field and switches to the login tab. Each button
				// rechecks the weak reference because the dialog can outlive the activity.
				if (response.isSuccessful()) {
					MessageDialog msgDialog = new MessageDialog(activityRef.get(), 3);

					msgDialog.setCancelButton(R.string.msg_stay, msgDialog.new DismissClickListener() {
						@Override
						public void onClick(View v) {
							super.onClick(v);
							ActivityLogin activity = activityRef.get();
							if (activity == null) {
								return;
							}
							activity.activationCodeField.setText("");
							activity.activationEmailField.setText("");
						}
					});
					msgDialog.setOkButton(R.string.msg_login, msgDialog.new DismissClickListener() {
						@Override
						public void onClick(View v) {
							super.onClick(v);
							if (activityRef.get() == null) {
								return;
							}
							activityRef.get().emailField.setText(response.getEmail());
							activityRef.get().showLoginTab();
						}
					});
					// The response's message is shown as HTML with the returned email highlighted.
					msgDialog.setHighlightedMessage(Html.fromHtml(response.getErrMsg()), response.getEmail());
					msgDialog.show();
				} else {
					// A failed activation shows the response's own alert; a null response only
					// hides the spinner.
					response.alert(activityRef.get());
				}
			}


		}

	}
}
