/*
 * Shows one playlist's media items in a grid and lets the user delete several of them at once.
 * onCreate reads the playlist name and id from the arguments and starts LoadPlaylistTask, which
 * fetches the playlist and installs mediaItems and the adapter; onCreateView binds the views and
 * listeners. The edit button switches edit mode, grid taps toggle selection, and the confirm
 * button asks for confirmation before starting DeleteSelectedTask. That task sends the unselected
 * items back as the new playlist content and drops the selected ones locally. Edit state lives in
 * static fields shared by the listeners, both tasks and every instance, and is reset in onDestroy.
 */
package com.pelvinor.cloud.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.PlaylistDetailsAdapter;
import com.pelvinor.cloud.utilities.response.BaseResponse2;
import com.pelvinor.cloud.utilities.response.PlaylistEmptyResponse;
import com.pelvinor.cloud.utilities.response.PlaylistsResponse;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.beacon.BaseEntry;
import com.pelvinor.cloud.beacon.Profile;
import androidx.fragment.app.FragmentActivity;

public class PlaylistDetailsFragment extends BaseMainFragment {
    /**
     * Static, so it outlives any one fragment instance; it is cleared on destroy and after a
     * successful delete.
     */
    public static boolean isEditMode = false;
    /**
     * Number of items currently marked selected, kept in step with the grid taps; the delete task
     * sizes its array from it and the confirmation message shows it.
     */
    private static int selectedCount = 0;

    private GridView mGridView;
    private TextView mTitleView;
    private PlaylistDetailsAdapter adapter;
    private ProgressBar mProgressBar;
    private Button multiDelButton, confirmButton, backButton = null;

    private ArrayList<Profile> mediaItems;
    private String playlistName, playlistId;

    /**
     * Uses the fields set by bindViews, so it must run after it, as onCreateView does.
     */
    private void setupListeners() {
        mTitleView.setText(playlistName);
        
        multiDelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mediaItems stays null until LoadPlaylistTask succeeds, so edit mode cannot be
                // entered before the playlist has loaded.
                if (mediaItems == null) {
                    return;
                }
                // An empty playlist never enters edit mode.
                if (mediaItems.size() > 0) {
                    if (isEditMode) {
                        backButton.setVisibility(View.VISIBLE);
                        multiDelButton.setText(R.string.button_edit);
                        confirmButton.setVisibility(View.GONE);
                        // Leaving edit mode clears every selection, so the next edit session
                        // starts with nothing marked and matches the reset count.
                        for (int i = 0; i < mediaItems.size(); i++) {
                            mediaItems.get(i).setSelected(false);
                        }
                        isEditMode = false;
                        selectedCount = 0;
                        adapter.notifyDataSetChanged();
                    } else {
                        // Back is hidden while editing, so the user cannot navigate away in the
                        // middle of a selection.
                        backButton.setVisibility(View.GONE);
                        multiDelButton.setText(R.string.button_cancel);
                        confirmButton.setVisibility(View.VISIBLE);
                        isEditMode = true;
                        selectedCount = 0;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With nothing selected the confirm tap does nothing.
                if (selectedCount > 0) {
                    MessageDialog dialog = new MessageDialog(mainActivity, 2);
                    // The count sits between two string resources, giving a message such as the
                    // first text, then 3, then the second text.
                    dialog.setMessage(getResources().getString(R.string.msg_del_multi_confirm) + selectedCount + getResources().getString(R.string.msg_del_multi_confirm2));
                    dialog.setOkButton(R.string.msg_yes, dialog.new DismissClickListener() {
                        public void onClick(View v) {
                            super.onClick(v);
                            // Deletion starts only from the Yes button, after super.onClick has
                            // run the dialog's dismiss listener.
                            new DeleteSelectedTask(PlaylistDetailsFragment.this).execute();
                        }
                    });
                    dialog.setCancelButtonDismiss(R.string.msg_no);
                    dialog.show();
                }
            }
        });
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (isEditMode) {
                    BaseEntry item = mediaItems.get(position);
                    // Flip the tapped item and move the count by one in the same direction.
                    item.setSelected(!item.isSelected());
                    adapter.notifyDataSetChanged();
                    if (item.isSelected()) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    // The icon changes only when the count reaches 0 or 1: going from 1 to 2 keeps
                    // it red, and going from 1 to 0 turns it grey.
                    if (selectedCount == 0) {
                        confirmButton.setBackgroundResource(R.drawable.trash_icon_grey);
                    } else if (selectedCount == 1) {
                        confirmButton.setBackgroundResource(R.drawable.trash_icon_red);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset here because the static edit state would otherwise carry over into the next
        // instance.
        isEditMode = false;
        selectedCount = 0;
    }

    private void bindViews(View view) {
        mTitleView = view.findViewById(R.id.title);
        mGridView = view.findViewById(R.id.gridview);
        mProgressBar = view.findViewById(R.id.progressbar);
        multiDelButton = view.findViewById(R.id.multi_del);
        confirmButton = view.findViewById(R.id.confirm);
        backButton = view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlaylistFragment fragment = new PlaylistFragment();
                mainActivity.showFragment("tab_c_identifier", fragment, false);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {//被系统自动调用，收集需要的参数
        super.onCreate(savedInstanceState);
        // Without arguments, both the name and the id stay null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            playlistName = arguments.getString("playlist");
            playlistId = arguments.getString("id");
        }
        // Loading starts before onCreateView has bound any views.
        new LoadPlaylistTask(this).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_details, container, false);
        bindViews(view);
        setupListeners();
        return view;
    }

    private static class DeleteSelectedTask extends AsyncTask<String, Integer, BaseResponse2> {
        //解决AsyncTask内存泄露问题，将Fragment作为弱引用传递给AsyncTask。
        private final WeakReference<PlaylistDetailsFragment> fragmentRef;

        DeleteSelectedTask(PlaylistDetailsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected PlaylistEmptyResponse doInBackground(String... params) {
            PlaylistDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null; // Previous was destroyed
            }

            int count = 0;
            // Sized for the items that are kept: with 5 items and 2 selected, the array holds 3
            // entries.
            String info[] = new String[fragment.mediaItems.size() - selectedCount];
            for (int i = 0; i < fragment.mediaItems.size(); i++) {
                Profile item = fragment.mediaItems.get(i);
                if (!item.isSelected()) {
                    // Each kept item becomes "seq|type|duration|id|", with a trailing separator.
                    info[count] = item.getSeq() + "|" + item.getType() + "|" + item.getDuration() + "|" + item.getId() + "|";
                    count++;
                }
            }
            FragmentActivity fragmentActivity = (FragmentActivity) fragment.getActivity();
            if (fragmentActivity == null) {
                return null;
            }
            // Sends an "edit" of the playlist with the kept count as a string, so the server
            // receives only the unselected items.
            return CloudApi.maintainPlaylist(fragmentActivity, "edit", fragment.playlistId, fragment.playlistName, (fragment.mediaItems.size() - selectedCount) + "", info);
        }

        @Override
        protected void onPreExecute() {
            PlaylistDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.mProgressBar != null) {
                fragment.mProgressBar.setVisibility(View.VISIBLE);
            }
            // Back is hidden while the request runs.
            if (fragment.backButton != null) {
                fragment.backButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(final BaseResponse2 result) {
            PlaylistDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if (fragment.mProgressBar != null) {
                fragment.mProgressBar.setVisibility(View.GONE);
            }
            if (fragment.backButton != null) {
                fragment.backButton.setVisibility(View.VISIBLE);
            }

            // A null result means the fragment or activity was gone, so only the progress bar and
            // back button are restored.
            if (result == null) {
                return;
            }

            if (result.isSuccess()) {
                // i-- re-checks the slot that removal shifted into. With [A(sel), B(sel), C], A is
                // removed at index 0 and B moves to index 0. The next pass therefore checks index
                // 0 again and removes B, leaving [C].
                for (int i = 0; i < fragment.mediaItems.size(); i++) {
                    if (fragment.mediaItems.get(i).isSelected()) {
                        fragment.mediaItems.remove(i);
                        i--;
                    }
                }
                // Restores the non-edit state: zero selected, the edit label, the confirm button
                // hidden and the trash icon grey.
                selectedCount = 0;
                fragment.adapter.notifyDataSetChanged();
                fragment.multiDelButton.setText(R.string.button_edit);
                fragment.confirmButton.setVisibility(View.GONE);
                isEditMode = false;
                fragment.confirmButton.setBackgroundResource(R.drawable.trash_icon_grey);
            } else {
                FragmentActivity fragmentActivity = (FragmentActivity) fragment.getActivity();
                if (fragmentActivity == null) {
                    return;
                }
                result.showError(fragmentActivity);
            }
        }
    }

    private static class LoadPlaylistTask extends AsyncTask<Integer, Integer, PlaylistsResponse> {
        private final WeakReference<PlaylistDetailsFragment> fragmentRef;

        LoadPlaylistTask(PlaylistDetailsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected PlaylistsResponse doInBackground(Integer... params) {
            PlaylistDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null; // Previous was destroyed
            }

            FragmentActivity activity = (FragmentActivity) fragment.getActivity();
            if (activity == null) {
                return null; // Previous was destroyed
            }

            return CloudApi.getPlaylistDetail(activity, fragment.playlistId);
        }

        @Override
        protected void onPreExecute() {
            PlaylistDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if (fragment.backButton != null) {
                fragment.backButton.setVisibility(View.GONE);
            }
            if (fragment.mProgressBar != null) {
                fragment.mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(final PlaylistsResponse result) {
            PlaylistDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if (fragment.mProgressBar != null) {
                fragment.mProgressBar.setVisibility(View.GONE);
            }

            if (fragment.backButton != null) {
                fragment.backButton.setVisibility(View.VISIBLE);
            }

            if (result == null) {
                return;
            }

            FragmentActivity activity = (FragmentActivity) fragment.getActivity();
            if (activity == null) {
                return;
            }

            if (result.isSuccess()) {
                // Only the first playlist in the response is used. Its profile list becomes the
                // list that edit mode and deletion change in place.
                fragment.mediaItems = result.getPlaylists().get(0).getProfiles();
                fragment.adapter = new PlaylistDetailsAdapter(activity, fragment.mediaItems);
                fragment.mGridView.setAdapter(fragment.adapter);
                // An empty playlist shows a message dialog instead of an empty grid with no
                // explanation.
                if (fragment.mediaItems.isEmpty()) {
                    DialogHelper.showMessageRes(new MessageDialog(activity, 1), R.string.msg_no_media);
                }
            } else {
                result.showError(activity);
            }
        }
    }
}
