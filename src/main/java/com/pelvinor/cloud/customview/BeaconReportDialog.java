/*
 * Collects a field report for one beacon: name, phone, location number and at least one camera
 * capture, then uploads it. Captures arrive through addCapture. CaptureImageTask saves each bitmap
 * to a cache JPEG and adds a 200 by 200 thumbnail. The thumbnail's content description holds the
 * JSON of a CapturedImage. That JSON string is the key shared by captureViews, the preview dialog,
 * removeCapture and UploadReportTask. Submit validates, then the upload task updates the beacon
 * status, uploads each capture and closes the dialog.
 */
package com.pelvinor.cloud.customview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.utilities.response.BaseResponse2;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.test.BeaconListResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BeaconReportDialog extends Dialog implements View.OnClickListener {

    /**
     * Enabled only while the confirm checkbox is checked.
     */
    private View submitView;
    private final BeaconListResponse.BeaconItem beacon;
    private final ProgressDialog progressDialog;
    /**
     * Thumbnails in the order they were added, one per capture; each view's content description is
     * its CapturedImage JSON.
     */
    private List<ImageView> captureViews = new ArrayList<>();
    private final LinearLayout photoContainer;
    private final EditText nameInput;
    private final EditText phoneInput;
    private final EditText locationInput;

    public BeaconReportDialog(Context context, BeaconListResponse.BeaconItem beacon) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            setOwnerActivity(activity);
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
        }
        this.progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
        // Back press and outside taps do not close this dialog. Only dismiss_tv or a finished
        // upload does.
        setCancelable(false);
        this.beacon = beacon;
        setContentView(R.layout.beacon_report_dialog);
        this.photoContainer = findViewById(R.id.photo_ll);
        this.nameInput = findViewById(R.id.name_et);
        nameInput.requestFocus();
        this.phoneInput = findViewById(R.id.telno_et);
        this.locationInput = findViewById(R.id.locno_et);
        CheckBox confirmBox = findViewById(R.id.confirm_cb);
        confirmBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                submitView.setEnabled(isChecked);
            }
        });

        ((TextView) findViewById(R.id.bid_tv)).setText(beacon.ibeaconId);

        findViewById(R.id.capture_iv).setOnClickListener(this);
        submitView = findViewById(R.id.submit_tv);
        // Sets the starting state to match the checkbox, because the listener only fires on later
        // changes.
        submitView.setEnabled(confirmBox.isChecked());
        submitView.setOnClickListener(this);
        findViewById(R.id.dismiss_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.capture_iv:
                // The camera result goes to the owner activity with request code 152, not to this
                // dialog. A thumbnail appears only once a bitmap is passed back through
                // addCapture.
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With no owner activity (the context was not an Activity), tapping capture does
                // nothing.
                if (getOwnerActivity() != null) {
                    if (captureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        getOwnerActivity().startActivityForResult(captureIntent, 152);
                    }
                }
                break;
            case R.id.submit_tv:
                String tips = null;
                // Checks run in order and only the first failure is shown. GPS comes first, so
                // complete input is still rejected while the GPS provider is off.
                LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gpsEnabled) {
                    tips = "GPS not on";
                } else if (isEmpty(nameInput)) {
                    tips = "Invalid Name Input";
                } else if (isEmpty(phoneInput)) {
                    tips = "Invalid Phone Number Input";
                } else if (isEmpty(locationInput)) {
                    tips = "Invalid Location Number Input";
                } else if (captureViews == null || captureViews.size() <= 0) {
                    tips = "Invalid Captures";
                }
                if (tips != null) {
                    Toast.makeText(getContext(), tips, Toast.LENGTH_SHORT).show();
                } else {
                    // The order name, phone, location becomes params[0], params[1] and params[2]
                    // in doInBackground.
                    new UploadReportTask().execute(nameInput.getText().toString(), phoneInput.getText().toString(),locationInput.getText().toString());
                }
                break;
            case R.id.dismiss_tv:
                this.dismiss();
                break;
        }
    }

    /**
     * A null bitmap is ignored; otherwise the save and the thumbnail creation happen
     * asynchronously.
     */
    public void addCapture(Bitmap bitmap) {
        if (bitmap != null) {
            new CaptureImageTask().execute(bitmap);
        }
    }

    /**
     * Matches by exact string equality of content descriptions, so every thumbnail with that JSON
     * is removed. The loop walks the old list while removing from a copy, which avoids a
     * ConcurrentModificationException. A matching view that is not a child of photoContainer stays
     * in the list.
     */
    public void removeCapture(String capturedImageContent) {
        List<ImageView> remaining = new ArrayList<>(captureViews);
        for (ImageView view : captureViews) {
            if (view.getContentDescription().toString().equals(capturedImageContent)) {
                if (view.getParent() == photoContainer) {
                    photoContainer.removeView(view);
                    remaining.remove(view);
                }
            }
        }
        captureViews = new ArrayList<>(remaining);
    }

    /**
     * Counts a missing view or zero-length text as empty; whitespace-only input passes.
     */
    private boolean isEmpty(EditText editText) {
        return editText == null || editText.getText() == null || editText.getText().length() <= 0;
    }

    private class UploadReportTask extends AsyncTask<String, String, Integer> {
        /**
         * Filled on the UI thread in onPreExecute, so the background work reads no views.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        protected Integer doInBackground(String... params) {
            publishProgress("Updating Battery Information ...");
            // The status update runs once, before any image and before the beacon id is checked.
            CloudApi.updateBeaconStatus(beacon);
            int success = 0;
            for (int i = 0; i < paths.size(); i++) {
                publishProgress("Uploading Images (" + (i + 1) + "/" + paths.size() + ") ...");
                // The id must have at least three underscore-separated parts. For example,
                // "X_12_34" gives majorMinor "12_34". With fewer parts the task returns null and
                // the dialog shows "Beacon Id Invalid".
                String[] idParts = beacon.ibeaconId.split("_");
                if (idParts.length <= 2) {
                    return null;
                }
                String majorMinor = idParts[1] + "_" + idParts[2];
                // Decodes the stored JSON back into a CapturedImage to get the cached file path.
                String mediaPath = new Gson().fromJson(paths.get(i), CapturedImage.class).path;
                BaseResponse2 apiResult = CloudApi.uploadBeaconMedia(getContext(), mediaPath, params[0], params[1], params[2], majorMinor);
                // A null or unsuccessful response is not counted, and the loop goes on to the next
                // image.
                if (apiResult != null && apiResult.isSuccess()) {
                    success++;
                }
            }
            // With three captures and two successful uploads this returns 2, and the toast reads
            // "(2/3)".
            return success;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (progressDialog != null) {
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setMessage("Uploading Report ... ");
                progressDialog.show();
            }
            String desc = locationInput.getText().toString();
            for (ImageView imageView : captureViews) {
                paths.add(imageView.getContentDescription().toString());
            }
        }

        @Override
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (success != null) {
                // The denominator is the thumbnail count when the upload finishes.
                Toast.makeText(getContext(), "Uploaded Operation Report Images(" + success + "/" + captureViews.size() + ")", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Beacon Id Invalid", Toast.LENGTH_SHORT).show();
            }
            dismiss();
        }
    }

    /**
     * Gson serializes this to JSON, and that JSON string identifies a capture across thumbnails,
     * preview and removal.
     */
    static class CapturedImage {
        String path;
    }

    private class CaptureImageTask extends AsyncTask<Bitmap, Void, CapturedImage> {
        @Override
        protected void onPostExecute(CapturedImage capturedImage) {
            super.onPostExecute(capturedImage);
            ImageView imageView = new ImageView(BeaconReportDialog.this.getOwnerActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 200);
            params.setMargins(10, 10, 10, 10);
            imageView.setLayoutParams(params);
            // This JSON is the key that removeCapture and UploadReportTask later read back.
            imageView.setContentDescription(new Gson().toJson(capturedImage));
            captureViews.add(imageView);
            photoContainer.addView(imageView);
            RequestOptions requestOptions = new RequestOptions().centerCrop();
            Glide.with(getOwnerActivity()).load(capturedImage.path).apply(requestOptions).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes this dialog to the preview so its delete button can call
                    // removeCapture.
                    new ImagePreviewDialog(getContext(), imageView.getContentDescription().toString(), BeaconReportDialog.this).show();
                }
            });
        }

        @Override
        protected CapturedImage doInBackground(Bitmap... params) {
            {
                int ratio = params[0].getWidth() / params[0].getHeight();
                Date date = new Date();
                // One Date feeds both the saved file name and the returned path, so they match:
                // cacheDir followed by "<millis>_tmp_upload.jpg".
                StorageUtils.saveBitmapAsJpeg(params[0], AppPaths.cacheDir + date.getTime() + "_tmp_upload.jpg");
                CapturedImage capturedImage = new CapturedImage();
                String id = beacon.ibeaconId;
                new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
                capturedImage.path = AppPaths.cacheDir + date.getTime() + "_tmp_upload.jpg";
                return capturedImage;
            }
        }
    }
}
