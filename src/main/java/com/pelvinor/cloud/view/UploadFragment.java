/*
 * Collects the details for uploading the cached image tmp_upload.jpg and sends them through
 * CloudApi.uploadMedia on a background task. onCreateView hides the second tab widget and
 * reads playlist_id and tab from the arguments. It then binds views and listeners,
 * shows a thumbnail, and starts PlaylistLoadTask, which fills playlists and playlistNames and
 * wires the playlist button. The mode dialog switches between adding to a chosen playlist ("a")
 * and naming a new one ("n"). Tags come back from ActivitySelectTags under request code 120.
 * UploadTask reads the form, mode, selected playlist and tags from the fragment, and on success
 * clears TempInfo values and navigates away.
 */
package com.pelvinor.cloud.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.beacon.BaseEntry;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.BaseResponse2;
import com.pelvinor.cloud.utilities.response.ResourceListResponse;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UploadFragment extends BaseMainFragment {

    private Button uploadButton;
    private Button tagsButton;
    private Button modeButton;
    private Button playlistButton;
    private Button shareButton;
    private CheckBox shareCheckBox;

    private EditText nameEdit;
    private EditText descEdit;
    private EditText durationEdit;
    private ProgressBar progressBar;
    private ImageView imageView;

    private RelativeLayout playlistLayout;

    private Dialog modeDialog;
    private Dialog playlistDialog;

    /**
     * Tab identifier from the arguments; "tab_b_identifier" makes a successful upload pop two
     * fragments, and any other value selects the home tab.
     */
    private String tab;
    /**
     * Mirrors the share check box; UploadTask turns it into "01" (on) or "02" (off) under TempInfo
     * key "sh".
     */
    private boolean shareEnabled = true;
    /**
     * Mode sent to uploadMedia: "a" for position 0 of the mode list, "n" for position 1. It starts
     * as "a" to match modeButton, which bindViews sets to modeNames[0].
     */
    private String mode = "a";
    private String tags = "";
    /**
     * Playlist id from the arguments; PlaylistLoadTask selects the loaded playlist whose id equals
     * it.
     */
    private String playlistId = "";
    private String modeNames[];
    private String playlistNames[];
    /**
     * Last position picked in the mode dialog, passed back in so the dialog marks the current
     * choice.
     */
    private int modeIndex;
    /**
     * Index into both playlists and playlistNames, which are filled together. UploadTask sends
     * playlists.get(playlistIndex).getId().
     */
    private int playlistIndex;

    private ArrayList<BaseEntry> playlists = new ArrayList<>();

    private UploadTask uploadTask;

    private AdapterView.OnItemClickListener modeClickListener;
    private AdapterView.OnItemClickListener playlistClickListener;


    private String getDescription() {
        return descEdit.getText().toString();
    }

    private String getDuration() {
        return durationEdit.getText().toString();
    }

    private String getName() {
        return nameEdit.getText().toString();
    }

    /**
     * Must run before bindViews, which sets modeButton's text from modeNames[0].
     */
    private void loadUploadModes() {
        modeNames = getResources().getStringArray(R.array.upload_mode_array);
    }

    /**
     * Needs every view bound first. The button listeners read modeClickListener and
     * playlistClickListener only when clicked, so assigning those fields further down is fine.
     */
    private void setupListeners() {
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh UploadTask is built on every click, since an AsyncTask can be executed
                // only once. An exception while creating or starting it shows the upload_not_num
                // toast.
                try {
                    uploadTask = new UploadTask(UploadFragment.this);
                    uploadTask.execute();
                } catch (Exception e) {
                    DialogHelper.showToast(mainActivity, R.string.upload_not_num);
                }
            }
        });

        tagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivitySelectTags.class);
                intent.putExtra("tags", tags);
                // Request code 120 matches the check in onActivityResult(int, int, Intent), which stores the tags
                // sent back.
                mainActivity.startActivityForResult(intent, 120);
            }
        });

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is kept in modeDialog so that modeClickListener can dismiss it after
                // a pick.
                modeDialog = DialogHelper.showListDialog(mainActivity, modeNames, R.string.upload_mode, modeIndex, modeClickListener, null);
            }
        });

        // position 0 adds to an existing playlist, position 1 creates a new one by name
        modeClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (position == 0) {
                    playlistLayout.setVisibility(View.VISIBLE);
                    nameEdit.setVisibility(View.GONE);
                    mode = "a";
                } else if (position == 1) {
                    playlistLayout.setVisibility(View.GONE);
                    nameEdit.setVisibility(View.VISIBLE);
                    mode = "n";
                    // With position 1 the name field becomes visible, and the keyboard is offered
                    // so the new name can be typed at once.
                    Activity activity = getActivity();
                    if (activity != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }

                // position indexes modeNames, the same array the dialog lists, so the button shows
                // the picked label.
                modeIndex = position;
                modeButton.setText(modeNames[position]);
                modeDialog.dismiss();
            }
        };

        playlistClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Ignores taps that come before PlaylistLoadTask has filled playlistNames.
                if (playlistNames == null)
                    return;

                playlistIndex = position;
                playlistButton.setText(playlistNames[position]);
                playlistDialog.dismiss();
            }
        };

        shareCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                shareEnabled = isChecked;
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles the check box, and the check listener above keeps
                // shareEnabled in step.
                shareCheckBox.setChecked(!shareEnabled);
            }
        });
    }

    /**
     * Shows the second tab widget again, which onCreateView hid when the view was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        TabWidget tabWidget = ActivityMain.getTabWidget();
        if (tabWidget != null)
            tabWidget.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the playlist list off the main thread. The fragment is held weakly so a pending task
     * does not keep it alive, and each step stops if the fragment or getActivity() is gone.
     */
    private static class PlaylistLoadTask extends AsyncTask<Integer, Integer, ResourceListResponse> {
        private final WeakReference<UploadFragment> fragmentRef;

        PlaylistLoadTask(UploadFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ResourceListResponse doInBackground(Integer... params) {
            final UploadFragment fragment = fragmentRef.get();
            if (fragment == null)
                return null;

            FragmentActivity activity = (FragmentActivity) fragment.getActivity();
            if (activity == null)
                return null;

            // The query arguments are fixed and do not depend on anything typed in the form.
            int id = 0, page = 0, sort = 1, mode = 1;

            return CloudApi.getSelectList(activity, id, 0, sort, page, mode);
        }

        @Override
        protected void onPostExecute(final ResourceListResponse resp) {
            if (resp == null)
                return;

            final UploadFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            final Activity activity = fragment.getActivity();
            if (activity == null)
                return;

            // A failed response shows its own error and returns before playlistButton gets a click
            // listener, so no playlist dialog can open.
            if (!resp.isSuccess()) {
                resp.showError(activity);
                return;
            }

            fragment.playlists = resp.getPlaylists();
            fragment.playlistNames = new String[fragment.playlists.size()];
            for (int i = 0; i < fragment.playlists.size(); i++) {
                fragment.playlistNames[i] = fragment.playlists.get(i).getName();

                // Selects the playlist whose id equals playlistId. With duplicate ids the last
                // match wins; with no match, playlistIndex keeps its value, e.g. 0 on first load.
                if (fragment.playlistId != null)
                    if (fragment.playlistId.equals(fragment.playlists.get(i).getId()))
                        fragment.playlistIndex = i;
            }

            // An account with no playlists yet leaves the button empty.
            if (fragment.playlistNames.length > 0)
                fragment.playlistButton.setText(fragment.playlistNames[fragment.playlistIndex]);
            // The click listener is attached only here, once the names exist. It reads
            // playlistIndex at click time so the dialog marks the current choice.
            fragment.playlistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.playlistDialog = DialogHelper.showListDialog(activity, fragment.playlistNames, R.string.upload_playlist, fragment.playlistIndex, fragment.playlistClickListener, null);
                }
            });
        }
    }

    /**
     * Runs one upload. onPreExecute hides the keyboard, disables the button and stores the share
     * choice. doInBackground sends the request, and onPostExecute or onCancelled enables the
     * button again.
     */
    private static class UploadTask extends AsyncTask<Integer, Integer, BaseResponse2> {
        private final WeakReference<UploadFragment> fragmentRef;

        UploadTask(UploadFragment fragment) {
            fragmentRef = new WeakReference<UploadFragment>(fragment);
        }

        @Override
        protected BaseResponse2 doInBackground(Integer... params) {
            final UploadFragment fragment = fragmentRef.get();
            if (fragment == null)
                return null;

            FragmentActivity activity = (FragmentActivity) fragment.getActivity();
            if (activity == null)
                return null;

            // The type, file name and ws values are fixed; the file name is the same cached image
            // the thumbnail and the preview screen load.
            String type = "s";
            String filename = "tmp_upload.jpg";
            String description = fragment.getDescription();
            String ws = "1";
            String duration = fragment.getDuration();

            // mode and tags come from the listeners, and the playlist id from PlaylistLoadTask's
            // list. Both the playlist id and the name are always sent, whichever mode is chosen; the
            // id is empty while no playlists are loaded (none on the account, or the list not in yet).
            return CloudApi.uploadMedia(activity, type, filename, description, ws, fragment.mode, fragment.playlists.isEmpty() ? "" : fragment.playlists.get(fragment.playlistIndex).getId(), fragment.getName(), fragment.tags, duration);
        }

        @Override
        protected void onCancelled() {
            final UploadFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // Enables the button again so the user can retry after a cancellation.
            fragment.uploadButton.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            final UploadFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            final Activity activity = fragment.getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(fragment.descEdit.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(fragment.nameEdit.getWindowToken(), 0);
                }
            }

            // Disabling the button blocks a second upload while this one runs.
            fragment.uploadButton.setEnabled(false);
            fragment.progressBar.setVisibility(View.VISIBLE);

            // The share choice is stored under TempInfo "sh" before the request starts: "01" when
            // sharing is on, "02" when off. It is cleared again on success.
            String sh = "01";
            if (!fragment.shareEnabled)
                sh = "02";

            if (activity != null) {
                StorageUtils.putPreference(activity, "sh", sh, "TempInfo");
            }
        }

        @Override
        protected void onPostExecute(final BaseResponse2 resp) {
            final UploadFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            final FragmentActivity activity = (FragmentActivity) fragment.getActivity();
            if (activity == null)
                return;

            // The progress bar is hidden before the response is checked, so it goes away whatever
            // the outcome.
            fragment.progressBar.setVisibility(View.GONE);

            if (resp == null)
                return;

            if (resp.isSuccess()) {
                // Success clears the TempInfo location and share values, so the next upload starts
                // from empty ones.
                StorageUtils.putPreference(activity, "loc", "", "TempInfo");
                StorageUtils.putPreference(activity, "sh", "", "TempInfo");
                DialogHelper.showToast(activity, R.string.upload_success);

                // From the tab_b_identifier tab, two fragments are popped off ActivityMain's
                // stack; from any other tab, the home tab is selected.
                if ("tab_b_identifier".equals(fragment.tab)) {
                    ActivityMain mainActivity = (ActivityMain) activity;
                    mainActivity.popFragment();
                    mainActivity.popFragment();
                } else {
                    ActivityMain mainActivity = (ActivityMain) activity;
                    mainActivity.selectHomeTab();
                }

                ((ActivityMain)activity).pendingRefresh = true;

                // remember which accounts have uploaded, as a comma separated list
                String emailArray = StorageUtils.getPreference(activity, "email_uploaded", "GenInfo");
                // An email is appended only when the stored list does not already contain it. An
                // empty list takes it with no leading comma: e.g. "" plus x gives "x", then adding
                // y gives "x,y".
                String email = StorageUtils.getPreference(activity, "email", "GenInfo");
                if (!emailArray.contains(email)) {
                    if (emailArray.isEmpty())
                        StorageUtils.putPreference(activity, "email_uploaded", email, "GenInfo");
                    else
                        StorageUtils.putPreference(activity, "email_uploaded", emailArray + "," + email, "GenInfo");
                }
            } else {
                // On failure the response shows its own error; the button is enabled again below
                // in both cases.
                resp.showError(activity);
            }

            fragment.uploadButton.setEnabled(true);
        }
    }

    /**
     * Order matters here: loadUploadModes fills modeNames before bindViews reads modeNames[0], and
     * bindViews runs before setupListeners attaches to the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.upload_details, container, false);

        TabWidget tabWidget = ActivityMain.getTabWidget();
        if (tabWidget != null)
            tabWidget.setVisibility(View.GONE);

        // Without arguments, playlistId keeps its initial "" and tab is not set.
        Bundle args = getArguments();
        if (args != null) {
            playlistId = args.getString("playlist_id");
            tab = args.getString("tab");
        }

        loadUploadModes();
        bindViews(contentView);
        setupListeners();

        // The thumbnail passes a third of DialogHelper.screenWidth as the size, and shows nothing
        // if no bitmap comes back.
        Bitmap bitmap = StorageUtils.loadBitmap("tmp_upload.jpg", AppPaths.cacheDir, DialogHelper.screenWidth / 3);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);

        // Started last, because its result writes to playlistButton and reads
        // playlistClickListener, both set up above.
        PlaylistLoadTask task = new PlaylistLoadTask(this);
        task.execute();

        return contentView;
    }

   private void bindViews(View rootView) {
        uploadButton = rootView.findViewById(R.id.upload);
        tagsButton = rootView.findViewById(R.id.tags);
        modeButton = rootView.findViewById(R.id.mode);
        modeButton.setText(modeNames[0]);
        playlistButton = rootView.findViewById(R.id.playlist);
        nameEdit = rootView.findViewById(R.id.name);
        descEdit = rootView.findViewById(R.id.desc);
        durationEdit = rootView.findViewById(R.id.duration);
        playlistLayout = rootView.findViewById(R.id.playlist_rl);

        progressBar = rootView.findViewById(R.id.progressbar);
        imageView = rootView.findViewById(R.id.iv);

        shareCheckBox = rootView.findViewById(R.id.share_mode_cb);
        shareButton = rootView.findViewById(R.id.share_mode);
    }

    /**
     * Only request 120 with RESULT_OK replaces tags; any other result keeps the previous tags.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 120 && resultCode == Activity.RESULT_OK) {
            tags = data.getStringExtra("tags");
        }
    }
}
