/*
 * Shows one device's details and the media that can be uploaded for it. Loading is a chain of
 * AsyncTasks: LoadDeviceTask fetches the device record, rebuilds the binding list and then starts
 * LoadOptionsTask, which fills the event and default-playlist pickers. The save button writes the
 * picked ids into the shared `device` object and sends it with SaveDeviceTask; unbinding a child
 * row runs UnbindDeviceTask, which reloads the device afterwards. The media grid loads 30 items
 * per page as the user scrolls, and its first three cells act as camera, picker and tutorial
 * buttons. Every task holds the fragment through a WeakReference and shows the progress bar in
 * place of the back button while it runs.
 */
package com.pelvinor.cloud.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import android.content.CursorLoader;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.DeviceExpandableAdapter;
import com.pelvinor.cloud.customview.adapter.MediaUploadAdapter;
import com.pelvinor.cloud.beacon.BaseEntry;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.test.DeviceDetailResponse;
import com.pelvinor.cloud.utilities.response.test.DeviceDetailResponse.AssignTarget;
import com.pelvinor.cloud.utilities.response.test.DeviceDetailResponse.DeviceDetail;
import com.pelvinor.cloud.utilities.response.test.MaintainResponse;
import com.pelvinor.cloud.utilities.response.BaseResponse2;
import com.pelvinor.cloud.utilities.response.MediaImagesResponse;
import com.pelvinor.cloud.utilities.response.ResourceListResponse;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Reads its arguments in onCreate: "device" is shown as the title and "id" is the key used to
 * fetch the device details.
 */
public class ChildFragment extends BaseMainFragment {
    private String deviceName = "";
    private String deviceId = "";

    /**
     * Request codes passed to mainActivity.startActivityForResult and matched in onActivityResult;
     * they must stay distinct from each other.
     */
    private static final int TAKE_PHOTO_CODE = 101;
    private static final int VIEW_PHOTO_CODE = 102;
    private static final int PICK_PHOTO_CODE = 103;
    private static final int DOCUMENT_PHOTO_CODE = 104;

    /**
     * File URI chosen before the camera starts; the TAKE_PHOTO_CODE result reads the path from
     * here, not from the result Intent.
     */
    private Uri photoUri;
    /**
     * Local image path handed to UploadPreviewFragment under "photo"; set by every branch of
     * onActivityResult.
     */
    private String photoPath;
    /**
     * Rotation taken from EXIF data or from the media store's orientation, passed to the preview
     * with the path.
     */
    private int rotation = 0;
    /**
     * When true, onResume opens UploadPreviewFragment and clears it; the VIEW_PHOTO_CODE result
     * sets it.
     */
    private boolean pendingPhotoUpdate = false;

    // layout items
    private RelativeLayout tutorialLayer;
    private TextView titleView;
    private Button eventButton;
    private Button playlistButton;
    private Button saveButton;
    private Button backButton;
    private ProgressBar progressBar;
    private GridView gridView;

    /**
     * Status text for unbind results; hidden again after 5 seconds or when tapped.
     */
    private TextView unbindMsgView;

    // device binding detail
    private ExpandableListView bindList = null;
    /**
     * Starts empty and is replaced by a new adapter built from the device once LoadDeviceTask
     * succeeds.
     */
    private DeviceExpandableAdapter bindAdapter = null;


    // device detail
    private DeviceDetail device;

    // event options
    private ArrayList<BaseEntry> eventOptions;
    /**
     * Position of the device's current event in eventOptions, set by LoadOptionsTask; it is
     * eventOptions.size() (no row) when no option id matches.
     */
    private int eventIndex;
    /**
     * The user's pick in the event dialog; save compares it with eventIndex to decide whether
     * eventId must change.
     */
    private int selectedEventIndex;
    /**
     * Display names in the same order as eventOptions, so a dialog position indexes both arrays.
     */
    private String[] eventNames;
    /**
     * Kept so the item click listener can close the dialog it was opened from.
     */
    private Dialog eventDialog;
    private AdapterView.OnItemClickListener eventClickListener;

    // playlist options
    private ArrayList<BaseEntry> playlistOptions;
    /**
     * Same roles as the event fields, for the device's default playlist (plyDeftId).
     */
    private int playlistIndex;
    private int selectedPlaylistIndex;
    private String[] playlistNames;
    private Dialog playlistDialog;
    private AdapterView.OnItemClickListener playlistClickListener;

    private MediaUploadAdapter mediaAdapter;
    /**
     * Grid contents; on page 1 the first three entries are placeholder Profiles that stand for the
     * action cells.
     */
    private ArrayList<Profile> mediaItems;

    /**
     * Last page requested, counting from 1; increased before each further page is fetched.
     */
    private int pageNumber;
    /**
     * Blocks the scroll listener from starting another page. A task clears it when it finishes,
     * and it is set again for good once a short or empty page shows there is nothing more to load.
     */
    private boolean loadingMore = false;

    /**
     * Latest media task; its status decides whether a new page may start and whether bindViews
     * reloads the grid from scratch.
     */
    private LoadMediaTask loadMediaTask;
    /**
     * Wires the buttons, grid and overlay. It uses views assigned in bindViews, so onCreateView
     * calls it after that.
     */
    private void setupListeners() {
        titleView.setText(deviceName);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the "tab_b_identifier" tab and does not save.
                mainActivity.selectTab("tab_b_identifier");
            }
        });
        refreshBindList();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing changed: just leave the screen. Otherwise only the changed ids are
                // copied into device. For example, with eventIndex 2, selectedEventIndex 2,
                // playlistIndex 0 and selectedPlaylistIndex 1, only plyDeftId is replaced before
                // the whole device is sent.
                if (selectedEventIndex == eventIndex && selectedPlaylistIndex == playlistIndex) {
                    mainActivity.onBackPressed();
                } else {
                    // check updated field and making changes
                    if (selectedEventIndex != eventIndex) {
                        device.eventId = eventOptions.get(selectedEventIndex).getId();
                    }
                    if (selectedPlaylistIndex != playlistIndex) {
                        device.plyDeftId = playlistOptions.get(selectedPlaylistIndex).getId();
                    }
                    new SaveDeviceTask(ChildFragment.this).execute();
                }

            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last item is on screen. For example, firstVisibleItem 6 and
                // visibleItemCount 9 with totalItemCount 15 gives 6 + 9 = 15, so the next page is
                // requested.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loadingMore) {
                    loadingMore = true;
                    // A new page starts only after the previous task has finished. If one is still
                    // running, loadingMore stays true until its onPostExecute sets it back to
                    // false.
                    if (loadMediaTask != null && loadMediaTask.getStatus() == AsyncTask.Status.FINISHED) {
                        // Advanced before the task runs, so the task gets the next page number as
                        // its second string parameter.
                        pageNumber++;
                        loadMediaTask = new LoadMediaTask(ChildFragment.this);
                        loadMediaTask.execute("", String.valueOf(pageNumber));
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // Any tap on the tutorial overlay hides it.
        tutorialLayer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialLayer.setVisibility(View.GONE);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps are ignored until both the media list and the playlist options exist,
                // because the upload preview needs a playlist id from playlistOptions.
                if (mediaItems == null || playlistOptions == null) {
                    return;
                }
                // Positions 0 to 2 are the three placeholder cells added in front of the media on
                // page 1.
                switch (i) {
                    case 0:
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File directory = new File(AppPaths.pictureDirectory);
                        if (!directory.exists()) {
                            // The picture directory may not exist yet; the camera needs it to
                            // write the output file.
                            directory.mkdirs();
                        }
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                        Calendar cal = Calendar.getInstance();
                        // Timestamped name of the form IMG-yyyyMMdd-HHmmss.jpg, so each capture
                        // gets its own file; US locale keeps the digits Western.
                        photoUri = Uri.fromFile(new File(AppPaths.pictureDirectory, "IMG-" + df.format(cal.getTime()) + ".jpg"));
                        // EXTRA_OUTPUT makes the camera app save the full image to photoUri, which
                        // onActivityResult then reads.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        try {
                            cameraIntent.putExtra("return-data", true);
                            // If no app can take the intent, the exception is swallowed and the
                            // tap does nothing.
                            mainActivity.startActivityForResult(Intent.createChooser(cameraIntent, getResources().getString(R.string.upload_choose)), TAKE_PHOTO_CODE);
                        } catch (ActivityNotFoundException e) {
                        }
                        break;
                    case 1:
                        // On devices whose Build.BRAND is "google" the document picker is used;
                        // elsewhere a GET_CONTENT chooser is used. Each has its own request code
                        // because their result URIs are resolved to a file path differently.
                        if (!Build.BRAND.equals("google")) {
                            Intent photoPickerIntent = new Intent();
                            photoPickerIntent.setType("image/*");
                            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                            mainActivity.startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.upload_choose)), PICK_PHOTO_CODE);
                        } else {
                            Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            photoPickerIntent.setType("image/*");
                            mainActivity.startActivityForResult(photoPickerIntent, DOCUMENT_PHOTO_CODE);
                        }
                        break;
                    case 2:
                        showTutorial();
                        break;
                }
            }
        });
    }

    /**
     * Places the tutorial arrows and labels over the grid cells, using a cell size of one third of
     * the screen width minus 10dp. For example, on a 1080 px screen where 10dp is 30 px, size is
     * 330, so the arrows get top margin 220 and left margins 165 and 495.
     */
    private void showTutorial() {
        // Scrolls back to the first row so the action cells the overlay points at are on screen.
        gridView.smoothScrollToPosition(0);
        tutorialLayer.setVisibility(View.VISIBLE);
        int size = (DialogHelper.screenWidth / 3) - DialogHelper.dpToPx(10);
        ImageView imgLeft = (ImageView) tutorialLayer.findViewById(R.id.addimageleft);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = size * 2 / 3;
        params.leftMargin = size / 2;
        imgLeft.setLayoutParams(params);

        ImageView imgRight = (ImageView) tutorialLayer.findViewById(R.id.addimageright);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = size * 2 / 3;
        params.leftMargin = size + size/2;
        imgRight.setLayoutParams(params);

        TextView tutorialAddText = (TextView) tutorialLayer.findViewById(R.id.tutorialAddimageText);
        // Reuses the label's existing layout params so its XML rules stay in place; only the width
        // and left margin change.
        params = (RelativeLayout.LayoutParams) tutorialAddText.getLayoutParams();
        params.width = size + DialogHelper.dpToPx(20);
        params.leftMargin = size/2;
        tutorialAddText.setLayoutParams(params);

        ImageView imgEdit = (ImageView) tutorialLayer.findViewById(R.id.editinfo);
        params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = size + DialogHelper.dpToPx(15);
        params.rightMargin = DialogHelper.dpToPx(5);
        imgEdit.setLayoutParams(params);

        ImageView imgEdit2 = (ImageView) tutorialLayer.findViewById(R.id.editinfo2);
        params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Places the second edit marker three eighths of a cell below the first. For size 330 that
        // is 330 + 15dp + 123, using integer division.
        params.topMargin = size + DialogHelper.dpToPx(15) + size * 3 / 8;
        params.rightMargin = DialogHelper.dpToPx(5);
        imgEdit2.setLayoutParams(params);
    }
    /**
     * Attaches the current bindAdapter to the list. This is needed because LoadDeviceTask replaces
     * the adapter with a new instance rather than updating the old one. The progress bar is shown
     * and hidden within the same call, so afterwards it is always hidden and back is visible.
     */
    private void refreshBindList() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }
        if (bindAdapter != null) {
            bindList.setAdapter(bindAdapter);
            bindAdapter.notifyDataSetChanged();
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Sends the current device to BindDeviceFragment as JSON under the "device" argument.
     */
    private void openDeviceInfo() {

        Fragment bindFragment = new BindDeviceFragment();
        Bundle data = new Bundle();
        data.putString("device", new Gson().toJson(device));
        bindFragment.setArguments(data);
        mainActivity.showFragment("tab_b_identifier", bindFragment, false);
    }
    /**
     * Opens the upload preview for photoPath using the selected playlist's id, or an empty id when
     * there is no playlist. It needs playlistOptions to be loaded, and it clears the flag itself so
     * onResume does not open a second preview.
     */
    public void openPhotoFragment() {
        pendingPhotoUpdate = true;
        Fragment previewFragment = new UploadPreviewFragment();
        Bundle data = new Bundle();
        data.putString("photo", photoPath);
        data.putInt("rotation", rotation);
        data.putString("tab", "tab_b_identifier");
        data.putString("playlist_id", selectedPlaylistIndex < playlistOptions.size() ? playlistOptions.get(selectedPlaylistIndex).getId() : "");
        previewFragment.setArguments(data);
        mainActivity.showFragment("tab_b_identifier", previewFragment, true);
        pendingPhotoUpdate = false;
    }
    /**
     * Opens the preview for a result that set pendingPhotoUpdate while the fragment was paused. If
     * the selected index is past the end of playlistOptions (for example an empty list with index
     * 0), it falls back to the id of the device's first playlist entry, or an empty id when the
     * device has none.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingPhotoUpdate) {
            Fragment previewFragment = new UploadPreviewFragment();
            Bundle data = new Bundle();
            data.putString("photo", photoPath);
            data.putInt("rotation", rotation);
            data.putString("tab", "tab_b_identifier");
            data.putString("playlist_id", selectedPlaylistIndex >= playlistOptions.size() ? (device.playlist.isEmpty() ? "" : device.playlist.get(0).id) : playlistOptions.get(selectedPlaylistIndex).getId());
            previewFragment.setArguments(data);
            mainActivity.showFragment("tab_b_identifier", previewFragment, true);
            pendingPhotoUpdate = false;
        }
    }
    /**
     * Arguments are read here, before the view exists, so deviceId is ready when bindViews starts
     * LoadDeviceTask.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Bundle data = this.getArguments();
        deviceName = data.getString("device");
        deviceId = data.getString("id");
    }

    /**
     * Finds the views and sets up the list listeners, then starts loading. The device is fetched
     * on every call. The media grid restarts from page 1 only if there is no finished media task
     * or the activity asked for a refresh; otherwise the earlier items and adapter are attached
     * again.
     */
    private void bindViews(View v) {
        // views
        titleView = (TextView) v.findViewById(R.id.title);
        eventButton = (Button) v.findViewById(R.id.event);
        playlistButton = (Button) v.findViewById(R.id.playlist);
        saveButton = (Button) v.findViewById(R.id.save);
        backButton = (Button) v.findViewById(R.id.back_btn);
        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        tutorialLayer = (RelativeLayout) v.findViewById(R.id.tutoriallayer);
        gridView = (GridView) v.findViewById(R.id.gridview);
        bindList = (ExpandableListView) v.findViewById(R.id.bind_list);
        unbindMsgView = (TextView) v.findViewById(R.id.unbind_msg_tv);
        unbindMsgView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                unbindMsgView.setVisibility(View.GONE);
            }
        });

        gridView.setAdapter(mediaAdapter);

        // Empty adapter so the list has something attached until the device arrives.
        bindAdapter = new DeviceExpandableAdapter(getActivity().getApplicationContext());
        bindList.setAdapter(bindAdapter);
        bindList.setGroupIndicator(null);
        bindList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        final int groupPosition, final int childPosition, long id) {
                // The first child row opens the device detail screen; any other child asks for
                // confirmation and then unbinds that target. Returning false leaves the list's
                // default click handling in place.
                if (childPosition == 0) {
                    openDeviceInfo();
                } else {
                    final MessageDialog dialog = new MessageDialog(getActivity(), 4);
                    dialog.setMessage(R.string.unbind_msg);
                    dialog.setOkButton(R.string.b_ok_msg, dialog.new DismissClickListener() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            // The tapped child's AssignTarget is the one left out of the id list
                            // sent to the server.
                            new UnbindDeviceTask(ChildFragment.this).execute(bindAdapter.getChild(groupPosition, childPosition));
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelButton(R.string.b_nok_msg, dialog.new DismissClickListener() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                return false;
            }
        });

        this.eventClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Ignores clicks until LoadOptionsTask has filled the names; the choice is only
                // stored here and is sent when save is pressed.
                if (eventNames == null) {
                    return;
                }
                selectedEventIndex = position;
                eventButton.setText(eventNames[position]);
                eventDialog.dismiss();
            }
        };

        this.playlistClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Same as the event listener, for the playlist choice.
                if (playlistNames == null) {
                    return;
                }
                selectedPlaylistIndex = position;
                playlistButton.setText(playlistNames[position]);
                playlistDialog.dismiss();
            }
        };

        // Always refetches the device, so returning to this screen shows fresh binding and option
        // data.
        new LoadDeviceTask(this).execute();

        if (loadMediaTask == null || loadMediaTask.getStatus() != AsyncTask.Status.FINISHED || mainActivity.pendingRefresh) {
            pageNumber = 1;
            // Set before the first page loads so the scroll listener cannot ask for page 2 while
            // page 1 is still pending.
            loadingMore = true;
            mediaItems = new ArrayList<Profile>();
            mediaAdapter = new MediaUploadAdapter(mainActivity, mediaItems, true);
            gridView.setAdapter(mediaAdapter);

            loadMediaTask = new LoadMediaTask(this);
            loadMediaTask.execute("", String.valueOf(pageNumber));
            // Clears the activity's refresh request once the reload has started, so the next view
            // creation keeps the existing list.
            mainActivity.pendingRefresh = false;
        }
    }

    /**
     * Shows the second tab widget whenever this screen is shown, then calls bindViews before
     * setupListeners because the listeners use the views bound there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = inflater.inflate(R.layout.device_details, container, false);

        TabWidget tabWidget = ActivityMain.getTabWidget();
        if (tabWidget != null) {
            tabWidget.setVisibility(View.VISIBLE);
        }

        bindViews(v);
        setupListeners();
        return v;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PHOTO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera result carries no path, so it comes from photoUri chosen before
                    // launch. The media scanner broadcast adds the file to the gallery, and the
                    // crop chooser is opened on the same URI.
                    photoPath = photoUri.getPath();
                    rotation = StorageUtils.getExifRotation(photoPath);
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(photoUri);
                    mainActivity.sendBroadcast(mediaScanIntent);
                    DialogHelper.showCropChooser(this.mainActivity, photoUri);
                }
                break;
            case VIEW_PHOTO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The preview opens in onResume. When extras are present, the image is taken
                    // from the fixed cache file tmp_upload_crop.jpg and its EXIF rotation is read.
                    pendingPhotoUpdate = true;
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        photoPath = Uri.fromFile(new File(AppPaths.cacheDir, "tmp_upload_crop.jpg")).getPath();
                        rotation = StorageUtils.getExifRotation(photoPath);
                    }
                }
                break;
            case PICK_PHOTO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Content URIs from GET_CONTENT: orientation comes from the content resolver
                    // and the file path from the media store's DATA column.
                    Uri picUri = data.getData();
                    rotation = StorageUtils.getOrientationFromUri(getActivity(), picUri);
                    photoPath = getPathFromUri(picUri);
                    DialogHelper.showCropChooser(this.mainActivity, picUri);
                }
                break;
            case DOCUMENT_PHOTO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Media document ids take the form type:number, so for "image:42" the part
                    // after the colon, "42", is looked up as the MediaStore _ID. An id with no
                    // colon (a downloads document such as "1234") is no MediaStore _ID and
                    // matches no row.
                    String wholeID = DocumentsContract.getDocumentId(data.getData());

                    // Split at colon, use second item in the array
                    String id = wholeID.contains(":") ? wholeID.split(":")[1] : "";

                    String[] column = { MediaStore.Images.Media.DATA };

                    // where id is equal to
                    String sel = MediaStore.Images.Media._ID + "=?";

                    Cursor cursor = mainActivity.getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[]{ id }, null);
                    // With no cursor, the result is dropped and photoPath and rotation keep their
                    // earlier values.
                    if (cursor == null)
                        return;
                    // Stays empty if no media row matches the id; the crop chooser is still opened
                    // with that path.
                    String filePath = "";

                    int columnIndex = cursor.getColumnIndex(column[0]);

                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                    Uri picUri = Uri.fromFile(new File(filePath));
                    rotation = StorageUtils.getExifRotation(filePath);
                    photoPath = filePath;
                    DialogHelper.showCropChooser(this.mainActivity, picUri);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the loader's query straight away on the calling thread and returns the DATA column of
     * the first row.
     */
    private String getPathFromUri(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(getActivity(), uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(columnIndex);
    }

    /**
     * Unbinding sends maintainDevice the device's assigned ids with the removed one left out,
     * along with the device's mac and id.
     */
    private static class UnbindDeviceTask extends AsyncTask<AssignTarget, Integer, MaintainResponse> {
        private final WeakReference<ChildFragment> fragmentRef;
        UnbindDeviceTask(ChildFragment fragment) {
            fragmentRef = new WeakReference<ChildFragment>(fragment);
        }
        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }

            fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
            fragmentRef.get().backButton.setVisibility(View.GONE);
        }
        /**
         * Joins every assigned ibeaconId except exceptId with commas. For example, A, B and C
         * without B gives "A,C"; if nothing is left the result is "".
         */
        private String joinIdsExcept(String exceptId) {
            if (fragmentRef.get() == null) {
                return "";
            }
            String ret = "";
            StringBuilder sb = new StringBuilder();
            for (AssignTarget device : fragmentRef.get().device.asignTo) {
                if (!device.ibeaconId.equals(exceptId)) {
                    sb.append(device.ibeaconId).append(",");
                }
            }
            ret = sb.toString();
            if (ret.endsWith(","))
                ret = ret.substring(0, ret.length() -1);
            return ret;
        }

        @Override
        protected MaintainResponse doInBackground(AssignTarget... devices) {
            if (fragmentRef.get() == null) {
                return null;
            }
            // devices[0] is the AssignTarget passed to execute from the child click.
            return CloudApi.maintainDevice(joinIdsExcept(devices[0].ibeaconId), fragmentRef.get().device.mac, fragmentRef.get().device.id);
        }

        @Override
        protected void onPostExecute(final MaintainResponse response) {
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().progressBar.setVisibility(View.GONE);
            fragmentRef.get().backButton.setVisibility(View.VISIBLE);
            // A failed request (no response) shows the failure text like a refused one.
            if (response != null && response.isRequestSuccessful()) {
                fragmentRef.get().unbindMsgView.setText(R.string.unb_success_msg);
                fragmentRef.get().unbindMsgView.setVisibility(View.VISIBLE);
                // The status text hides itself after 5000 ms, whether the unbind worked or not.
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        // unless the screen is gone
                        if (fragmentRef.get() != null)
                            fragmentRef.get().unbindMsgView.setVisibility(View.GONE);
                    }
                }, 5000);
                // Reloads the device so the binding list and options reflect the server after the
                // unbind.
                new LoadDeviceTask(fragmentRef.get()).execute();
            } else {
                fragmentRef.get().unbindMsgView.setText(R.string.unb_not_success_msg);
                fragmentRef.get().unbindMsgView.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        // unless the screen is gone
                        if (fragmentRef.get() != null)
                            fragmentRef.get().unbindMsgView.setVisibility(View.GONE);
                    }
                }, 5000);
                if (response != null)
                    response.alert(fragmentRef.get().mainActivity);
            }
        }
    }
    /**
     * params[0] is passed as the third argument of getMediaList and params[1] is the page number
     * as a string; each page holds up to 30 items.
     */
    private static class LoadMediaTask extends AsyncTask<String, Integer, MediaImagesResponse> {
        private final WeakReference<ChildFragment> fragmentRef;

        private int pageNumber;

        LoadMediaTask(ChildFragment fragment) {
            fragmentRef = new WeakReference<ChildFragment>(fragment);
        }

        @Override
        protected MediaImagesResponse doInBackground(String... params) {
            // Stored on the task so onPostExecute knows which page came back.
            pageNumber = Integer.parseInt(params[1]);

            return CloudApi.getMediaList(30, pageNumber, params[0]);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }

            fragmentRef.get().loadingMore = true;
            fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
            fragmentRef.get().backButton.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(MediaImagesResponse response) {
            if (fragmentRef.get() == null) {
                return;
            }
            if (response == null)
                return;

            fragmentRef.get().loadingMore = false;
            fragmentRef.get().progressBar.setVisibility(View.GONE);
            fragmentRef.get().backButton.setVisibility(View.VISIBLE);
            if (response.isSuccess()) {
                // Number of images in this page; a value below 30 means this was the last page.
                int pageSize = response.getImages().size();
                // Only the first page adds the three action placeholders, with ids "0", "1" and
                // "2", in front of the media.
                if (pageNumber == 1) {
                    for (int i = 0; i < 3; i++) {
                        Profile photo = new Profile(i + "", "");
                        fragmentRef.get().mediaItems.add(photo);
                    }
                }
                for(int i = 0; i < response.getImages().size(); i++) {
                    fragmentRef.get().mediaItems.add(response.getImages().get(i));
                }
                fragmentRef.get().mediaAdapter.notifyDataSetChanged();

                // An empty page or a short page keeps loadingMore true, so scrolling stops
                // requesting. For example, 12 images on page 3 shows "no more media" and stops; 12
                // on page 1 stops without that message.
                if (response.getImages().isEmpty()) {
                    DialogHelper.showToast(fragmentRef.get().mainActivity, R.string.msg_no_media);
                    fragmentRef.get().loadingMore = true;
                } else if (pageSize < 30) {
                    if (pageNumber != 1) {
                        DialogHelper.showToast(fragmentRef.get().mainActivity, R.string.media_no_more_media);
                    }
                    fragmentRef.get().loadingMore = true;
                }
            } else {
                response.showError(fragmentRef.get().mainActivity);
            }
        }
    }

    /**
     * Sends the whole shared device object, including any event or playlist ids that save
     * replaced.
     */
    private static class SaveDeviceTask extends AsyncTask<Integer, Integer, BaseResponse2> {
        private final WeakReference<ChildFragment> fragmentRef;

        SaveDeviceTask(ChildFragment fragment) {
            fragmentRef = new WeakReference<ChildFragment>(fragment);
        }

        @Override
        protected BaseResponse2 doInBackground(Integer... params) {
            if (fragmentRef.get() == null) {
                return null;
            }
            return CloudApi.updateDevice(fragmentRef.get().getActivity(), fragmentRef.get().device);
        }
        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
            fragmentRef.get().backButton.setVisibility(View.GONE);
        }
        @Override
        protected void onPostExecute(BaseResponse2 response) {
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().progressBar.setVisibility(View.GONE);
            fragmentRef.get().backButton.setVisibility(View.VISIBLE);
            // On success it marks the activity for a resume refresh and goes to the home tab and
            // then back to "tab_b_identifier", which leaves this screen.
            if (response != null && response.isSuccess()) {
                DialogHelper.showToast(fragmentRef.get().mainActivity, R.string.msg_update_success);
                fragmentRef.get().mainActivity.pendingResume = true;
                fragmentRef.get().mainActivity.selectHomeTab();
                fragmentRef.get().mainActivity.selectTab("tab_b_identifier");
            } else if (response != null) {
                response.showError(fragmentRef.get().mainActivity);
            }
        }
    }

    /**
     * Fetches the event and playlist choices. The last argument of getSelectList is 1 for devices
     * of type "d" and 2 for all others.
     */
    private static class LoadOptionsTask extends AsyncTask<Integer, Integer, ResourceListResponse> {
        private final WeakReference<ChildFragment> fragmentRef;

        LoadOptionsTask(ChildFragment fragment) {
            fragmentRef = new WeakReference<ChildFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
            fragmentRef.get().backButton.setVisibility(View.GONE);
        }
        @Override
        protected ResourceListResponse doInBackground(Integer... params) {
            if (fragmentRef.get() == null) {
                return null;
            }
            // Reads device on the background thread; LoadDeviceTask sets it before starting this
            // task.
            if (fragmentRef.get().device.type.equals("d")) {
                return CloudApi.getSelectList(fragmentRef.get().getActivity(), 1, 0, 1, 0, 1);
            } else {
                return CloudApi.getSelectList(fragmentRef.get().getActivity(), 1, 0, 1, 0, 2);
            }
        }
        @Override
        protected void onPostExecute(ResourceListResponse response) {
            if (fragmentRef.get() == null) {
                return;
            }
            if (response == null)
                return;

            fragmentRef.get().progressBar.setVisibility(View.GONE);
            fragmentRef.get().backButton.setVisibility(View.VISIBLE);
            if (response.isSuccess()) {
                // Builds the event names and finds the device's current eventId among them; with
                // no match the index is past the end (no row is the device's own) and the pick
                // starts on row 0.
                fragmentRef.get().eventOptions = response.getEvents();
                fragmentRef.get().eventNames = new String[fragmentRef.get().eventOptions.size()];
                fragmentRef.get().eventIndex = fragmentRef.get().eventOptions.size();
                for (int i = 0; i < fragmentRef.get().eventOptions.size(); i++) {
                    BaseEntry entry = fragmentRef.get().eventOptions.get(i);
                    fragmentRef.get().eventNames[i] = entry.getName();
                    if (entry.getId().equals(fragmentRef.get().device.eventId)) {
                        fragmentRef.get().eventIndex = i;
                    }
                }
                fragmentRef.get().selectedEventIndex = fragmentRef.get().eventIndex < fragmentRef.get().eventOptions.size() ? fragmentRef.get().eventIndex : 0;
                // With no events the button keeps its text.
                if (fragmentRef.get().eventNames.length > fragmentRef.get().selectedEventIndex) {
                    fragmentRef.get().eventButton.setText(fragmentRef.get().eventNames[fragmentRef.get().selectedEventIndex]);
                }
                // The picker button is wired only here, so it does nothing until the options have
                // loaded.
                fragmentRef.get().eventButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragmentRef.get().eventDialog = DialogHelper.showListDialog(fragmentRef.get().mainActivity,fragmentRef.get().eventNames, R.string.device_details_event, fragmentRef.get().selectedEventIndex, fragmentRef.get().eventClickListener, null);
                    }
                });

                fragmentRef.get().playlistOptions = response.getPlaylists();
                fragmentRef.get().playlistNames = new String[fragmentRef.get().playlistOptions.size()];
                fragmentRef.get().playlistIndex = fragmentRef.get().playlistOptions.size();
                for (int i = 0; i < fragmentRef.get().playlistOptions.size(); i++) {
                    BaseEntry entry = fragmentRef.get().playlistOptions.get(i);
                    fragmentRef.get().playlistNames[i] = entry.getName();
                    // Matches the device's plyDeftId to find the current default playlist; with no
                    // match the index stays past the end and the pick starts on row 0.
                    if (entry.getId().equals(fragmentRef.get().device.plyDeftId)) {
                        fragmentRef.get().playlistIndex = i;
                    }
                }
                fragmentRef.get().selectedPlaylistIndex = fragmentRef.get().playlistIndex < fragmentRef.get().playlistOptions.size() ? fragmentRef.get().playlistIndex : 0;
                // When the index is past the end of the list (for example an empty list), the
                // button shows the device's own plyDeft value instead of an option name.
                if (fragmentRef.get().playlistNames.length <= fragmentRef.get().selectedPlaylistIndex) {
                    fragmentRef.get().playlistButton.setText(fragmentRef.get().device.plyDeft);
                } else {
                    fragmentRef.get().playlistButton.setText(fragmentRef.get().playlistNames[fragmentRef.get().selectedPlaylistIndex]);
                }
                fragmentRef.get().playlistButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragmentRef.get().playlistDialog = DialogHelper.showListDialog(fragmentRef.get().mainActivity, fragmentRef.get().playlistNames, R.string.device_def_playlist, fragmentRef.get().selectedPlaylistIndex, fragmentRef.get().playlistClickListener, null);
                    }
                });
            }
        }
    }

    /**
     * Fetches the device by deviceId and keeps the first entry of the response. It rebuilds the
     * binding list from that entry and then loads the options, which need device.type and the
     * device's current ids.
     */
    private static class LoadDeviceTask extends AsyncTask<Integer, Integer, DeviceDetailResponse> {

        private final WeakReference<ChildFragment> fragmentRef;

        LoadDeviceTask(ChildFragment fragment) {
            fragmentRef = new WeakReference<ChildFragment>(fragment);
        }

        @Override
        protected DeviceDetailResponse doInBackground(Integer... params) {
            if (fragmentRef.get() == null) {
                return null;
            }

            // deviceId comes from the "id" argument read in onCreate.
            return CloudApi.getDeviceDetail(fragmentRef.get().getActivity(), fragmentRef.get().deviceId);
        }

        @Override
        protected void onPreExecute() {
            ChildFragment fragment = fragmentRef.get();
            if(fragment == null) {
                return;
            }
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.backButton.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(DeviceDetailResponse deviceInfoResponse) {
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().progressBar.setVisibility(View.GONE);
            fragmentRef.get().backButton.setVisibility(View.VISIBLE);
            if (deviceInfoResponse == null)
                return;

            if (deviceInfoResponse.isValid()) {
                fragmentRef.get().device = deviceInfoResponse.device.get(0);
                // A new adapter built from the fetched device; refreshBindList attaches it to the
                // list, since the list still holds the old one.
                fragmentRef.get().bindAdapter = new DeviceExpandableAdapter(fragmentRef.get().getActivity().getApplicationContext(), fragmentRef.get().device);

                fragmentRef.get().refreshBindList();

                new LoadOptionsTask(fragmentRef.get()).execute();
            } else {
                // An invalid response shows its alert and stops the chain, so the options are not
                // loaded.
                deviceInfoResponse.alert(fragmentRef.get().mainActivity);
            }
        }
    }
}
