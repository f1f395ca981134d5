/*
 * Shows a splash screen with an animated logo while a background thread prepares the config files,
 * applies any pending config update and checks for a forced update before moving on to login. When
 * no config file exists, or the stored app version compares lower than 1.0.4, the bundled raw
 * resources are copied to "config", "config_update" and "ref_data.txt" in the app files directory.
 * The thread then reads config, swaps in config_update when that file differs and is non-empty,
 * and parses the JSON "forceUpdate" entry. If the running version is below the target version, a
 * dialog with a localized message is shown instead; otherwise, after a two-second pause, the login
 * activity starts and this one finishes.
 */
package com.pelvinor.cloud;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.StorageUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

public class ActivityCyPhyCMS extends Activity {
    /**
     * Set by the worker thread only when no forced update is needed, including when parsing fails;
     * after the pause it decides whether the thread opens the login screen.
     */
    private boolean goToLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cyphy_cms);

        ImageView logo = (ImageView) findViewById(R.id.logo);
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.bottom_top);
        animation.setFillAfter(true);
        // setFillAfter keeps the logo at the animation's end position instead of snapping back.
        logo.startAnimation(animation);

        // File and JSON work runs off the main thread; the dialog is built through runOnUiThread.
        new Thread() {
            public void run() {
                File configFile = new File(AppPaths.filesDir, "config");
                if(!configFile.exists()) {
                    StorageUtils.copyRawResourceToFile(getApplicationContext(),R.raw.config_cms_android,AppPaths.filesDir,"config");
                    StorageUtils.copyRawResourceToFile(getApplicationContext(),R.raw.config_cms_android,AppPaths.filesDir,"config_update");
                    StorageUtils.copyRawResourceToFile(getApplicationContext(),R.raw.ref_data,AppPaths.filesDir,"ref_data.txt");
                }

                // check version
                String version = StorageUtils.getPreference(getApplicationContext(),"appVer","GenInfo");
                // A stored version lower than 1.0.4 re-copies the bundled files over any existing
                // ones, so installs saved with an older version get the bundled defaults again.
                if (DeviceUtils.isVersionLower(version,"1.0.4")){
                    // copy from raw
                    StorageUtils.copyRawResourceToFile(getApplicationContext(),R.raw.config_cms_android,AppPaths.filesDir,"config");
                    StorageUtils.copyRawResourceToFile(getApplicationContext(),R.raw.config_cms_android,AppPaths.filesDir,"config_update");
                    StorageUtils.copyRawResourceToFile(getApplicationContext(),R.raw.ref_data,AppPaths.filesDir,"ref_data.txt");
                }

                String config = StorageUtils.readFileToString(AppPaths.filesDir + "config");
                // check config_update
                File configUpdateFile = new File(AppPaths.filesDir + "config_update");
                if(configUpdateFile.exists()) {
                    String configUpdate = StorageUtils.readFileToString(AppPaths.filesDir + "config_update");
                    try {
                        // An empty or identical config_update leaves config unchanged; otherwise
                        // its text overwrites the config file and is what gets parsed below. Any
                        // exception here is printed and skipped.
                        if(configUpdate.length() > 0 && !config.equals(configUpdate)) {
                            StorageUtils.writeStringToFile(AppPaths.filesDir + "config",configUpdate);
                            config = configUpdate;
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
                final String forceMessage;
                final String forceLink;
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject configRoot = parser.parse(config).getAsJsonObject();
                    // Only the first element of the "forceUpdate" array is read; a missing key,
                    // empty array or wrong type throws and falls to the catch, which sends the
                    // user on to login.
                    JsonObject forceUpdate = configRoot.getAsJsonArray("forceUpdate").get(0).getAsJsonObject();

                    if(forceUpdate.get("forceUpdate").getAsInt() == 1) {
                        String forceUpdateTargetVersion = forceUpdate.get("forceUpdateTargetVersion").getAsString();
                        // Example: if isVersionLower reports 1.0.3 below a target of 1.0.5, the
                        // dialog is shown and goToLogin stays false, so the thread does not open
                        // login after its pause.
                        if(DeviceUtils.isVersionLower(DeviceUtils.getAppVersion(getApplicationContext()),forceUpdateTargetVersion)) {
                            // The message object is keyed by the saved locale string; if that
                            // locale has no entry, the lookup yields null, getAsString throws, and
                            // the user goes to login instead.
                            forceMessage = forceUpdate.get("forceUpdateMessage").getAsJsonObject().get(DeviceUtils.getSavedLocale(getApplicationContext())).getAsString();
                            forceLink = forceUpdate.get("forceUpdateLink").getAsString();

                            // force update
                            runOnUiThread(new Runnable(){
                                public void run() {
                                    MessageDialog dialog = new MessageDialog(ActivityCyPhyCMS.this, 1);
                                    dialog.setMessage(forceMessage);
                                    // Confirming runs the base listener's onClick first, then
                                    // opens the update link in a viewing app and finishes this
                                    // activity.
                                    dialog.setConfirmButton(R.string.msg_yes, dialog.new DismissClickListener() {
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            Intent update = new Intent(Intent.ACTION_VIEW, Uri.parse(forceLink));
                                            startActivity(update);
                                            finish();
                                        }
                                    });
                                    dialog.show();
                                    // Cancelling the dialog also finishes the activity, so the
                                    // user cannot reach login from here without updating.
                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finish();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }else{
                            // no need force update
                            goToLogin = true;
                        }
                    }else{
                        // no need force update
                        goToLogin = true;
                    }
                } catch (Exception e) {
                    // exception, no need force update
                    goToLogin = true;
                }

                try {
                    // The pause keeps the splash visible even when setup is quick; an interrupt
                    // only ends the wait early.
                    sleep(2000);
                } catch (Exception e) { }

                if(goToLogin) {
                    Intent intent = new Intent(ActivityCyPhyCMS.this,ActivityLogin.class);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out_slow);
                    startActivity(intent);
                    finish();
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        // Returning false for Back without calling super skips the default handling, so the splash
        // cannot be left with the Back key.
        if (iKeyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }else{
            return super.onKeyDown(iKeyCode, event);
        }
    }
}
