/*
 * Shows a preview of the cached image and lets the user attach a phone number, links, a location
 * and info before moving on to UploadFragment. onCreate reads photo, tab, rotation and playlist_id
 * from the arguments; the first time it runs, it passes the photo path and rotation to
 * StorageUtils.compressImageFile and clears the stored loc. onCreateView then inflates the layout, tags
 * each content row with a request code, and sets row backgrounds by which values are filled.
 * Tapping a row opens an edit dialog keyed by that code; the location row opens a map chooser, and
 * the info row asks for a type first. Entered values stay in fields until Next writes them to
 * TempInfo and shows UploadFragment with the same playlist_id and tab.
 */
package com.pelvinor.cloud.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;

public class UploadPreviewFragment extends BaseMainFragment {

    private RelativeLayout telLayout;
    private RelativeLayout urlLayout;
    private RelativeLayout mapLayout;
    private RelativeLayout infoLayout;
    private Button nextButton;

    private EditText contentEdit;

    private String photoPath;
    private String tab;
    private Bitmap photoBitmap;

    /**
     * Values typed into the edit dialogs, where empty means not set. loc is only read from
     * preferences in this class and is never edited by a dialog.
     */
    private String tel = "", link = "", linkIos = "", linkAnd = "", loc = "", info = "", infoType = "";
    /**
     * Rotation from the arguments, passed to compressImageFile and to both map fragments.
     */
    private int rotation = 0;

    private Dialog editDialog;
    /**
     * True until onCreate has handled the photo once; a later onCreate on the same instance skips both
     * the compression and the clearing of loc.
     */
    private boolean resizePending = true;

    private String playlistId = "";

    /**
     * Each row carries its request code as its view tag (set in bindViews), and that code picks
     * the dialog.
     */
    private final View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showEditDialog((Integer) view.getTag());
        }
    };

    /**
     * The OK button's tag is the dialog's request code, so the typed text goes to the matching
     * field before the backgrounds are refreshed.
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveDialogText((Integer) view.getTag());
            updateContentBackgrounds();
            editDialog.dismiss();
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editDialog.dismiss();
        }
    };

    /**
     * Two map fragments get identical arguments in separate bundles: the stored loc, the photo
     * path, rotation, the tab and the playlist id. DialogHelper.openMapChooser then picks between
     * them.
     */
    private void showLocationPicker() {
        LocationMapFragment googleMapFragment = new LocationMapFragment();
        BaiduMapFragment baiduMapFragment = new BaiduMapFragment();

        Bundle googleArgs = new Bundle();
        googleArgs.putString("loc", StorageUtils.getPreference(getActivity(), "loc", "TempInfo"));
        googleArgs.putString("selected_photo", photoPath);
        googleArgs.putInt("rotation", rotation);
        googleArgs.putString("tag", tab);
        googleArgs.putString("playlist_id", playlistId);
        googleMapFragment.setArguments(googleArgs);

        Bundle baiduArgs = new Bundle();
        baiduArgs.putString("loc", StorageUtils.getPreference(getActivity(), "loc", "TempInfo"));
        baiduArgs.putString("selected_photo", photoPath);
        baiduArgs.putInt("rotation", rotation);
        baiduArgs.putString("tag", tab);
        baiduArgs.putString("playlist_id", playlistId);
        baiduMapFragment.setArguments(baiduArgs);

        DialogHelper.openMapChooser(getActivity(), googleMapFragment, baiduMapFragment, mainActivity, tab);
    }


    /**
     * Persists the dialog values under TempInfo so they outlast this fragment. loc is not written
     * here.
     */
    private void saveTempInfo() {
        StorageUtils.putPreference(getActivity(), "tel", tel, "TempInfo");
        StorageUtils.putPreference(getActivity(), "link", link, "TempInfo");
        StorageUtils.putPreference(getActivity(), "link_ios", linkIos, "TempInfo");
        StorageUtils.putPreference(getActivity(), "link_and", linkAnd, "TempInfo");
        StorageUtils.putPreference(getActivity(), "info", info, "TempInfo");
        StorageUtils.putPreference(getActivity(), "info_type", infoType, "TempInfo");
    }


    private void bindClickListeners() {
        telLayout.setOnClickListener(editClickListener);
        urlLayout.setOnClickListener(editClickListener);
        mapLayout.setOnClickListener(editClickListener);
        infoLayout.setOnClickListener(editClickListener);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadFragment nextFragment = new UploadFragment();

                Bundle args = new Bundle();
                args.putString("playlist_id", playlistId);
                args.putString("tab", tab);

                // Values are saved before the next screen is shown, while this fragment's fields
                // still hold them.
                saveTempInfo();

                nextFragment.setArguments(args);
                mainActivity.showFragment(tab, nextFragment, true);
            }
        });
    }

    /**
     * Each row's first child gets a type-specific background when its value is non-empty,
     * otherwise content_bg1. The link row counts as set if any of link, linkIos or linkAnd is
     * non-empty.
     */
    private void updateContentBackgrounds() {
        View content = telLayout.getChildAt(0);
        if (tel != null && !tel.isEmpty())
            content.setBackgroundResource(R.drawable.content_phone_bg);
        else
            content.setBackgroundResource(R.drawable.content_bg1);

        content = urlLayout.getChildAt(0);
        if ((link != null && !link.isEmpty()) || (linkIos != null && !linkIos.isEmpty()) || (linkAnd != null && !linkAnd.isEmpty()))
            content.setBackgroundResource(R.drawable.content_link_bg);
        else
            content.setBackgroundResource(R.drawable.content_bg1);

        content = infoLayout.getChildAt(0);
        if (info != null && !info.isEmpty())
            content.setBackgroundResource(R.drawable.content_info_bg);
        else
            content.setBackgroundResource(R.drawable.content_bg1);

        content = mapLayout.getChildAt(0);
        if (loc != null && !loc.isEmpty())
            content.setBackgroundResource(R.drawable.content_gps_bg);
        else
            content.setBackgroundResource(R.drawable.content_bg1);
    }

    /**
     * Shows the tab widget hidden in onCreateView and recycles the preview bitmap. The field is then
     * nulled so the recycled bitmap is not used or recycled twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        TabWidget tabWidget = ActivityMain.getTabWidget();
        if (tabWidget != null)
            tabWidget.setVisibility(View.VISIBLE);

        if (photoBitmap != null)
            photoBitmap.recycle();
        photoBitmap = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read first so that photoPath and rotation are set before the one-time
        // compression below.
        Bundle args = getArguments();
        if (args != null) {
            photoPath = args.getString("photo");
            tab = args.getString("tab");
            rotation = args.getInt("rotation");
            playlistId = args.getString("playlist_id");
        }

        // Runs once per instance and clears the stored loc, so a newly taken photo does not start
        // with the previous location.
        if (resizePending) {
            StorageUtils.compressImageFile(photoPath, rotation, 1920);
            resizePending = false;

            StorageUtils.putPreference(getActivity(), "loc", "", "TempInfo");
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * The preview loads tmp_upload.jpg from the cache directory at full screen width rather than
     * reading photoPath. Tags 111, 112, 113 and 115 are the codes showEditDialog switches on.
     */
    private void bindViews(View rootView) {
        ImageView imageView = rootView.findViewById(R.id.photo);

        photoBitmap = StorageUtils.loadBitmap("tmp_upload.jpg", AppPaths.cacheDir, DialogHelper.screenWidth);

        if (photoBitmap != null)
            imageView.setImageBitmap(photoBitmap);

        telLayout = rootView.findViewById(R.id.content_tel);
        telLayout.setTag(111);
        urlLayout = rootView.findViewById(R.id.content_url);
        urlLayout.setTag(112);
        mapLayout = rootView.findViewById(R.id.content_map);
        mapLayout.setTag(113);
        infoLayout = rootView.findViewById(R.id.content_info);
        infoLayout.setTag(115);
        nextButton = rootView.findViewById(R.id.next);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.upload_preview, container, false);

        TabWidget tabWidget = ActivityMain.getTabWidget();
        if (tabWidget != null)
            tabWidget.setVisibility(View.GONE);

        bindViews(rootView);

        bindClickListeners();

        // loc is read from preferences each time the view is created, before the backgrounds are
        // set.
        loc = StorageUtils.getPreference(getActivity(), "loc", "TempInfo");
        updateContentBackgrounds();

        return rootView;
    }

    /**
     * Maps request codes to fields. Codes 113 and 115 open other pickers and never come here; any
     * other unlisted code changes nothing.
     */
    private void saveDialogText(Integer requestCode) {
        switch (requestCode) {
            case 111:
                tel = contentEdit.getText().toString();
                break;

            case 112:
                link = contentEdit.getText().toString();
                break;

            case 114:
                info = contentEdit.getText().toString();
                break;

            case 116:
                linkIos = contentEdit.getText().toString();
                break;

            case 117:
                linkAnd = contentEdit.getText().toString();
                break;
        }

    }

    /**
     * 113 opens the map chooser and 115 the info-type list. Every other code builds a new edit
     * dialog on each call, replacing editDialog and contentEdit.
     */
    private void showEditDialog(Integer requestCode) {
        if (requestCode.equals(113)) {
            showLocationPicker();
        } else if (requestCode.equals(115)) {
            // an info type is picked first, then the info text is edited (114)
            AdapterView.OnItemClickListener infoTypeClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    String[] infoTypes = StorageUtils.getMetaInfoTypes();
                    // A position outside the known types leaves infoType unchanged, but the info
                    // text dialog still follows.
                    if (infoTypes != null && position < infoTypes.length)
                        infoType = infoTypes[position];

                    showEditDialog(114);
                }
            };

            // Cancelling the type list still goes on to the info text dialog.
            DialogInterface.OnCancelListener infoTypeDialogCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showEditDialog(114);
                }
            };

            DialogHelper.showInfoTypeDialog(mainActivity, infoTypeClickListener, infoTypeDialogCancelListener);
        } else {
            editDialog = new Dialog(mainActivity);
            editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            editDialog.setContentView(R.layout.upload_dialog);
            contentEdit = editDialog.findViewById(R.id.content);

            TextView msgText = editDialog.findViewById(R.id.msg);
            msgText.setWidth(DialogHelper.screenWidth);

            Button okBtn = editDialog.findViewById(R.id.ok);
            // Both buttons carry the request code, so the shared listeners know which field to
            // save.
            okBtn.setTag(requestCode);

            okBtn.setOnClickListener(saveClickListener);

            Button cancelBtn = editDialog.findViewById(R.id.cancel);
            cancelBtn.setTag(requestCode);

            cancelBtn.setOnClickListener(cancelClickListener);

            editDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    resizePending = false;
                }
            });

            switch (requestCode) {
                case 111:
                    // A field that is still empty is prefilled from TempInfo, e.g. a number saved
                    // by an earlier Next; otherwise the current field value is shown.
                    if (tel.isEmpty())
                        contentEdit.setText(StorageUtils.getPreference(getActivity(), "tel", "TempInfo"));
                    else
                        contentEdit.setText(tel);

                    contentEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                    msgText.setText(R.string.upload_tel);
                    break;

                case 112:
                    if (link.isEmpty())
                        contentEdit.setText(StorageUtils.getPreference(getActivity(), "link", "TempInfo"));
                    else
                        contentEdit.setText(link);

                    contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    msgText.setText(R.string.upload_link);
                    break;

                // Codes 116 and 117 always prefill from TempInfo, never from linkIos or linkAnd.
                case 116:
                    contentEdit.setText(StorageUtils.getPreference(getActivity(), "link_ios", "TempInfo"));
                    contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    msgText.setText(R.string.upload_link_ios);

                    // the iOS link dialog is always followed by the Android link dialog
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Saving must happen before showEditDialog(117), because that call
                            // replaces contentEdit with the new dialog's field.
                            editDialog.dismiss();
                            saveDialogText((Integer) view.getTag());
                            updateContentBackgrounds();

                            showEditDialog(117);
                        }
                    });

                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editDialog.dismiss();

                            // Cancel skips saving the iOS link but still opens the Android link
                            // dialog.
                            showEditDialog(117);
                        }
                    });
                    break;

                case 117:
                    contentEdit.setText(StorageUtils.getPreference(getActivity(), "link_and", "TempInfo"));
                    contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    msgText.setText(R.string.upload_link_and);
                    break;

                case 114:
                    if (info.isEmpty())
                        contentEdit.setText(StorageUtils.getPreference(getActivity(), "info", "TempInfo"));
                    else
                        contentEdit.setText(info);

                    contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    msgText.setText(R.string.upload_info);
                    break;
            }

            editDialog.show();
        }
    }
}
