/*
 * Reply whose showError shows the playlist-empty message for its own code and defers to
 * BaseResponse2 for every other code. It parses nothing beyond the base fields.
 */
package com.pelvinor.cloud.utilities.response;

import android.app.Activity;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DialogHelper;

public class PlaylistEmptyResponse extends BaseResponse2 {

    public PlaylistEmptyResponse(String content) {
        super(content);
    }

    private boolean isPlaylistEmpty() {
        // Tests ok first, so a failed parse never compares the unset code.
        return ok && code.equals("02063");
    }

    @Override
    public void showError(Activity activity) {
        MessageDialog messageDialog = new MessageDialog(activity, 1);
        if (isPlaylistEmpty()) {
            DialogHelper.showMessageRes(messageDialog, R.string.playlist_empty);
        } else {
            super.showError(activity);
        }
    }
}
