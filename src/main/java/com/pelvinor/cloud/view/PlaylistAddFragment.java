/*
 * Builds a new playlist from a typed name and a list of content slots, then saves it through
 * CloudApi.maintainPlaylist. The list header holds the name field and a button that appends three
 * empty slots. Tapping a slot opens MediaPickerFragment with that slot's index. When onCreate gets
 * "position", "id", "url" and "type" arguments, they fill the matching slot. Save runs CreateTask:
 * onPreExecute reads the name on the UI thread, doInBackground packs every slot that has an id
 * into entries and sends them, and onPostExecute reports the result and pops this screen on
 * success. savedName carries the typed name across view re-creation.
 */
package com.pelvinor.cloud.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainDialogFragment;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.PlaylistAddAdapter;
import com.pelvinor.cloud.utilities.response.BaseResponse2;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlaylistAddFragment extends BaseMainDialogFragment {
    private PlaylistAddAdapter adapter;
    private ProgressBar progressBar;
    private Button addContentButton, saveButton;
    private EditText nameEditText;
    /**
     * Slots shared by the adapter and CreateTask. The list is created only when absent, so the
     * slots outlive the fragment's view.
     */
    private ArrayList<Profile> contentItems;
    private View headerView;
    /**
     * Last save task, kept so that a second tap on save while one is pending is ignored.
     */
    private CreateTask createTask;
    /**
     * Name captured when a slot is tapped and put back by bindViews when the view is rebuilt. It
     * starts empty, so a first view keeps the field's layout text.
     */
    private String savedName = "";

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is kept across view re-creation, so it is unhooked from the list of the
        // destroyed view.
        setListAdapter(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_add, container, false);
        bindViews(view);
        setupListeners();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = getListView();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll hides the keyboard; fling and idle states are
                // ignored.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (contentItems == null ) contentItems = new ArrayList<>();

        if (adapter == null)
            adapter = new PlaylistAddAdapter(mainActivity, contentItems);

        Bundle args = this.getArguments();
        // a re-created screen has lost its slots, and with them the one the pick was for
        if (args != null && args.getInt("position") < contentItems.size()) {
            int position = args.getInt("position");
            Profile entry = contentItems.get(position);
            // Writes the picked id, thumbnail url and type into the slot. A non-null id is what
            // makes CreateTask include the slot.
            entry.setId(args.getString("id"));
            entry.setThumb(args.getString("url"));
            entry.setType(args.getString("type"));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The header is added before the adapter is set and is marked not selectable, so taps on
        // it never reach onListItemClick. It still takes list position 0.
        getListView().addHeaderView(headerView, null, false);
        setListAdapter(adapter);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        savedName = nameEditText.getText().toString();
        MediaPickerFragment fragment = new MediaPickerFragment();
        Bundle args = new Bundle();
        // List positions count the header, so the slot index is one less. For example, a tap on
        // position 3 opens the picker for slot 2.
        args.putInt("position", position - 1);
        fragment.setArguments(args);
        mainActivity.showFragment("tab_c_identifier", fragment, true);
    }

    @Override
    public void onPause() {
        // Slot selection flags are cleared before leaving the screen.
        if (contentItems != null) {
            for (int i = 0; i < contentItems.size(); i++) {
                Profile item = contentItems.get(i);
                item.setSelected(false);
            }
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        }
        super.onPause();
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.progressbar);
        saveButton = view.findViewById(R.id.save);
        // The header is inflated with the root as parent only for layout params and is not
        // attached here; onActivityCreated adds it to the list.
        headerView = getLayoutInflater().inflate(R.layout.playlist_add_header, (ViewGroup) view, false);
        nameEditText = headerView.findViewById(R.id.name);
        if (!savedName.isEmpty()) { // To restore the previous name
            nameEditText.setText(savedName);
        }
        addContentButton = headerView.findViewById(R.id.add_content);
    }

    private void setupListeners() {
        addContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap appends three empty slots. They have a null id, so CreateTask skips
                // them until a pick fills them.
                for (int i = 0; i < 3; i++) {
                    Profile profile = new Profile();
                    contentItems.add(profile);
                }
                adapter.notifyDataSetChanged();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name shows a message and starts no task.
                if (nameEditText.getText().toString().isEmpty()) {
                    MessageDialog dialog = new MessageDialog(mainActivity, 1);
                    DialogHelper.showMessageRes(dialog, R.string.playlist_no_name);
                }
                else {
                    // An AsyncTask can run only once, so each save needs a new instance. A new one
                    // starts only if there is none yet or the last one has finished.
                    if (createTask == null || createTask.getStatus() == AsyncTask.Status.FINISHED) {
                        createTask = new CreateTask(PlaylistAddFragment.this);
                        createTask.execute();
                    }
                }
            }
        });
    }

    private static class CreateTask extends AsyncTask<String, Integer, BaseResponse2> {
        /**
         * Weak, so the task does not keep the fragment alive; each callback returns early once the
         * fragment is gone.
         */
        private final WeakReference<PlaylistAddFragment> fragmentRef;
        /**
         * Filled on the UI thread in onPreExecute, so doInBackground never reads the EditText.
         */
        private String nameText = "";

        CreateTask(PlaylistAddFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected BaseResponse2 doInBackground(String... params) {
            PlaylistAddFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            // Each filled slot becomes "n||0|id|id", where n counts filled slots from 1, and the
            // entries are joined with ",,". For example, slots [A, empty, B] give
            // "1||0|A|A,,2||0|B|B", which later splits into two entries with count 2.
            StringBuilder contents = new StringBuilder();
            int count = 0;
            for (Profile item : fragment.contentItems) {
                if (item.getId() != null) {
                    ++count;
                    if (contents.length() == 0) {
                        contents = new StringBuilder(count + "||0|" + item.getId() + "|" + item.getId());
                    } else {
                        contents.append(",,").append(count).append("||0|").append(item.getId()).append("|").append(item.getId());
                    }
                }
            }
            if (contents.length() == 0) {
                // With no filled slot, no request is sent. A response with code "empty" is built
                // locally and makes onPostExecute show the playlist_empty message.
                return new BaseResponse2("{\"code\":\"empty\",\"errMsg\":\"\"}"); // fake result
            }
            String[] data = contents.toString().split(",,");
            androidx.fragment.app.FragmentActivity hostActivity = (androidx.fragment.app.FragmentActivity) fragment.getActivity();
            if (hostActivity == null) {
                return null;
            }
            // The count goes as a string alongside the entry array, with action "add" and an empty
            // second argument.
            return CloudApi.maintainPlaylist(hostActivity, "add", "", nameText, count + "", data);
        }

        @Override
        protected void onPreExecute() {
            PlaylistAddFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.VISIBLE);
            }
            if (fragment.nameEditText != null && fragment.nameEditText.getText() != null) {
                nameText = fragment.nameEditText.getText().toString();
            } else {
                nameText = "";
            }
        }

        @Override
        protected void onPostExecute(BaseResponse2 result) {
            PlaylistAddFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.GONE);
            }

            androidx.fragment.app.FragmentActivity hostActivity = (androidx.fragment.app.FragmentActivity) fragment.getActivity();
            if (hostActivity == null)
                return;
            // A null result, from a vanished fragment or activity during the background step,
            // shows nothing beyond hiding the progress bar.
            if (result != null) {
                if (result.isSuccess()) {
                    DialogHelper.showToast(hostActivity, R.string.playlist_create_success);
                    ((ActivityMain)hostActivity).popFragment();
                } else if (result.getCode().equals("empty")) {
                    MessageDialog dialog = new MessageDialog(hostActivity, 1);
                    DialogHelper.showMessageRes(dialog, R.string.playlist_empty);
                } else {
                    result.showError(hostActivity);
                }
            }
        }
    }
}
