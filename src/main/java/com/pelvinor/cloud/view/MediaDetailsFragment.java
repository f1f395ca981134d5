/*
 * Shows one media item, passed in as JSON under the "data" argument, and lets the user edit its
 * phone, links, location and info. On the fragment's first view creation it loads details from the
 * cloud in a background task. Rows carry integer tags that route clicks through showEditDialog and
 * saveDialogInput. The edited values live in string fields shared by the dialogs, the task and
 * updateRowBackgrounds, which recolors the rows whenever they change. The Next button stores some
 * values in the "TempInfo" preferences and passes the rest as arguments to MediaDetailsFragment2.
 */
package com.pelvinor.cloud.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.MediaResponse;

import androidx.fragment.app.Fragment;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the details of a media item and lets the user edit its phone number, links, location and info.
 *
 */
public class MediaDetailsFragment extends BaseMainFragment {

	/**
	 * Read by LoadMediaTask before and after the request; it stays null until bindViews runs,
	 * which is why the task checks it.
	 */
	private ProgressBar progressBar;
	/**
	 * Taken from the "tab" argument and passed to every showFragment call and to both map
	 * fragments, so navigation stays inside that tab.
	 */
	private String tabName;
	/**
	 * Deserialized from the "data" argument; onCreateView dereferences it without a check, so the
	 * fragment must be created with arguments that contain "data".
	 */
	private Profile mediaItem = null;
	private RelativeLayout telRow, urlRow, mapRow, infoRow;
	/**
	 * These start as empty strings, not null, so the dialogs and isEmpty checks work before
	 * loading finishes; LoadMediaTask fills them from the metadata JSON and the dialogs overwrite
	 * them.
	 */
	private String telValue = "", urlValue = "", urlIosValue = "", urlAndroidValue = "", gpsValue = "",
		infoValue = "", infoTypeValue = "", descValue = "", tagsValue = "", allowLocValue = "", dragActionValue = "",
			shValue="", shTimeValue="";
	/**
	 * Holds the text dialog opened most recently; the button listeners dismiss whatever this field
	 * holds, and each new text dialog replaces it.
	 */
	private Dialog dialog;
	private EditText inputEdit;
	private Button nextButton;
	/**
	 * Empty until LoadMediaTask sets it, so bindViews loads an image only when the view is rebuilt
	 * after a successful load.
	 */
	private String imageUrlValue = "";
	private ImageView photoView;
	/**
	 * Set to the media id in onCreateView and forwarded as "playlist_id", or as null when empty.
	 */
	private String playlistIdValue = "";
	/**
	 * Define the flag for only first time load
	 */
	private boolean firstLoad = true;

	/**
	 * Shared by all four rows; the tag set in bindViews decides which editor showEditDialog opens.
	 */
	private final View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Integer id = (Integer) v.getTag();
			showEditDialog(id);
		}
	};
	/**
	 * The OK button carries the dialog's tag, so saveDialogInput writes the text into the matching
	 * field before the rows are recolored and the dialog closes.
	 */
	private final View.OnClickListener okClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Integer id = (Integer) v.getTag();
			saveDialogInput(id);
			updateRowBackgrounds();
			dialog.dismiss();
		}
	};
    /**
     * Closes the dialog without saving, so the field keeps its earlier value.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	};

    /**
     * Builds a Google map fragment and a Baidu map fragment with identical arguments (the current
     * gps string, the item as JSON and the tab name), then hands both to
     * DialogHelper.openMapChooser.
     */
    private void showLocationChooser(){
        Fragment googleMap = new LocationMapFragment();
        Fragment baiduMap = new BaiduMapFragment();
        Bundle googleArgs = new Bundle();
        googleArgs.putString("loc", gpsValue);
        googleArgs.putString("item", new Gson().toJson(mediaItem));
        googleArgs.putString("tag", tabName);
        googleMap.setArguments(googleArgs);

        Bundle baiduArgs = new Bundle();
        baiduArgs.putString("loc", gpsValue);
        baiduArgs.putString("item", new Gson().toJson(mediaItem));
        baiduArgs.putString("tag", tabName);
        baiduMap.setArguments(baiduArgs);

        DialogHelper.openMapChooser(getActivity(), googleMap, baiduMap, mainActivity, tabName);
    }

    /**
     * Only the phone, the three links, the info and the info type are stored here; the location
     * sits in "TempInfo" under "loc", and the other fields travel as arguments.
     */
    private void saveTempInfo(){
        StorageUtils.putPreference(getActivity(), "tel", telValue, "TempInfo");
        StorageUtils.putPreference(getActivity(), "link", urlValue, "TempInfo");
        StorageUtils.putPreference(getActivity(), "link_ios", urlIosValue, "TempInfo");
        StorageUtils.putPreference(getActivity(), "link_and", urlAndroidValue, "TempInfo");
        StorageUtils.putPreference(getActivity(), "info", infoValue, "TempInfo");
        StorageUtils.putPreference(getActivity(), "info_type", infoTypeValue, "TempInfo");
    }
	/**
	 * Must run after bindViews, because the rows and nextButton are null before then.
	 */
	private void bindClickListeners(){
        telRow.setOnClickListener(tabClickListener);
        urlRow.setOnClickListener(tabClickListener);
        mapRow.setOnClickListener(tabClickListener);
        infoRow.setOnClickListener(tabClickListener);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTempInfo();
                Fragment next = new MediaDetailsFragment2();
                Bundle args = new Bundle();
                args.putString("id", mediaItem.getId());
                args.putString("url", imageUrlValue);
                args.putString("desc", descValue);
                args.putString("tags", tagsValue);
                args.putString("allowLoc", allowLocValue);
                args.putString("dragAction", dragActionValue);
                args.putString("sh", shValue);
                args.putString("shTm", shTimeValue);

                // An empty id becomes null, so the next fragment gets null rather than "" under
                // "playlist_id".
                String playlistId = playlistIdValue != null && playlistIdValue.length() > 0 ? playlistIdValue : null;
                args.putString("playlist_id", playlistId);
                args.putString("tab", tabName);
                args.putString("data", new Gson().toJson(mediaItem));
                next.setArguments(args);
                mainActivity.showFragment(tabName, next, true);
            }
        });
    }

	/**
	 * Each row's first child gets a colored drawable when its value is non-null and non-empty, or
	 * content_bg1 otherwise. The link row counts as filled when any of its three links is set:
	 * with urlValue "" and urlIosValue "x", it gets content_link_bg.
	 */
	private void updateRowBackgrounds(){
		View tel = telRow.getChildAt(0);
		tel.setBackgroundResource(telValue != null && !telValue.isEmpty()
                ? R.drawable.content_phone_bg
                : R.drawable.content_bg1);
		View url = urlRow.getChildAt(0);
		url.setBackgroundResource(
				(( urlValue != null && !urlValue.isEmpty() )
						|| ( urlIosValue != null && !urlIosValue.isEmpty() ) ||
						( urlAndroidValue != null && !urlAndroidValue.isEmpty() ) )
                        ? R.drawable.content_link_bg
                        : R.drawable.content_bg1);
		View info = infoRow.getChildAt(0);
		info.setBackgroundResource(infoValue != null && !infoValue.isEmpty()
                ? R.drawable.content_info_bg
                : R.drawable.content_bg1);
		View gps = mapRow.getChildAt(0);
		gps.setBackgroundResource(gpsValue != null && !gpsValue.isEmpty()
                ? R.drawable.content_gps_bg
                : R.drawable.content_bg1);
	}

	/**
	 * Besides returning the superclass result, this call moves the tab back to
	 * DeviceListFragment2, the same target as the back button.
	 */
	@Override
	public boolean isNavigationLocked(){
		DeviceListFragment2 next = new DeviceListFragment2();
		mainActivity.showFragment(tabName, next, false);
		return super.isNavigationLocked();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Rows are tagged 111 (phone), 112 (link), 113 (map) and 115 (info). Tags 114 and 117 are
	 * reached only by chaining inside showEditDialog.
	 */
	private void bindViews(View view){
		((TextView)view.findViewById(R.id.title)).setText(mediaItem.getName());
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				DeviceListFragment2 next = new DeviceListFragment2();
				mainActivity.showFragment(tabName, next, false);
            }
        });
		progressBar = view.findViewById(R.id.progressbar);
        photoView = view.findViewById(R.id.photo);
        // On the first creation this string is still empty, so the image comes from LoadMediaTask
        // instead.
        if(!imageUrlValue.isEmpty()){
            Glide.with(getActivity()).load(imageUrlValue).into(photoView);
        }
		telRow = view.findViewById(R.id.content_tel);
		telRow.setTag(111);
		urlRow = view.findViewById(R.id.content_url);
		urlRow.setTag(112);
		mapRow = view.findViewById(R.id.content_map);
		mapRow.setTag(113);
		infoRow = view.findViewById(R.id.content_info);
		infoRow.setTag(115);
		nextButton = view.findViewById(R.id.next);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.media_details, container, false);
        // Hides the activity's tab widget while this screen is shown, when the widget exists.
        TabWidget tabWidget = ActivityMain.getTabWidget();
		if (tabWidget != null) {
        	tabWidget.setVisibility(View.GONE);
        }
		Bundle bundle = this.getArguments();
		if(bundle!=null){
			tabName=bundle.getString("tab"); //get tab name from up level fragment
			String data=bundle.getString("data");
			Gson serializer = new Gson();
			mediaItem = serializer.fromJson(data, Profile.class);
			playlistIdValue = mediaItem.getId();
		}
		// Views have to be bound before the row backgrounds and click listeners are set, since
		// both dereference the row fields.
		bindViews(rootView);
		updateRowBackgrounds();
		bindClickListeners();
		String id=mediaItem.getId();
		// firstLoad belongs to the fragment instance. When the same instance rebuilds its view,
		// the cloud load is skipped and the location is read back from "TempInfo" under "loc".
		if(firstLoad){
			new LoadMediaTask(this).execute(id);
			firstLoad = false;
		}else{
			//get location from temp store
			gpsValue = StorageUtils.getPreference(getActivity(), "loc", "TempInfo");
		}
		return rootView;
	}

	/**
	 * Maps tags to fields: 111 phone, 112 link, 114 info, 116 iOS link, 117 Android link. Other
	 * tags, such as 113 and 115, store nothing.
	 */
	private void saveDialogInput(Integer tag){
		switch(tag){
			case 111:
				telValue = inputEdit.getText().toString();
				break;
			case 112:
				urlValue = inputEdit.getText().toString();
				break;
			case 114:
				infoValue = inputEdit.getText().toString();
				break;
			case 116:
				urlIosValue = inputEdit.getText().toString();
				break;
			case 117:
				urlAndroidValue = inputEdit.getText().toString();
				break;
		}
	}

	private void showEditDialog(Integer tag){
		// Tag 113 opens the map chooser, 115 opens the info-type list, and every other tag opens a
		// text dialog.
		if(tag.equals(113)){
            showLocationChooser();
		}else if(tag.equals(115)){
			AdapterView.OnItemClickListener infoTypeClickListener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int which, long rowId) {
					String[] infoTypes = StorageUtils.getMetaInfoTypes();
					// The index is checked against the array length, so a pick outside the type
					// list changes nothing and opens no dialog.
					if(infoTypes!= null && infoTypes.length > which){
						infoTypeValue = infoTypes[which];
						showEditDialog(114);
					}
				}
			};
			// Cancelling the type list still opens the info text dialog, and the previous
			// infoTypeValue is kept.
			DialogInterface.OnCancelListener infoTypeCancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showEditDialog(114);
				}
			};

			DialogHelper.showInfoTypeDialog(mainActivity, infoTypeClickListener, infoTypeCancelListener);
		}else{
		dialog = new Dialog(mainActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.upload_dialog);
		inputEdit = dialog.findViewById(R.id.content);
		TextView msg = dialog.findViewById(R.id.msg);
		msg.setWidth(DialogHelper.screenWidth);
		Button okButton = dialog.findViewById(R.id.ok);
		// Both buttons carry the tag so the shared listeners know which field they act on.
		okButton.setTag(tag);
        okButton.setOnClickListener(okClickListener);
		Button cancelButton = dialog.findViewById(R.id.cancel);
		cancelButton.setTag(tag);
        cancelButton.setOnClickListener(cancelClickListener);
		switch(tag){
		case 111:
			inputEdit.setText(telValue);
			inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			msg.setText(R.string.upload_tel);
			break;
		case 112:
			inputEdit.setText(urlValue);
			inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			msg.setText(R.string.upload_link);
            break;
		case 114:
			inputEdit.setText(infoValue);
			inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			msg.setText(R.string.upload_info);
            break;
		case 116:
			inputEdit.setText(urlIosValue);
			inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			msg.setText(R.string.upload_link_ios);
            // For the iOS link, the shared listeners are replaced so that both OK and Cancel go on
            // to the Android link dialog (117). OK saves first; Cancel does not.
            okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Integer id = (Integer) v.getTag();
					saveDialogInput(id);
					updateRowBackgrounds();
					showEditDialog(117);
				}
			});
            cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					showEditDialog(117);
				}
			});
            break;
		case 117:
			inputEdit.setText(urlAndroidValue);
			inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			msg.setText(R.string.upload_link_and);
            break;
		}
		dialog.show();
		}
	}

    /**
	 * Loads the media details from the cloud and fills in the fields of the fragment.
	 */
	private static class LoadMediaTask extends AsyncTask<String, Integer, MediaResponse>{

        /**
		 * Define as weak reference to avoid leaks
		 */
		private final WeakReference<MediaDetailsFragment> fragmentRef;

		/**
		 * Holds the fragment weakly, so a finished fragment can be collected while the request
		 * runs.
		 */
		LoadMediaTask(MediaDetailsFragment fragment){
			fragmentRef = new WeakReference<MediaDetailsFragment>(fragment);
		}

		@Override
		protected MediaResponse doInBackground(String... param) {
			// Runs off the main thread; param[0] is the media id passed by onCreateView.
			return CloudApi.getMediaDetail(param[0]);
		}

		@Override
		protected void onPreExecute() {
			// Nothing is shown if the fragment has already been collected.
			if(fragmentRef.get() == null) return;

			ProgressBar progressBar = fragmentRef.get().progressBar;
			if(progressBar != null){
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(MediaResponse result) {
			if(fragmentRef.get() == null) return;

			ProgressBar progressBar = fragmentRef.get().progressBar;
			if(progressBar != null){
				progressBar.setVisibility(View.GONE);
			}
			// Only a successful response fills the fields; any other result shows its error
			// through the main activity.
			if(result.isSuccess()){
				Profile item = result.getFirstMedia();
				fragmentRef.get().descValue = item.getName();
				fragmentRef.get().imageUrlValue = item.getImage();
				if(fragmentRef.get().photoView != null){
					Glide.with(fragmentRef.get().getActivity())
							.load(fragmentRef.get().imageUrlValue).into(fragmentRef.get().photoView);
				}

                // "tel" and "gps" are read with getString, which throws when a key is absent and
                // jumps to the catch, skipping every later key. Values assigned before the failure
                // stay set; metadata without "tel" changes no field.
                String meta = item.getMetadata();
                JSONObject json;
                try{
                    json = new JSONObject(meta);
                    fragmentRef.get().telValue = json.getString("tel");
                    fragmentRef.get().gpsValue = json.getString("gps");
                    // The location is also stored under "loc" in "TempInfo", where onCreateView
                    // reads it back when the view is rebuilt.
                    StorageUtils.putPreference(fragmentRef.get().getActivity(), "loc", fragmentRef.get().gpsValue, "TempInfo");
                    if(json.has("info")) fragmentRef.get().infoValue = json.getString("info");
					if(json.has("tags")) fragmentRef.get().tagsValue = json.getString("tags");
					if(json.has("allowLoc")) fragmentRef.get().allowLocValue = json.getString("allowLoc");
					if(json.has("dragAction")) fragmentRef.get().dragActionValue = json.getString("dragAction");
					if(json.has("sh")) fragmentRef.get().shValue = json.getString("sh");
					if(json.has("shTm")) fragmentRef.get().shTimeValue = json.getString("shTm");
                    // "url" is either an array, whose first element becomes the general link, or
                    // an object keyed "0", "1" and "2" for the general, iOS and Android links. A
                    // missing "url" throws here, after the earlier fields are set.
                    if(json.get("url") instanceof JSONArray){
                        fragmentRef.get().urlValue = json.getJSONArray("url").getString(0);
                    }else if(json.get("url") instanceof JSONObject){
                        JSONObject links = json.getJSONObject("url");
                        if(links.has("0")){
                            fragmentRef.get().urlValue = links.getString("0");
                        }
                        if(links.has("1")){
                            fragmentRef.get().urlIosValue = links.getString("1");
                        }
                        if(links.has("2")){
                            fragmentRef.get().urlAndroidValue = links.getString("2");
                        }
                    }
                }catch(Exception e){
                	/**
					 * Ignore
					 */
                }
                // This runs even after a parse failure, so the rows reflect whatever fields were
                // filled.
                fragmentRef.get().updateRowBackgrounds();
			}else{
				result.showError(fragmentRef.get().mainActivity);
			}
		}
	}
}
