/*
 * Shows the cloud's event list and lets the user filter it by name, open an entry's details, add
 * one, or select several and delete them. onCreate starts LoadTask, which fetches the list and
 * puts an adapter over `events`. The search box's watcher starts SearchTask, whose matches are
 * copied into `filteredEvents` behind `searchAdapter`. DeleteTask sends the ids of the selected
 * entries and then removes those entries from the lists. `isSearching` decides which list and
 * adapter every handler uses, and the static select-mode flags are shared by every instance until
 * onPause clears them.
 */
package com.pelvinor.cloud.view;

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
import com.pelvinor.cloud.beacon.DetailedEntry;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.EventListAdapter;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.response.EventListResponse;
import com.pelvinor.cloud.utilities.response.test.BaseResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class EventListFragment extends BaseMainDialogFragment {
    private ProgressBar progressBar;
    private Button editButton;
    private Button confirmDeleteButton;
    private Button addButton;
    private EditText searchEditText;

    /**
     * `adapter` wraps `events` and is shown while the search box is empty; `searchAdapter` wraps
     * `filteredEvents` and is shown while a query is active.
     */
    private EventListAdapter adapter;
    private EventListAdapter searchAdapter;
    /**
     * `events` stays null until the first successful load. `filteredEvents` is refilled in place,
     * so the search adapter, built once over this same list object, sees each new result set.
     */
    private ArrayList<DetailedEntry> events;
    private ArrayList<DetailedEntry> filteredEvents;
    /**
     * Holds the size of `events` after the last load or delete. LoadTask compares a fresh result's
     * size against it to decide whether to rebuild the list.
     */
    private int eventCount = 0;
    private String query = "";
    /**
     * The text the watcher last handled, so a callback that leaves the text unchanged starts no
     * new search.
     */
    private String lastQuery = "";
    private SearchTask searchTask;
    /**
     * True while the search box holds text. Item clicks, edit, delete and redraws all branch on it
     * to pick `filteredEvents` and `searchAdapter` over `events` and `adapter`.
     */
    private boolean isSearching = false;

    /**
     * Static, so it outlives this fragment and is seen by every instance; onPause sets it back to
     * false.
     */
    public static boolean multiSelectMode = false;
    private static int selectedCount = 0; // how many are selected.

    /**
     * Fetches the event list off the UI thread and, on success, installs it as the shown list. A
     * weak reference lets a finished task do nothing once the fragment has been collected.
     */
    private static class LoadTask extends AsyncTask<Integer, Integer, EventListResponse> {
        private final WeakReference<EventListFragment> fragmentRef;

        LoadTask(EventListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        protected void onPreExecute() {
            // The task is started from onCreate, before onCreateView has bound the views, so
            // `progressBar` can still be null here.
            if (fragmentRef.get() == null) {
                return;
            }
            ProgressBar pb = fragmentRef.get().progressBar;
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected EventListResponse doInBackground(Integer... params) {
            if (fragmentRef.get() == null) {
                // A null result makes onPostExecute return at once.
                return null;
            }
            return CloudApi.getEventList(fragmentRef.get().getActivity());
        }

        @Override
        protected void onPostExecute(EventListResponse result) {
            if (fragmentRef.get() == null || result == null) {
                return;
            }
            ProgressBar pb = fragmentRef.get().progressBar;
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
            if (result.isSuccess()) {
                // reload the list only when none is loaded yet, the count changed or a refresh was requested
                if (fragmentRef.get().events == null || result.getEvents().size() != fragmentRef.get().eventCount
                    || fragmentRef.get().mainActivity.pendingReset) {
                    // Clearing the box first fires the text watcher. When the old text was
                    // non-empty, that ends search mode, so the new adapter below replaces the full
                    // list rather than a filtered one.
                    fragmentRef.get().searchEditText.setText("");
                    fragmentRef.get().events = result.getEvents();
                    fragmentRef.get().adapter = new EventListAdapter(fragmentRef.get().mainActivity,
                                                                     fragmentRef.get().events);
                    fragmentRef.get().setListAdapter(fragmentRef.get().adapter);
                    fragmentRef.get().mainActivity.pendingReset = false;
                }

                // Re-synced even when the old list is kept. Only the count is compared, so a
                // same-size result with different contents is not shown unless `pendingReset` is
                // set.
                fragmentRef.get().eventCount = fragmentRef.get().events.size();
            } else {
                result.showError(fragmentRef.get().mainActivity);
            }
        }
    }

    /**
     * Filters `events` in the background by case-insensitive substring match on the name, then
     * shows the matches through `searchAdapter`.
     */
    private static class SearchTask extends AsyncTask<String, Integer, ArrayList<DetailedEntry>> {
        private final WeakReference<EventListFragment> fragmentRef;

        SearchTask(EventListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<DetailedEntry> doInBackground(String... params) {
            if (fragmentRef.get() == null) {
                return new ArrayList<>();
            }
            // the matches are gathered apart from the shown list, which only the UI thread changes
            ArrayList<DetailedEntry> matches = new ArrayList<>();

            String nameToCheck;
            // Both sides are lower-cased with the same fixed locale so the comparison folds case
            // the same way. For example, the name "Gala" becomes "gala", which contains the query
            // "ga".
            String query = params[0].toLowerCase(Locale.ENGLISH);
            // the list may not have been loaded yet
            if (fragmentRef.get().events == null) {
                return matches;
            }
            for (DetailedEntry event : fragmentRef.get().events) {
                nameToCheck = event.getName().toLowerCase(Locale.ENGLISH);
                if (nameToCheck.contains(query)) {
                    matches.add(event);
                }
            }
            return matches;
        }

        @Override
        protected void onPostExecute(ArrayList<DetailedEntry> results) {
            // a search the cleared box no longer asks for is not shown
            if (fragmentRef.get() == null || !fragmentRef.get().isSearching) {
                return;
            }
            // Created on the first search. Later searches clear and refill this same list, so
            // notifyDataSetChanged is enough to update the adapter built on it.
            if (fragmentRef.get().filteredEvents == null) {
                fragmentRef.get().filteredEvents = new ArrayList<>();
            }
            fragmentRef.get().filteredEvents.clear();
            fragmentRef.get().filteredEvents.addAll(results);
            if (fragmentRef.get().searchAdapter == null) {
                fragmentRef.get().searchAdapter = new EventListAdapter(fragmentRef.get().mainActivity,
                                                                       fragmentRef.get().filteredEvents);
            } else {
                fragmentRef.get().searchAdapter.notifyDataSetChanged();
            }
            // Called on every search because the full-list adapter may be the one shown, for
            // example after the box was cleared and refilled.
            fragmentRef.get().setListAdapter(fragmentRef.get().searchAdapter);
        }
    }

    /**
     * Sends the ids of the selected entries in the shown list as one request, then removes those
     * entries locally and leaves multi-select mode.
     */
    private static class DeleteTask extends AsyncTask<String, Integer, BaseResponse> {
        private final WeakReference<EventListFragment> fragmentRef;

        DeleteTask(EventListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {

            if (fragmentRef.get() == null) {
                return;
            }

            ProgressBar pb = fragmentRef.get().progressBar;
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected BaseResponse doInBackground(String... params) {
            if (fragmentRef.get() == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            int i;
            // Only the list on screen is scanned, so in search mode only selected entries that
            // match the current filter are sent.
            if (fragmentRef.get().isSearching) {  // searching mode
                for (i = 0; i < fragmentRef.get().filteredEvents.size(); i++) {
                    DetailedEntry entry = fragmentRef.get().filteredEvents.get(i);
                    if (entry.isSelected()) {
                        // The first id goes in without a separator; later ones are preceded by a
                        // comma. For example, selected ids a, b, c give "a,b,c".
                        if (sb.length() <= 0) {
                            sb.append(entry.getId());
                        } else {
                            sb.append(",");
                            sb.append(entry.getId());
                        }
                    }
                }
            } else {
                for (i = 0; i < fragmentRef.get().events.size(); i++) {
                    DetailedEntry entry = fragmentRef.get().events.get(i);
                    if (entry.isSelected()) {
                        if (sb.length() <= 0) {
                            sb.append(entry.getId());
                        } else {
                            sb.append(",");
                            sb.append(entry.getId());
                        }
                    }
                }
            }
            return CloudApi.deleteEvent(fragmentRef.get().getActivity(), sb.toString());
        }

        protected void onPostExecute(BaseResponse result) {
            if (fragmentRef.get() == null) {
                return;
            }
            int i;
            if (fragmentRef.get().progressBar != null) {
                fragmentRef.get().progressBar.setVisibility(View.GONE);
            }
            // On success the local lists are pruned to match the server, which avoids a reload.
            if (result.isRequestSuccessful()) {         // request succeeded
                if (fragmentRef.get().isSearching) { //searching mode
                    for (i = 0; i < fragmentRef.get().filteredEvents.size(); i++) {
                        DetailedEntry entry = fragmentRef.get().filteredEvents.get(i);
                        if (entry.isSelected()) {
                            // `remove(i)` shifts later entries left, so `i -= 1` makes the loop
                            // look at the same index again. For example, [A*, B*, C] drops A at
                            // i=0, then steps back and drops B, also at index 0.
                            fragmentRef.get().filteredEvents.remove(i); //remove from searched list
                            // Removes the entry from the full list as well, by `equals`, so it
                            // does not come back when the search is cleared.
                            fragmentRef.get().events.remove(entry); //remove from overall list
                            i -= 1;
                        }
                    }
                } else { // not searching mode
                    for (i = 0; i < fragmentRef.get().events.size(); i++) {
                        DetailedEntry entry = fragmentRef.get().events.get(i);
                        if (entry.isSelected()) {
                            fragmentRef.get().events.remove(i);
                            i -= 1;
                        }
                    }
                }
                // Keeps the count in step so the next LoadTask does not rebuild the list only
                // because of this deletion.
                fragmentRef.get().eventCount = fragmentRef.get().events.size();
                // updates the list and button status.
                selectedCount = 0;
                (fragmentRef.get().isSearching ? fragmentRef.get().searchAdapter : fragmentRef.get().adapter).notifyDataSetChanged();
                // Restores the same button state as cancelling from the edit button.
                fragmentRef.get().addButton.setVisibility(View.VISIBLE);
                fragmentRef.get().editButton.setText(R.string.button_edit);
                fragmentRef.get().confirmDeleteButton.setVisibility(View.GONE);
                multiSelectMode = false;
                fragmentRef.get().confirmDeleteButton.setBackgroundResource(R.drawable.trash_icon_grey);
            } else { // encountered a problem
                // A failed request leaves the lists and the selection unchanged.
                result.alert(fragmentRef.get().mainActivity);
            }
        }
    }

    /**
     * Starts the load at creation rather than on each view creation, so recreating the view alone
     * does not refetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new LoadTask(this).execute();
    }

    /**
     * Caches the views the listeners and tasks use. The clear icon only empties the box; the text
     * watcher then switches back to the full list.
     */
    private void bindViews(View v) {
        progressBar = v.findViewById(R.id.progressbar);
        editButton = v.findViewById(R.id.multi_del);
        confirmDeleteButton = v.findViewById(R.id.confirm);
        addButton = v.findViewById(R.id.add);
        searchEditText = v.findViewById(R.id.search_et);
        ImageView searchClear = v.findViewById(R.id.search_clear_iv);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event, container, false);
        bindViews(v);
        setupListeners();
        return v;
    }


    /**
     * Must run after bindViews, because every listener here is attached to a bound view.
     */
    private void setupListeners() {
        // set up the listeners for the multiselect/edit button
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit toggle does nothing until a non-empty list has been loaded.
                if (events != null && events.size() > 0) {
                    // change display and show delete "confirm button"
                    if (multiSelectMode) {
                        addButton.setVisibility(View.VISIBLE);
                        editButton.setText(R.string.button_edit);
                        confirmDeleteButton.setVisibility(View.GONE);
                        multiSelectMode = false;
                        selectedCount = 0;
                        // deselect everything
                        for (int i = 0; i < events.size(); i++) {
                            events.get(i).setSelected(false);
                        }
                        (isSearching ? searchAdapter : adapter).notifyDataSetChanged();
                    } else {
                        addButton.setVisibility(View.GONE);
                        editButton.setText(R.string.button_cancel);
                        confirmDeleteButton.setVisibility(View.VISIBLE);
                        multiSelectMode = true;
                        selectedCount = 0;
                        (isSearching ? searchAdapter : adapter).notifyDataSetChanged();
                    }
                }
            }
        });

        // set up the listeners for the Delete "confirm" button
        confirmDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirm dialog appears only when something is selected; its text is the two
                // message strings with the count between them.
                if (selectedCount > 0) {
                    final MessageDialog md = new MessageDialog(mainActivity, 2);
                    md.setMessage(getResources().getString(R.string.msg_del_multi_confirm)
                              + selectedCount
                              + getResources().getString(R.string.msg_del_multi_confirm2));
                    // Runs the base listener's click first, then starts DeleteTask with this
                    // fragment.
                    md.setOkButton(R.string.msg_yes, md.new DismissClickListener() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            new DeleteTask(EventListFragment.this).execute();
                        }
                    });
                    md.setCancelButtonDismiss(R.string.msg_no);
                    md.show();
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventAddFragment addFragment = new EventAddFragment();
                mainActivity.showFragment("tab_d_identifier", addFragment, true);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole text from the box rather than from `s`, and keeps it in `query`.
                query = searchEditText.getText().toString();
                if (!query.equals(lastQuery)) {
                    // Ending search mode here also makes any search still running drop its result
                    // in onPostExecute.
                    if (query.isEmpty()) {
                        isSearching = false;
                        // With no loaded or an empty list, the shown adapter is left as it was.
                        if (events != null && !events.isEmpty()) {
                            if (adapter == null) {
                                adapter = new EventListAdapter(mainActivity, events);
                            }
                            setListAdapter(adapter);
                        }
                    } else {
                        isSearching = true;
                        // Typing "a" then "ab" starts two searches. The first is cancelled if
                        // still running, and AsyncTask then skips its onPostExecute.
                        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                            searchTask.cancel(true);
                        }
                        searchTask = new SearchTask(EventListFragment.this);
                        searchTask.execute(query);
                    }
                }
                // Updated on every callback, whether or not a search started.
                lastQuery = query;
            }

            @Override
            public void afterTextChanged(Editable edit) {
            }
        });
    }

    /**
     * `position` indexes the list behind the shown adapter, so it is looked up in `filteredEvents`
     * while searching and in `events` otherwise.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DetailedEntry entry;
        if (isSearching) {
            entry = filteredEvents.get(position);
        } else {
            entry = events.get(position);
        }
        // In select mode a click toggles the entry and adjusts the shared count; otherwise it
        // opens the entry's details.
        if (multiSelectMode) {
            entry.setSelected(!entry.isSelected());
            (isSearching ? searchAdapter : adapter).notifyDataSetChanged();
            if (entry.isSelected()) {
                selectedCount++;
            } else {
                selectedCount--;
            }
            // The icon changes only when the count reaches 0 or 1. Going 1→2 or 2→1 keeps it red,
            // and 1→0 turns it grey.
            if (selectedCount == 0) {
                confirmDeleteButton.setBackgroundResource(R.drawable.trash_icon_grey);
            } else if (selectedCount == 1) {
                confirmDeleteButton.setBackgroundResource(R.drawable.trash_icon_red);
            }
        } else {
            // Passes the entry's fields as string arguments to the details fragment shown under
            // the same tag as the add screen.
            EventDetailsFragment detailsFragment = new EventDetailsFragment();
            Bundle args = new Bundle();
            args.putString("id", entry.getId());
            args.putString("name", entry.getName());
            args.putString("type", entry.getType());
            args.putString("start", entry.getStart());
            args.putString("end", entry.getEnd());
            args.putString("breaktime", entry.getBreakTime());
            detailsFragment.setArguments(args);
            mainActivity.showFragment("tab_d_identifier", detailsFragment, true);
        }
    }

    /**
     * Sets up the scroll listener here because the list view exists only once the view is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // hide the soft keyboard when the list is touch-scrolled.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a drag by the user's finger hides the keyboard; a fling or idle state does
                // not.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Leaving the screen drops any selection: every entry is deselected, the static mode and count
     * are reset, and the keyboard is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (events != null) {
            for (int i = 0; i < events.size(); i++) {
                events.get(i).setSelected(false);
            }
        }
        multiSelectMode = false;
        selectedCount = 0;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

}
