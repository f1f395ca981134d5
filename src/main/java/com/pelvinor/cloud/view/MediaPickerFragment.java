/*
 * Shows a searchable grid of media items loaded 30 at a time from CloudApi.getMediaList and hands
 * the tapped item back to the previous screen. onCreate starts the first load into mediaList and
 * builds the adapter; onCreateView binds the grid and wires listeners. Scrolling to the end
 * requests the next page, and typing a new keyword cancels any running load and restarts at page
 * 1. The loadingBlocked flag is shared between the scroll listener and LoadMediaTask: it is set
 * when a request starts, cleared when a response arrives, and set again once an empty or short
 * page shows there is nothing more. Tapping an item forwards a Bundle through mainActivity and
 * pops this fragment.
 */
package com.pelvinor.cloud.view;

import android.annotation.TargetApi;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TabWidget;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.customview.adapter.MediaUploadAdapter;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.response.MediaImagesResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaPickerFragment extends BaseMainFragment
{
    private GridView gridView;
    private ProgressBar progressBar;
    private EditText searchField;
    private MediaUploadAdapter adapter;
    private LoadMediaTask loadTask;
    private ArrayList<Profile> mediaList;
    /**
     * One-based page number sent with each request.
     */
    private int page;
    /**
     * Taken from the "position" argument and returned unchanged in the result bundle.
     */
    private int position;
    // true while loading or when no further pages should be requested
    private boolean loadingBlocked = false;
    private String keyword = "";
    private String lastKeyword = "";

    private void setupListeners()
    {
        // Load the next page when the end of the grid is reached
        gridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The end is reached when the visible range covers the last item, e.g. first 12
                // plus 18 visible equals a total of 30. If a load is still running, the flag is
                // set but no task starts, and that task's onPostExecute clears it again.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingBlocked)
                {
                    loadingBlocked = true;
                    if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED)
                    {
                        page++;
                        loadTask = new LoadMediaTask(MediaPickerFragment.this);
                        loadTask.execute(new String[]{keyword, String.valueOf(page)});
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // The keyboard is hidden as soon as the user starts dragging the grid.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                    {
                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    }
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            @TargetApi(19)
            public void onItemClick(AdapterView<?> parent, View view, int index, long id)
            {
                if (mediaList != null)
                {
                    Profile item = mediaList.get(index);
                    Bundle result = new Bundle();
                    result.putString("id", item.getId());
                    result.putInt("position", position);
                    // The URL is the prefix joined with the drag value when that value is
                    // non-empty, and the source otherwise.
                    if (item.getDrag() != null && !item.getDrag().isEmpty())
                    {
                        result.putString("url", item.getPrefix() + item.getDrag());
                    }
                    else
                    {
                        result.putString("url", item.getSource());
                    }
                    result.putString("type", item.getType());
                    // The result is forwarded before this fragment is popped from the main
                    // activity.
                    mainActivity.forwardBundleToFragment(result);
                    mainActivity.popFragment();
                }
            }
        });

        // Restart the search from the first page whenever the keyword changes
        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Comparing with lastKeyword means callbacks that leave the text unchanged do not
                // restart the search.
                keyword = searchField.getText().toString();
                if (!keyword.equals(lastKeyword))
                {
                    if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
                    {
                        // A cancelled AsyncTask skips onPostExecute, so results from the old
                        // keyword are not appended to the new list.
                        loadTask.cancel(true);
                    }
                    page = 1;
                    // The list is emptied first so that page 1 of the new keyword starts from an
                    // empty grid.
                    mediaList.clear();
                    loadingBlocked = true;
                    loadTask = new LoadMediaTask(MediaPickerFragment.this);
                    loadTask.execute(new String[]{keyword, String.valueOf(page)});
                }
                lastKeyword = keyword;
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    @Override
    public boolean isNavigationLocked()
    {
        // Clears any forwarded bundle by passing null before deferring to the base class.
        mainActivity.forwardBundleToFragment(null);
        return super.isNavigationLocked();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TabWidget tabWidget = ActivityMain.getTabWidget();
        if (tabWidget != null)
        {
            tabWidget.setVisibility(View.VISIBLE);
        }
        // A fresh load runs when there is no task, when the last one has not finished, or when
        // mainActivity.pendingRefresh is set; otherwise the existing list and adapter are kept.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.FINISHED || mainActivity.pendingRefresh)
        {
            page = 1;
            loadingBlocked = true;
            mediaList = new ArrayList<>();
            adapter = new MediaUploadAdapter(mainActivity, mediaList, false);
            loadTask = new LoadMediaTask(this);
            // The first page is requested with an empty keyword, so it is unfiltered.
            loadTask.execute(new String[]{"", String.valueOf(page)});
        }
        Bundle args = getArguments();
        if (args != null)
        {
            position = args.getInt("position");
        }
    }

    private void bindViews(View view)
    {
        gridView = view.findViewById(R.id.gridview);
        progressBar = view.findViewById(R.id.progressbar);
        // The adapter was built in onCreate, so the grid attaches to data that may already be
        // loading.
        gridView.setAdapter(adapter);
        searchField = view.findViewById(R.id.search_et);
        view.findViewById(R.id.multi_del).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.media, container, false);
        bindViews(view);
        setupListeners();
        return view;
    }

    // Loads one page of 30 media items for the given keyword
    private static class LoadMediaTask extends AsyncTask<String, Integer, MediaImagesResponse>
    {
        /**
         * A weak reference keeps the task from holding the fragment, so every callback returns
         * early once the fragment is gone.
         */
        private final WeakReference<MediaPickerFragment> fragmentRef;

        LoadMediaTask(MediaPickerFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected MediaImagesResponse doInBackground(String... params)
        {
            // Thirty items per page; the page number arrives as a string and is parsed here.
            return CloudApi.getMediaList(30, Integer.parseInt(params[1]), params[0]);
        }

        @Override
        protected void onPreExecute()
        {
            if (fragmentRef.get() == null)
            {
                return;
            }
            fragmentRef.get().loadingBlocked = true;
            if (fragmentRef.get().progressBar != null)
            {
                fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(MediaImagesResponse response)
        {
            if (fragmentRef.get() == null)
            {
                return;
            }
            fragmentRef.get().loadingBlocked = false;
            if (fragmentRef.get().progressBar != null)
            {
                fragmentRef.get().progressBar.setVisibility(View.GONE);
            }
            if (response.isSuccess())
            {
                // Items are appended to the list the adapter was given, then the adapter is told
                // to redraw.
                int size = response.getImages().size();
                fragmentRef.get().mediaList.addAll(response.getImages());
                fragmentRef.get().adapter.notifyDataSetChanged();
                // An empty page shows a no-media toast and blocks further loads. A page shorter
                // than 30 is treated as the last one: for example, page 3 returning 12 items shows
                // the no-more toast and blocks loading, while a short page 1 blocks loading
                // without the toast.
                if (response.getImages().isEmpty())
                {
                    DialogHelper.showToast(fragmentRef.get().mainActivity, R.string.msg_no_media);
                    fragmentRef.get().loadingBlocked = true;
                }
                else if (size < 30)
                {
                    if (fragmentRef.get().page != 1)
                    {
                        DialogHelper.showToast(fragmentRef.get().mainActivity, R.string.media_no_more_media);
                    }
                    fragmentRef.get().loadingBlocked = true;
                }
            }
            else
            {
                // On failure the flag stays cleared, so the next scroll to the end sends a new
                // request.
                response.showError(fragmentRef.get().mainActivity);
            }
        }
    }
}
