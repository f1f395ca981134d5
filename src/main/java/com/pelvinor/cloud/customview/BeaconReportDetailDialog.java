/*
 * Shows the details of one media report in a dialog. The constructor sizes the image view, binds
 * the text views and starts LoadDetailTask at once. That task shows the spinner, fetches the
 * detail by report id off the main thread, then fills the description, phone, GPS, creation time
 * and image. A null result closes the dialog.
 */
package com.pelvinor.cloud.customview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.model.MediaResponse;
import com.pelvinor.cloud.utilities.CloudApi;

import org.json.JSONObject;

public class BeaconReportDetailDialog extends Dialog implements View.OnClickListener {
    private final MediaResponse.ImageItem report;

    private final ProgressDialog progressDialog;
    private final ImageView reportImage;
    private final TextView descView;
    private final TextView timeView;
    private final TextView phoneView;
    private final TextView locationView;

    public BeaconReportDetailDialog(Context context, MediaResponse.ImageItem report) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stays 0 when the context is not an Activity, so the image view is then laid out as 0 by
        // 0.
        int imageSize = 0;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            setOwnerActivity(activity);

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            // A third of the screen width, used for both sides: a 1080 px wide display gives a 360
            // by 360 image.
            imageSize = point.x / 3;
        }
        setCanceledOnTouchOutside(true);
        this.progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
        setCancelable(true);
        this.report = report;
        setContentView(R.layout.beacon_report_detail_dialog);
        this.reportImage = findViewById(R.id.report_iv);
        ViewGroup.LayoutParams layoutParams = this.reportImage.getLayoutParams();
        layoutParams.height = imageSize;
        layoutParams.width = imageSize;
        this.descView = findViewById(R.id.desc_tv);
        this.locationView = findViewById(R.id.location_no_tv);
        this.timeView = findViewById(R.id.time_created_tv);
        this.phoneView = findViewById(R.id.user_telno_tv);
        // The load starts inside the constructor, so the spinner can appear before the caller has
        // shown this dialog.
        new LoadDetailTask().execute();
    }

    @Override
    public void onClick(View v) {
    }

    private class LoadDetailTask extends AsyncTask<Void, Void, com.pelvinor.cloud.utilities.response.MediaResponse> {
        @Override
        protected void onPostExecute(com.pelvinor.cloud.utilities.response.MediaResponse loadResult) {
            super.onPostExecute(loadResult);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A failed fetch shows nothing and closes the whole dialog, not just the spinner.
            if (loadResult == null) {
                dismiss();
                return;
            }
            descView.setText("Description : " + loadResult.getFirstMedia().getName());
            // The metadata must parse as a JSON object with both "tel" and "gps". Any parse error
            // or missing key is swallowed. Both views are set only after both keys are read, so a
            // missing "gps" also leaves the phone view at its layout text.
            try {
                JSONObject jsonObject = new JSONObject(loadResult.getFirstMedia().getMetadata());
                String phone = jsonObject.getString("tel");
                String gps = jsonObject.getString("gps");
                phoneView.setText("Phone # : " + phone);
                locationView.setText("GPS : " + gps);
            } catch (Exception e) {
            }
            // Creation time and image are filled even when the metadata block failed.
            timeView.setText("Created At : " + loadResult.getFirstMedia().getCreatedAt());
            Glide.with(getContext()).load(loadResult.getFirstMedia().getImage()).into(reportImage);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setMessage("Start Retrieving Data ...");
                progressDialog.show();
            }
        }

        @Override
        protected com.pelvinor.cloud.utilities.response.MediaResponse doInBackground(Void... params) {
            return CloudApi.getMediaDetail(report.id);
        }
    }
}
