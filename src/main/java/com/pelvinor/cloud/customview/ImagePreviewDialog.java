/*
 * Shows one capture full size, with back and delete buttons. The constructor receives the
 * thumbnail's CapturedImage JSON and decodes it to get the file path. Delete serializes the image
 * again and asks the owning BeaconReportDialog to drop the thumbnails with that description. It
 * then removes the cached file and closes.
 */
package com.pelvinor.cloud.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.pelvinor.cloud.R;

import java.io.File;

class ImagePreviewDialog extends Dialog implements View.OnClickListener {
    private final BeaconReportDialog.CapturedImage image;
    private final BeaconReportDialog owner;
    public ImagePreviewDialog(Context context, String contentDescription, final BeaconReportDialog owner) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            setOwnerActivity(activity);
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
        }
        this.owner = owner;
        // Decodes the thumbnail's JSON content description to recover the cached file path.
        this.image = new Gson().fromJson(contentDescription, BeaconReportDialog.CapturedImage.class);
        setContentView(R.layout.beacon_report_image_preview_dialog);
        ImageView previewView = findViewById(R.id.preview_iv);
        previewView.setContentDescription(contentDescription);
        RequestOptions requestOptions = new RequestOptions().centerCrop();
        Glide.with(getContext()).load(image.path).apply(requestOptions).into(previewView);
        findViewById(R.id.preview_back_iv).setOnClickListener(this);
        findViewById(R.id.preview_delete_iv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_back_iv:
                dismiss();
                break;
            case R.id.preview_delete_iv:
                // The match depends on Gson producing the same string here that CaptureImageTask
                // stored on the thumbnail.
                owner.removeCapture(new Gson().toJson(image));
                // The file is removed only after the thumbnail, so a later upload never points at
                // a deleted path.
                if (new File(image.path).exists()) {
                    new File(image.path).delete();
                }
                dismiss();
                break;
        }
    }
}
