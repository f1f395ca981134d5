/*
 * Shows a paged, searchable grid of the account's uploaded media, with three fixed leading cells
 * for taking a photo, picking an image and showing a tutorial overlay. LoadMediaTask fetches pages
 * of MEDIA_PER_PAGE entries from CloudApi into mediaItems, which the MediaUploadAdapter displays;
 * scrolling to the end requests the next page and editing the search box restarts at page 1. Edit
 * mode lets the user mark entries, and DeleteMediaTask sends their values to CloudApi and drops
 * them from the list. Photo results arrive in onActivityResult(int, int, Intent), which records photoPath and
 * photoRotation, and openPhotoFragment passes both to an UploadPreviewFragment.
 */
package com.pelvinor.cloud.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.MediaUploadAdapter;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.MediaImagesResponse;
import com.pelvinor.cloud.utilities.response.test.BaseResponse;

import androidx.fragment.app.Fragment;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DeviceListFragment2 extends BaseMainFragment {
	private static final int MEDIA_PER_PAGE = 30;
	private static final int MEDIA_SPAN = 3;
	private static final int MSG_MENT_LAYOUT_MARGIN = 20;
	/**
	 * Number of entries currently marked in edit mode; it is static, so every instance of this
	 * fragment shares it, and it is reset to 0 whenever edit mode is entered, left or completed by
	 * a delete.
	 */
	private static int selectedCount = 0;
	/**
	 * Public and static, so DeleteMediaTask and the adapter-facing code see one shared value;
	 * cleared in onDestroy() so a new view never starts in edit mode.
	 */
	public static boolean isEditMode = false;
	/**
	 * Also left true once a page comes back shorter than MEDIA_PER_PAGE or empty, which stops the
	 * scroll listener from requesting further pages until a new search resets it.
	 */
	private boolean isLoading = false;// avoid to recall loading method
	private GridView gridView;
	private ProgressBar progressBar;
	private EditText searchEditText;
	private Button multiDeleteButton;
	private Button confirmButton;
	private MediaUploadAdapter mediaAdapter;
	private ArrayList<Profile> mediaItems;
	private LoadMediaTask loadTask;
	/**
	 * One-based page index sent to CloudApi.getMediaList; LoadMediaTask reads it in the
	 * background, so it must be set before execute() is called.
	 */
	private int pageNumber;
	private String searchText = "";
	/**
	 * Text of the previous search, compared in onTextChanged so an unchanged query does not clear
	 * the list and reload.
	 */
	private String lastSearchText = "";
	/**
	 * File URI chosen for the camera output in the grid click handler and read back when request
	 * 101 returns.
	 */
	private Uri captureImageUri;
	private String photoPath;
	private int photoRotation = 0;
	/**
	 * Set when a crop result (request 102) arrives so that onResume() opens the upload preview once this
	 * fragment runs again.
	 */
	private boolean hasPendingPhoto = false;
	private RelativeLayout tutorialLayer;
	private String tabId;
	
	@Override
	public void onResume() {
		super.onResume();
		// The crop result is only recorded in onActivityResult(int, int, Intent); the preview fragment is shown
		// here, after super.onResume(), rather than from inside the result callback.
		if (hasPendingPhoto) {
			openPhotoFragment();
		}
	}

	private void setupListeners() {
		multiDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling is ignored while the list is empty, but the keyboard is still hidden
				// below.
				if (mediaItems != null && mediaItems.size() > 0) {
					if (isEditMode) {
						multiDeleteButton.setText(R.string.button_edit);
						confirmButton.setVisibility(View.GONE);
						// Leaving edit mode clears the mark on every entry via setSelected(false), so no
						// stale selection survives into the next edit session.
						for (int i = 0; i < mediaItems.size(); i++) {
							mediaItems.get(i).setSelected(false);
						}
						isEditMode = false;
						selectedCount = 0;
						mediaAdapter.notifyDataSetChanged();
					} else {
						multiDeleteButton.setText(R.string.button_cancel);
						confirmButton.setVisibility(View.VISIBLE);
						isEditMode = true;
						selectedCount = 0;
						mediaAdapter.notifyDataSetChanged();
						
						tutorialLayer.setVisibility(View.GONE);
					}
				}
				Activity activity = getActivity();
				if (activity == null)
					return;
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				} 
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing marked the button does nothing; the message concatenates two string
				// resources around the count, e.g. count 4 gives first text + "4" + second text.
				if (selectedCount > 0) {
					MessageDialog msgDialog = new MessageDialog(mainActivity, 2);
					msgDialog.setMessage(getResources().getString(R.string.msg_del_multi_confirm) + selectedCount + getResources().getString(R.string.msg_del_multi_confirm2));
					msgDialog.setOkButton(R.string.msg_yes, msgDialog.new DismissClickListener() {
						@Override
						public void onClick(View view) {
							super.onClick(view);
							// The delete runs off the main thread; DeleteMediaTask collects the
							// marked entries itself, so nothing is passed to execute.
							new DeleteMediaTask(DeviceListFragment2.this).execute(new String[0]);
						}
					});
					msgDialog.setCancelButtonDismiss(R.string.msg_no);
					msgDialog.show();
				}
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last visible cell is the last cell, e.g. first 27, visible 6,
				// total 33; isLoading blocks repeated triggers while the scroll keeps firing.
				if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
					isLoading = true;
					// A new page is only requested when the previous task has finished, so
					// pageNumber is never advanced while a fetch for the current page is still
					// running.
					if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
						pageNumber++;
						loadTask = new LoadMediaTask(DeviceListFragment2.this);
						loadTask.execute(new String[] { searchText });
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hides the keyboard as soon as the user starts dragging the grid.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					Activity activity = getActivity();
					if (activity == null)
						return;
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					} 
				}
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@TargetApi(19)
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mediaItems == null) {
                    return;
                }
				if (isEditMode) {
					// Positions 0 to 2 are the placeholder cells added for page 1, so they can
					// never be marked.
					if (position > 2) {
						Profile item = mediaItems.get(position);
						// Flips the entry's mark, then the count follows the new value of isSelected():
						// plus one when marked, minus one when unmarked.
						item.setSelected(!item.isSelected());
						mediaAdapter.notifyDataSetChanged();
						if (item.isSelected()) {
							selectedCount++;
						} else {
							selectedCount--;
						}
						// The icon only changes on the transitions to 0 and to 1; counts above 1
						// keep the red icon already set.
						if (selectedCount == 0) {
							confirmButton.setBackgroundResource(R.drawable.trash_icon_grey);
						} else if (selectedCount == 1) {
							confirmButton.setBackgroundResource(R.drawable.trash_icon_red);
						}
					}
                } else {
					switch (position) {
	                case 0:
	                	// Camera cell: builds a file name from the current time in the pattern
	                	// IMG-yyyyMMdd-HHmmss.jpg inside AppPaths.pictureDirectory, and the camera
	                	// writes there through EXTRA_OUTPUT.
	                	Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
	        			File path = new File(AppPaths.pictureDirectory);
	        			if (!path.exists()) {
	        				path.mkdir();
	        			}
	        			Calendar cal = Calendar.getInstance();
	        			SimpleDateFormat dateFormatter = new SimpleDateFormat(
	        			        "yyyyMMdd-HHmmss", Locale.US);
	        			String formattedDate = dateFormatter.format(cal.getTime());
	        			captureImageUri = Uri.fromFile(new File(AppPaths.pictureDirectory, "IMG-" + formattedDate + ".jpg"));
	        			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureImageUri);
	        			try {
	        				captureIntent.putExtra("return-data", true);
	        				// The result comes back with request code 101; captureImageUri must
	        				// still hold this URI then, since the handler reads the photo from it.
	        				mainActivity.startActivityForResult(Intent.createChooser(captureIntent, getResources().getString(R.string.upload_choose)), 101);
	        			} catch (ActivityNotFoundException e) {
	        				
	        			}
	            		break;
	            	case 1:
	            		// Devices whose brand is exactly "google" use the document picker (request
	            		// 104, resolved through MediaStore in the result handler); all others get
	            		// a GET_CONTENT chooser (request 103).
	            		boolean isGoogleDevice = Build.BRAND.equals("google");
	            		
	            		if (isGoogleDevice) {
		            		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		                    intent.addCategory(Intent.CATEGORY_OPENABLE);
		                    intent.setType("image/*");
		                    mainActivity.startActivityForResult(intent, 104);
	            		} else {
	            			Intent intent = new Intent();
		                    intent.setType("image/*");
		                    intent.setAction(Intent.ACTION_GET_CONTENT);
		                    mainActivity.startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.upload_choose)), 103);
	            		}
	            		
	                    break;
	                case 2:
	                	showTutorialOverlay();
	                    break;
	        		default:
	                    // Any other cell opens the details screen, passing the tab id and the
	                    // tapped entry turned into JSON by Gson under the key "data".
	                    Fragment fragment = new MediaDetailsFragment();
	                    Bundle arg = new Bundle();
	                    arg.putString("tab", tabId);
	                    arg.putString("data", new Gson().toJson(mediaItems.get(position)));
	                    fragment.setArguments(arg);
	                    mainActivity.showFragment(tabId, fragment, true);
	                    break;
					}
				}
			}
		});
		tutorialLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tutorialLayer.setVisibility(View.GONE);
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each real change of text cancels an unfinished fetch, empties the list and
				// restarts from page 1 with the new query, so results from different queries are
				// never mixed.
				searchText = searchEditText.getText().toString();
				if (!searchText.equals(lastSearchText)) {
					if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
						loadTask.cancel(true);	
					}
					pageNumber = 1;
					mediaItems.clear();
					isLoading = true;
					loadTask = new LoadMediaTask(DeviceListFragment2.this);
					loadTask.execute(new String[] { searchText });					
				}
				// Updated even when nothing was reloaded, so only the next differing text triggers
				// a fetch.
				lastSearchText = searchText;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	private void showTutorialOverlay() {
		// Scrolls to the top first because the overlay images are positioned against the first
		// grid row.
		gridView.smoothScrollToPosition(0);
		
		tutorialLayer.setVisibility(View.VISIBLE);
		// Width of one grid column minus half the margin, e.g. with a 1080 px screen and
		// dpToPx(10) = 30: 1080 / 3 - 30 = 330.
		int marginLeft = DialogHelper.screenWidth / MEDIA_SPAN - DialogHelper.dpToPx(MSG_MENT_LAYOUT_MARGIN/2);
		int marginTop = getResources().getDimensionPixelSize(R.dimen.nav_height) + getResources().getDimensionPixelSize(R.dimen.line_height); 
		ImageView addimageLeftView = tutorialLayer.findViewById(R.id.addimageleft);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		// Places the arrow images two thirds of a column below the navigation bar and divider,
		// e.g. 330 * 2 / 3 = 220 px below marginTop; with 330 the left image sits at 165 px and
		// the right one at 495 px.
		int imageTop = marginTop + marginLeft * 2 / MEDIA_SPAN;
		params.topMargin = imageTop;
		params.leftMargin = marginLeft / 2;
		addimageLeftView.setLayoutParams(params);
		
		ImageView addimageRightView = tutorialLayer.findViewById(R.id.addimageright);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		params.topMargin = imageTop;
		params.leftMargin = marginLeft / 2 + marginLeft;
		addimageRightView.setLayoutParams(params);
		
		TextView missionTextView = tutorialLayer.findViewById(R.id.tutorialAddimageText);
		ViewGroup.LayoutParams param = missionTextView.getLayoutParams();
		// The text box is one column wide plus the full margin, e.g. 330 + dpToPx(20).
		param.width = marginLeft + DialogHelper.dpToPx(MSG_MENT_LAYOUT_MARGIN);
		// The cast assumes the text view's existing parameters come from a RelativeLayout parent.
		RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) param;
		lparam.leftMargin = marginLeft / 2;
		missionTextView.setLayoutParams(lparam);
		
		ImageView editinfoView = tutorialLayer.findViewById(R.id.editinfo);
		params = new RelativeLayout.LayoutParams(marginLeft, marginLeft); 
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
		params.topMargin = marginTop + marginLeft + DialogHelper.dpToPx(15);
		params.rightMargin = DialogHelper.dpToPx(5);
		editinfoView.setLayoutParams(params);
		
		ImageView editinfo2View = tutorialLayer.findViewById(R.id.editinfo2);
		params = new RelativeLayout.LayoutParams(marginLeft, marginLeft); 
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
		// Sits three eighths of a column below editinfo, e.g. 330 * 3 / 8 = 123 px with integer
		// division.
		params.topMargin = marginTop + marginLeft + DialogHelper.dpToPx(15) + marginLeft * 3 / 8;
		params.rightMargin = DialogHelper.dpToPx(5);
		editinfo2View.setLayoutParams(params);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the shared edit state so a later instance of this fragment starts out of edit
		// mode.
		isEditMode = false;
		selectedCount = 0;
	}

	@Override
	public void onPause() {
		// Hides the keyboard before super.onPause() runs; if getActivity() returns null nothing is done, including
		// the super call.
		Activity activity = getActivity();
		if (activity == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		}
		super.onPause();
	}

	public void openPhotoFragment() {
		// The flag is cleared again after showFragment, so each stored photo opens the preview
		// once per result.
		hasPendingPhoto = true;
		Fragment fragment = new UploadPreviewFragment();
		Bundle arg = new Bundle();
		// photoPath and photoRotation are whatever the last result handler stored, so this must
		// run after one of them.
		arg.putString("photo", photoPath);
		arg.putInt("rotation", photoRotation);
		arg.putString("tab", tabId);
		fragment.setArguments(arg);
		mainActivity.showFragment(tabId, fragment, true);
		
		hasPendingPhoto = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TabWidget tabWidget = ActivityMain.getTabWidget();
		if (tabWidget != null)
			tabWidget.setVisibility(View.VISIBLE);

		// Reloads from page 1 when no fetch has run yet, the last one did not finish, or the
		// activity asks for a refresh; otherwise the previous list and adapter are reused as they
		// stand.
		if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.FINISHED || mainActivity.pendingRefresh) {
			pageNumber = 1;
			isLoading = true;
			mediaItems = new ArrayList<Profile>();

			// The adapter is built over the same list object the tasks fill, so later add and
			// remove calls show up after notifyDataSetChanged.
			mediaAdapter = new MediaUploadAdapter(mainActivity, mediaItems, true);

			loadTask = new LoadMediaTask(this);
			loadTask.execute(new String[] { "" });
			mainActivity.pendingRefresh = false;
		}
		Bundle args = getArguments();
		if (args != null) {
			tabId = args.getString("tab");
		}
		// Falls back to a fixed tab id when the arguments carry none.
		if (tabId == null) tabId = "tab_a_identifier";
	}

	private void bindViews(View v) {
		gridView = v.findViewById(R.id.gridview);
		progressBar = v.findViewById(R.id.progressbar);
		multiDeleteButton = v.findViewById(R.id.multi_del);
		confirmButton = v.findViewById(R.id.confirm);

		// mediaAdapter must already exist here, so onCreate(Bundle) has to run before the view is
		// inflated.
		gridView.setAdapter(mediaAdapter);

		searchEditText = v.findViewById(R.id.search_et);
		ImageView searchClearImageView = v.findViewById(R.id.search_clear_iv);
		tutorialLayer = v.findViewById(R.id.tutoriallayer);

		searchClearImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.media, container, false);
		bindViews(v);
		setupListeners();

		return v;
	}

	@TargetApi(19)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 101:// take photo
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote to the URI chosen in the click handler; the path is read back
				// from it, its EXIF rotation recorded, and a media scan broadcast announces the
				// new file before cropping starts.
				photoPath = captureImageUri.getPath();
				photoRotation = StorageUtils.getExifRotation(photoPath);
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(captureImageUri);
				mainActivity.sendBroadcast(mediaScanIntent);
				
				DialogHelper.showCropChooser(mainActivity, captureImageUri);
			}
			break;
		case 102:// crop
			if (resultCode == Activity.RESULT_OK) {
				// The cropped image is read from a fixed cache file, tmp_upload_crop.jpg, which the
				// crop app writes whether or not it sends a result Intent back; the preview is then
				// opened from onResume() because hasPendingPhoto is set.
				hasPendingPhoto = true;
				File file = new File(AppPaths.cacheDir, "tmp_upload_crop.jpg");
				if (file.exists()) {
					photoPath = Uri.fromFile(file).getPath();
					photoRotation = StorageUtils.getExifRotation(photoPath);
				}
			}
			break;
		case 103:// choose file
			if (resultCode == Activity.RESULT_OK) {
				Uri imgUri = data.getData();
				photoRotation = StorageUtils.getOrientationFromUri(mainActivity, imgUri);
				photoPath = getPathFromUri(imgUri);
				DialogHelper.showCropChooser(mainActivity, imgUri);
			}
			break;
		case 104:// google object picker
			if (resultCode == Activity.RESULT_OK) {
				// The document id has the form type:number; the part after the colon is looked up
				// as the _id of an external MediaStore image to obtain its file path. An id with no
				// colon (a downloads document such as "1234") is no MediaStore _id and matches no row.
				String docId = DocumentsContract.getDocumentId(data.getData());
				String[] split = docId.split(":");
				String filePath = "";
				String file = split.length > 1 ? split[1] : "";
				String[] projection = { MediaStore.Images.Media.DATA };

				Cursor cursor = mainActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=?", new String[] { file }, null);
				// If no row matches, filePath stays empty and the File and crop request below are
				// built from the empty path.
				if (cursor == null) return;
				int columnIndex = cursor.getColumnIndex(projection[0]);
				if (cursor.moveToFirst()) {
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();

				Uri imgUri = Uri.fromFile(new File(filePath));
				photoRotation = StorageUtils.getExifRotation(filePath);
				photoPath = filePath;

				DialogHelper.showCropChooser(mainActivity, imgUri);
			}
			break;
		default:
			break;
		}
	}

	private String getPathFromUri(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// Queries the DATA column of the picked URI through loader.loadInBackground() and returns the first row's
		// value, or null when no cursor, no such column or no row comes back.
		android.content.CursorLoader loader = new android.content.CursorLoader(mainActivity, uri, projection, null, null, null);
		Cursor cursor = loader.loadInBackground();
		if(cursor == null) {
			return null;
		}
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(column_index);
	}
	
	private static class LoadMediaTask extends AsyncTask<String, Integer, MediaImagesResponse> {
		/**
		 * Held weakly so a running fetch does not keep a discarded fragment alive; every callback
		 * stops early when it has been cleared.
		 */
		private final WeakReference<DeviceListFragment2> fragmentRef;
		
		LoadMediaTask(DeviceListFragment2 fragment) {
			fragmentRef = new WeakReference<DeviceListFragment2>(fragment);
		}
		
		@Override
		protected MediaImagesResponse doInBackground(String... params) {
			DeviceListFragment2 fragment = fragmentRef.get();
			if (fragment == null) return null;
			
			// Sends the page size, the current pageNumber and the search text passed to execute,
			// so a cancelled or restarted search fetches with whatever page the fragment holds
			// now.
			return CloudApi.getMediaList(MEDIA_PER_PAGE, fragment.pageNumber, params[0]);
		}

		@Override
		protected void onPreExecute() {
			DeviceListFragment2 fragment = fragmentRef.get();
			if (fragment == null) return;
			fragment.isLoading = true;
			if (fragment.progressBar != null)
				fragment.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(MediaImagesResponse response) {
			DeviceListFragment2 fragment = fragmentRef.get();
			if (fragment == null) return;
			
			fragment.isLoading = false;
			if (fragment.progressBar != null)
				fragment.progressBar.setVisibility(View.GONE);
			if (response == null) return;
			if (response.isSuccess()) {
				// A failed or null response leaves the list unchanged; on success, page 1 first
				// gets the three placeholder cells so real entries start at position 3.
				int size = response.getImages().size();

				if (fragment.pageNumber == 1) {
					// placeholder cells for the camera, picker and tutorial entries
					for (int i = 0; i < 3; i++) {
						Profile entry = new Profile("" + i, "");
						fragment.mediaItems.add(entry);
					}
				}
				
				fragment.mediaItems.addAll(response.getImages());
				fragment.mediaAdapter.notifyDataSetChanged();

				// An empty page shows a no-media toast; a short page, e.g. 12 of 30, means the
				// last page was reached and shows a toast only beyond page 1; in both cases
				// isLoading stays true to stop paging.
				if (response.getImages().isEmpty()) {
					DialogHelper.showToast(fragment.mainActivity, R.string.msg_no_media);
					fragment.isLoading = true;
				} else if (size < MEDIA_PER_PAGE) {
					// no more, show message
					if (fragment.pageNumber != 1) DialogHelper.showToast(fragment.mainActivity, R.string.media_no_more_media);
					fragment.isLoading = true;
				}
			} else {
				// The page was not shown: the next scroll to the end asks for it again.
				fragment.pageNumber--;
				response.showError(fragment.mainActivity);
			}
		}
	}

	private static class DeleteMediaTask extends AsyncTask<String, Integer, BaseResponse> {
		private final WeakReference<DeviceListFragment2> fragmentRef;
		
		DeleteMediaTask(DeviceListFragment2 fragment) {
			fragmentRef = new WeakReference<DeviceListFragment2>(fragment);
		}
		
		@Override
		protected BaseResponse doInBackground(String... params) {
			StringBuilder selectedMediaData = new StringBuilder();
			DeviceListFragment2 fragment = fragmentRef.get();
			if (fragment == null) return null;
			
			// Joins the ids of all marked entries with commas, e.g. marked ids 5 and 9
			// give "5,9".
			for (int i = 0; i < fragment.mediaItems.size(); i++) {
				Profile item = fragment.mediaItems.get(i);
				if (item.isSelected()) {
					if (selectedMediaData.length() == 0) {
						selectedMediaData = new StringBuilder(item.getId());
					} else {
						selectedMediaData.append(",");
						selectedMediaData.append(item.getId());
					}
				}
			}
			return CloudApi.deleteMedia(fragment.mainActivity, selectedMediaData.toString());
		}

		@Override
		protected void onPreExecute() {
			DeviceListFragment2 fragment = fragmentRef.get();
			if (fragment == null) return;
			if (fragment.progressBar != null)
				fragment.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(BaseResponse response) {
			DeviceListFragment2 fragment = fragmentRef.get();
			if (fragment == null) return;
			if (fragment.progressBar != null)
				fragment.progressBar.setVisibility(View.GONE);
			if (response.isRequestSuccessful()) {
				for (int i = 0; i < fragment.mediaItems.size(); i++) {
					Profile item = fragment.mediaItems.get(i);
					if (item.isSelected()) {
						// Stepping i back after a removal keeps the loop on the index that now
						// holds the next entry, so adjacent marked entries are all removed.
						fragment.mediaItems.remove(i);
						i--;
					}
				}
				// After a successful delete the screen returns to normal mode: count reset, button
				// text back to edit, confirm hidden and its icon set to grey.
				selectedCount = 0;
				fragment.mediaAdapter.notifyDataSetChanged();
				fragment.multiDeleteButton.setText(R.string.button_edit);
				fragment.confirmButton.setVisibility(View.GONE);
				DeviceListFragment2.isEditMode = false;
				fragment.confirmButton.setBackgroundResource(R.drawable.trash_icon_grey);
			} else {
				response.alert(fragment.mainActivity);
			}
		}
	}

}
