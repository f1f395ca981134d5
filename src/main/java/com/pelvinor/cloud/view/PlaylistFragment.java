/*
 * Shows the user's playlists, filters them by name, and deletes the ones selected in edit mode.
 * LoadTask starts in onCreate and fetches the list with CloudApi.getPlaylistList. It replaces
 * items and the adapter only when there is no list yet, the count differs from lastItemCount, or
 * the main activity's pendingUpdate flag is set. Typing in the search box runs SearchTask, which
 * gathers name matches into filteredItems shown through searchAdapter. The searching flag decides
 * which list and adapter row taps, edit mode and DeleteTask work on. The confirm button asks for
 * confirmation in a dialog; DeleteTask then sends the selected ids and, on success, removes those
 * rows locally.
 */
package com.pelvinor.cloud.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainDialogFragment;
import com.pelvinor.cloud.beacon.BaseEntry;
import com.pelvinor.cloud.beacon.ProfileGroup;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.PlaylistAdapter;
import com.pelvinor.cloud.utilities.response.PlaylistResponse;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.response.test.BaseResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class PlaylistFragment extends BaseMainDialogFragment {
    private PlaylistAdapter adapter;

    private ArrayList<ProfileGroup> items;

    private Button multiDelButton, confirmButton, addButton;
    private ProgressBar progressBar;

    /**
     * Static and public, so one value is shared by every instance and is visible to other classes.
     * onPause and each exit from edit mode set it back to false.
     */
    public static boolean editMode = false;
    /**
     * Number of rows selected in edit mode, shared across instances like editMode. The trash icon
     * changes when it reaches 0 or 1.
     */
    private static int selectedCount = 0;
    /* search */
    private EditText searchEditText;
    private PlaylistAdapter searchAdapter;
    private ArrayList<ProfileGroup> filteredItems;
    private SearchTask searchTask;
    /**
     * True while the search box holds text. It makes taps, edit mode and DeleteTask use
     * filteredItems and searchAdapter instead of items and adapter.
     */
    private boolean searching = false;
    private String searchText = "";
    /**
     * Lets onTextChanged skip calls in which the text did not actually change.
     */
    private String previousSearchText = "";

    /**
     * Size of items after the last load or delete. LoadTask compares the fetched count with it to
     * decide whether to rebuild the list.
     */
    private int lastItemCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist, container, false);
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
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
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
        // A fresh fetch starts on each creation, before the view exists. Its result reaches the
        // list in onPostExecute.
        new LoadTask(this).execute();
    }

    @Override
    public void onPause() {
        // SearchTask fills filteredItems with the same objects held in items, so clearing the
        // flags here also clears the search view's selection.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ProfileGroup item = items.get(i);
                item.setSelected(false);
            }
        }
        editMode = false;
        selectedCount = 0;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        BaseEntry item;
        // There is no header, so the position indexes the shown list directly.
        if (searching) {
            item = filteredItems.get(position);
        } else {
            item = items.get(position);
        }

        if (editMode) {
            // Toggles the row and adjusts the count. The icon turns grey at 0 and red on the first
            // selection; counts above 1 leave it red.
            item.setSelected(!item.isSelected());
            (searching ? searchAdapter : adapter).notifyDataSetChanged();
            if (item.isSelected()) selectedCount++;
            else selectedCount--;
            if (selectedCount == 0) confirmButton.setBackgroundResource(R.drawable.trash_icon_grey);
            else if (selectedCount == 1) confirmButton.setBackgroundResource(R.drawable.trash_icon_red);
        }
        else {
            Bundle args = new Bundle();
            // The details screen gets the playlist's id and name.
            args.putString("id", item.getId());
            args.putString("playlist", item.getName());

            PlaylistDetailsFragment fragment = new PlaylistDetailsFragment();
            fragment.setArguments(args);
            mainActivity.showFragment("tab_c_identifier", fragment, true);


        }
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.progressbar);
        multiDelButton = view.findViewById(R.id.multi_del);
        confirmButton = view.findViewById(R.id.confirm);
        addButton = view.findViewById(R.id.add);
        searchEditText = view.findViewById(R.id.search_et);
        // Emptying the box goes through the TextWatcher, which ends the search and restores the
        // full list.
        ImageView clear = view.findViewById(R.id.search_clear_iv);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });
    }

    private void setupListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistAddFragment fragment = new PlaylistAddFragment();
                mainActivity.showFragment("tab_c_identifier", fragment, true);
            }
        });
        multiDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode cannot be entered while the list is empty or not yet loaded.
                if (items == null || items.size() <= 0)
                    return;
                if (editMode) {
                    addButton.setVisibility(View.VISIBLE);
                    multiDelButton.setText(R.string.button_edit);
                    confirmButton.setVisibility(View.GONE);
                    editMode = false;
                    selectedCount = 0;

                    // Unselect
                    for (int i = 0; i < items.size(); i++) {
                        ProfileGroup item = items.get(i);
                        item.setSelected(false);
                    }

                    (searching ? searchAdapter : adapter).notifyDataSetChanged();
                }
                else {
                    addButton.setVisibility(View.GONE);
                    multiDelButton.setText(R.string.button_cancel);
                    confirmButton.setVisibility(View.VISIBLE);
                    editMode = true;
                    selectedCount = 0;
                    (searching ? searchAdapter : adapter).notifyDataSetChanged();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, the button does nothing.
                if (selectedCount > 0) {
                    MessageDialog dialog = new MessageDialog(mainActivity, 2);
                    // The message is text, then the count, then text; for 3 selected rows the
                    // number 3 sits between the two strings.
                    dialog.setMessage(
                            getResources().getString(R.string.msg_del_multi_confirm)
                                    + selectedCount
                                    + getResources().getString(R.string.msg_del_multi_confirm2)
                    );
                    // After the inherited click handling, Yes starts DeleteTask.
                    dialog.setOkButton(R.string.msg_yes, dialog.new DismissClickListener() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            new DeleteTask(PlaylistFragment.this).execute();
                        }
                    });
                    dialog.setCancelButtonDismiss(R.string.msg_no);
                    dialog.show();
                }
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole field is read, not just the changed span.
                searchText = searchEditText.getText().toString();
                if (!searchText.equals(previousSearchText)) {
                    if (searchText.isEmpty()) {
                        // Empty text leaves search mode and puts back the full adapter, creating
                        // it if needed. If items is null or empty, the list keeps its current
                        // adapter.
                        searching = false;
                        if (items != null && !items.isEmpty()) {
                            if (adapter == null)
                                adapter = new PlaylistAdapter(mainActivity, items);
                            setListAdapter(adapter);
                        }
                    } else {
                        searching = true;

                        // A pending search is cancelled so that an older result cannot overwrite a
                        // newer one. A cancelled AsyncTask does not call onPostExecute.
                        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                            searchTask.cancel(true);
                        }
                        searchTask = new SearchTask(PlaylistFragment.this);
                        searchTask.execute(searchText);
                    }
                }
                // Recorded on every call, including unchanged ones.
                previousSearchText = searchText;
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private static class DeleteTask extends AsyncTask<String, Integer, BaseResponse> {
        private final WeakReference<PlaylistFragment> fragmentRef;

        DeleteTask(PlaylistFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected BaseResponse doInBackground(String... params) {
            PlaylistFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            StringBuilder playlists = new StringBuilder();

            // Ids of the selected rows in the shown list are joined with commas, for example
            // "a,b,c".
            if (fragment.searching) {
                for (int i = 0; i < fragment.filteredItems.size(); i++) {
                    ProfileGroup item = fragment.filteredItems.get(i);
                    if (item.isSelected()) {
                        if (playlists.length() == 0) {
                            playlists = new StringBuilder(item.getId());
                        } else {
                            playlists.append(",");
                            playlists.append(item.getId());
                        }
                    }
                }
            } else {
                for (int i = 0; i < fragment.items.size(); i++) {
                    ProfileGroup item = fragment.items.get(i);
                    if (item.isSelected()) {
                        if (playlists.length() == 0) {
                            playlists = new StringBuilder(item.getId());
                        } else {
                            playlists.append(",");
                            playlists.append(item.getId());
                        }
                    }
                }
            }
            androidx.fragment.app.FragmentActivity hostActivity = (androidx.fragment.app.FragmentActivity) fragment.getActivity();
            if (hostActivity == null) {
                return null;
            }

            return CloudApi.deletePlaylist(hostActivity, playlists.toString());
        }

        @Override
        protected void onPreExecute() {
            PlaylistFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            PlaylistFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.GONE);
            }
            if (result == null) {
                return;
            }
            if (result.isRequestSuccessful()) {
                if (fragment.searching) {
                    for (int i = 0; i < fragment.filteredItems.size(); i++) {
                        ProfileGroup item = fragment.filteredItems.get(i);
                        if (item.isSelected()) {
                            // In search mode a row leaves filteredItems by index and items by
                            // object. The i-- keeps the row that shifted into slot i from being
                            // skipped. For example, [A*, B*, C] removes A, then B from index 0
                            // again, and keeps C.
                            fragment.filteredItems.remove(i);
                            fragment.items.remove(item);
                            i--;
                        }
                    }
                } else {
                    for (int i = 0; i < fragment.items.size(); i++) {
                        ProfileGroup item = fragment.items.get(i);
                        if (item.isSelected()) {
                            fragment.items.remove(i);
                            i--;
                        }
                    }
                }
                // Recording the new size stops the next LoadTask with the same count from
                // rebuilding the list.
                fragment.lastItemCount = fragment.items.size();
                selectedCount = 0;
                (fragment.searching ? fragment.searchAdapter : fragment.adapter).notifyDataSetChanged();
                fragment.addButton.setVisibility(View.VISIBLE);
                fragment.multiDelButton.setText(R.string.button_edit);
                fragment.confirmButton.setVisibility(View.GONE);
                editMode = false;
                fragment.confirmButton.setBackgroundResource(R.drawable.trash_icon_grey);
            }
            else {
                androidx.fragment.app.FragmentActivity hostActivity = (androidx.fragment.app.FragmentActivity) fragment.getActivity();
                if (hostActivity == null)
                    return;
                // On failure, the response alerts through the host activity.
                result.alert(hostActivity);
            }
        }
    }

    private static class LoadTask extends AsyncTask<Integer, Integer, PlaylistResponse> {
        private final WeakReference<PlaylistFragment> fragmentRef;

        LoadTask(PlaylistFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected PlaylistResponse doInBackground(Integer... params) {
            PlaylistFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            androidx.fragment.app.FragmentActivity hostActivity = (androidx.fragment.app.FragmentActivity) fragment.getActivity();
            if (hostActivity == null) {
                return null;
            }

            return CloudApi.getPlaylistList(hostActivity);
        }

        @Override
        protected void onPreExecute() {
            PlaylistFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(PlaylistResponse result) {
            PlaylistFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.GONE);
            }
            if (result == null) {
                return;
            }
            if (result.isSuccess()) {
                // Rebuilds when there is no list yet, when the count changed, or when an update is
                // pending. For example, with lastItemCount 5 a fetch of 6 rebuilds, while a fetch
                // of 5 without pendingUpdate keeps the current list and search state.
                if (fragment.items == null || result.getPlaylists().size() != fragment.lastItemCount || fragment.mainActivity.pendingUpdate) {
                    // Clearing the box first ends any search through the TextWatcher, before the
                    // lists are replaced.
                    fragment.searchEditText.setText("");
                    fragment.items = result.getPlaylists();
                    fragment.adapter = new PlaylistAdapter(fragment.mainActivity, fragment.items);
                    fragment.setListAdapter(fragment.adapter);
                    // The flag is reset once the refreshed list is shown.
                    fragment.mainActivity.pendingUpdate = false;
                }
                // The count is recorded even when the list is kept.
                fragment.lastItemCount = fragment.items.size();
            }
            else {
                result.showError(fragment.mainActivity);
            }
        }
    }

    private static class SearchTask extends AsyncTask<String, Integer, ArrayList<ProfileGroup>> {
        private final WeakReference<PlaylistFragment> fragmentRef;
        SearchTask(PlaylistFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        protected ArrayList<ProfileGroup> doInBackground(String... searchText) {
            PlaylistFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            // the matches are gathered apart from the shown list, which only the UI thread changes
            ArrayList<ProfileGroup> matches = new ArrayList<>();
            // The match is case-insensitive, lowercasing in the English locale, and checks for a
            // substring; for example "rock" matches "Classic Rock".
            String compare = searchText[0].toLowerCase(Locale.ENGLISH);
            // the list may not have been loaded yet
            if (fragment.items == null) {
                return matches;
            }
            for (ProfileGroup item: fragment.items) {
                if (item.getName().toLowerCase(Locale.ENGLISH).contains(compare))
                    matches.add(item);
            }
            return matches;
        }

        protected void onPostExecute(ArrayList<ProfileGroup> result) {
            PlaylistFragment fragment = fragmentRef.get();
            // a search the cleared box no longer asks for is not shown
            if (fragment == null || !fragment.searching) {
                return;
            }
            // filteredItems is reused, and searchAdapter is built once around it, so clear and
            // addAll change what that adapter shows.
            if (fragment.filteredItems == null) {
                fragment.filteredItems = new ArrayList<>();
            }
            fragment.filteredItems.clear();
            fragment.filteredItems.addAll(result);
            if (fragment.searchAdapter == null) {
                fragment.searchAdapter = new PlaylistAdapter(fragment.mainActivity, fragment.filteredItems);
            } else {
                fragment.searchAdapter.notifyDataSetChanged();
            }
            // The adapter is set on every result, because the empty-text path may have switched
            // the list back to the full adapter.
            fragment.setListAdapter(fragment.searchAdapter);
        }

    }
}
