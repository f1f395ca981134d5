/*
 * Lets a user request a password reset by email after choosing a region. The email can arrive
 * prefilled from the launching intent's "email" extra, and the region comes back from
 * ActivitySelectRegion through onActivityResult with request code 121. Tapping the reset button
 * checks that an email and a region name are present, then runs PasswordResetTask in the
 * background with 0 for region code "048" and 1 otherwise, showing a progress bar until the
 * response is alerted. Permission results are forwarded to EasyPermissions, whose callbacks here
 * take no action.
 */
package com.pelvinor.cloud;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.response.test.PswdResponse;
import com.pelvinor.cloud.view.ActivitySelectRegion;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivityForgetPswd extends Activity implements EasyPermissions.PermissionCallbacks {

    private EditText emailField;
    private ProgressBar progressBar;

    private Button regionButton;
    private Button forgetButton;

    private String initialEmail;
    private String regionName;
    /**
     * True only when the last returned region code equals "048"; it picks the integer sent with
     * the reset request.
     */
    private boolean isVnRegion = false;

    /**
     * Called by both the click handler and the reset task, so it returns whatever is in the field
     * at the moment of each call.
     */
    private String getEmail() { return emailField.getText().toString(); }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 121 matches the request code used when the region button starts ActivitySelectRegion; a
        // cancelled result leaves the previous region in place.
        if (requestCode == 121) {
            if (resultCode == Activity.RESULT_OK) {
                String region = data.getStringExtra("region");
                regionName = data.getStringExtra("region_name");
                regionButton.setText(regionName);
                // A result without a "region" extra clears the flag rather than keeping an earlier
                // choice, while regionName still takes whatever name came back.
                if (region == null) {
                    isVnRegion = false;
                } else {
                    isVnRegion = region.equals("048");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forgetpswd);


        Bundle extraData = getIntent().getExtras();
        // Without extras the field starts empty; with extras but no "email" key, getString gives
        // null and setText(null) likewise leaves it empty.
        if (extraData == null) {
            initialEmail = null;
        }else{
            // get the initial email username
            initialEmail = extraData.getString("email");
        }

        // Views must be bound before listeners are set, since setListeners uses the button fields.
        bindViews();
        setListeners();
    }

    private void bindViews() {
        forgetButton = (Button)findViewById(R.id.forget_pswd);
        emailField = (EditText)findViewById(R.id.email);
        emailField.setText(initialEmail);
        regionButton = (Button) findViewById(R.id.region);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {

    }

    /**
     * Sends the password reset request for the entered email.
     */
    private static class PasswordResetTask extends AsyncTask<Integer, Integer, PswdResponse> {


        /**
         * The weak reference lets the activity be collected if it is destroyed while the request
         * runs; each step checks it and does nothing once it is gone.
         */
        private final WeakReference<ActivityForgetPswd> activityRef;

        PasswordResetTask(ActivityForgetPswd activity){
            activityRef = new WeakReference<ActivityForgetPswd>(activity);
        }
        @Override
        protected PswdResponse doInBackground(Integer... region) {
            if(activityRef.get()==null) {
                return null;
            }else {
                // region[0] is the 0 or 1 chosen by the click handler from isVnRegion.
                return CloudApi.forgetPassword(region[0], activityRef.get().getEmail());
            }
        }

        @Override
        protected void onPreExecute() {
            if(activityRef.get() == null){
                return;
            }
            activityRef.get().progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final PswdResponse response) {
            if(activityRef.get() == null){
                return;
            }else {
                activityRef.get().progressBar.setVisibility(View.GONE);
                // A null response, as when the activity was already gone in doInBackground, gets
                // no alert.
                if (response != null) {
                    response.alert(activityRef.get());
                }
            }
        }

    }

    private void setListeners() {
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getEmail().isEmpty()) {
                    DialogHelper.showMessageRes(new MessageDialog(ActivityForgetPswd.this, 1), R.string.logon_invalid);
                } else {
                    // The email check comes first, so an empty email shows logon_invalid even when
                    // no region has been chosen either.
                    if (null == regionName || regionName.isEmpty()) {
                        DialogHelper.showMessageRes(new MessageDialog(ActivityForgetPswd.this, 1), R.string.logon_no_region);
                    } else {
                        // A new task is built on each tap, since an AsyncTask can be executed only
                        // once.
                        final PasswordResetTask resetTask = new PasswordResetTask(ActivityForgetPswd.this);
                        if (isVnRegion) {
                            resetTask.execute(0);
                        } else {
                            resetTask.execute(1);
                        }
                    }
                }
            }
        });
        regionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityForgetPswd.this, ActivitySelectRegion.class);
                startActivityForResult(intent, 121);
            }
        });
    }
}
