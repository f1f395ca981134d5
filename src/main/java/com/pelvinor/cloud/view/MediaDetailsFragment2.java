/*
 * Lets the user describe one media item, tag it, and attach it to a playlist, either by appending
 * it to an existing playlist or by creating a new playlist that holds only this item. onCreateView
 * reads the arguments, binds views, builds the tag grid from a local JSON file and starts
 * PlaylistLoadTask to fill the playlist chooser. The upload button starts UploadTask, which saves
 * the description. It also runs either MediaLoadTask followed by SubmitTask, or SubmitTask alone,
 * to write the playlist. Every task holds the fragment through a WeakReference and reads or writes
 * its fields directly, so the fragment's fields are the state they share.
 */
package com.pelvinor.cloud.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.beacon.BaseEntry;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.beacon.TaggedEntry;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.TagListAdapter;
import com.pelvinor.cloud.utilities.response.BaseResponse2;
import com.pelvinor.cloud.utilities.response.PlaylistsResponse;
import com.pelvinor.cloud.utilities.response.ResourceListResponse;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaDetailsFragment2 extends BaseMainFragment
{
    /**
     * Existing entries of the chosen playlist. MediaLoadTask fills this from the server, and
     * SubmitTask in edit mode re-sends every entry ahead of the new item.
     */
    private ArrayList<Profile> mediaItems = new ArrayList<Profile>();
    private String mediaId;
    private String tabName;
    private String descText = "";
    /**
     * Comma-separated tag codes, for example "a,b". The tag grid changes it on each tap, and the
     * upload check requires it to be non-empty.
     */
    private String tagsText = "";
    private String allowLocText = "";
    private String dragActionText = "";
    private String sharing = "";
    private String sharingTime = "";
    private String imageUrl = "";
    private String playlistId = "";
    /**
     * Either "edit" or "add". These match positions 0 and 1 of the mode list in modeClickListener,
     * and SubmitTask branches on the value.
     */
    private String mode = "edit";

    private String modeNames[];
    /**
     * Runs parallel to playlists. It stays null until PlaylistLoadTask succeeds, which is why
     * playlistClickListener checks it.
     */
    private String playlistNames[];

    private int modeIndex;
    /**
     * Index into both playlists and playlistNames. It starts at 0, and PlaylistLoadTask moves it
     * to the entry whose id equals playlistId.
     */
    private int playlistIndex;

    private ArrayList<TaggedEntry> tagItems;
    private TagListAdapter tagAdapter;
    /**
     * Kept after parsing so that a grid click position can be mapped back to the tag's "code",
     * because tag items are added in the same order as this array.
     */
    private JsonArray tagsJson;

    /**
     * Also acts as an in-flight marker: the upload button does nothing while this is non-null. It
     * is cleared only when MediaLoadTask or SubmitTask reports a failure.
     */
    private MediaLoadTask mediaLoadTask;

    /**
     * Starts empty and is replaced by PlaylistLoadTask on success. An empty list lets "add" mode
     * skip the playlist fetch.
     */
    private ArrayList<BaseEntry> playlists = new ArrayList<BaseEntry>();

    // Views.
    private ProgressBar progressBar;
    private Button uploadButton;
    private Button modeButton;
    private Button playlistButton;

    private EditText nameField;
    private EditText descField;
    private EditText durationField;

    private RelativeLayout playlistLayout;

    private Dialog modeDialog;
    private AdapterView.OnItemClickListener modeClickListener;
    private Dialog playlistDialog;
    private AdapterView.OnItemClickListener playlistClickListener;

    // Helper Members
    private String getDesc( )
    {
        return descField.getText().toString();
    }

    /**
     * The duration is read as raw text and placed unparsed into the playlist request strings built
     * by SubmitTask.
     */
    private String getDuration( )
    {
        return durationField.getText().toString();
    }

    private String getName( )
    {
        return nameField.getText().toString();
    }

    // Helper Methods
    private void loadModeArray( )
    {
        Resources res = getResources();
        // Must run before bindViews, which sets the mode button's label from modeNames[0].
        modeNames = res.getStringArray(R.array.upload_mode_array);
    }

    private void setupListeners( )
    {
        // The description check removes spaces only, so a description of "   " is rejected while a
        // tab or newline would pass. A null or empty tagsText is rejected next.
        uploadButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Assure not empty.
                        if ( getDesc().replace( " ", "" ).isEmpty() )
                            DialogHelper.showToast( mainActivity, R.string.upload_no_desc );
                        else if ( tagsText == null || tagsText.isEmpty() )
                            DialogHelper.showToast( mainActivity, R.string.msg_no_tags );

                        else // Process update.
                        {
                            try
                            {
                                // A second tap is ignored while a previous upload chain is still
                                // marked in flight.
                                if ( mediaLoadTask == null )
                                {
                                    // Saves the description. It runs independently of the playlist
                                    // chain started below, whose outcome it does not wait for.
                                    new UploadTask( MediaDetailsFragment2.this ).execute();
                                    // Assigned before the branch so that the in-flight marker is
                                    // set even when SubmitTask is started directly.
                                    mediaLoadTask = new MediaLoadTask( MediaDetailsFragment2.this );
                                    // With no playlists there is none to load: a new playlist takes the media alone.
                                    if ( mode.equals( "add" ) && playlists.isEmpty() )
                                        new SubmitTask( MediaDetailsFragment2.this ).execute();
                                    else
                                        mediaLoadTask.execute();

                                    // Hide soft keyboard.
                                    InputMethodManager imm =
                                            (InputMethodManager) mainActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
                                    // getSystemService may return null, so the keyboard is hidden
                                    // only when the service exists.
                                    if ( imm != null )
                                        imm.hideSoftInputFromWindow(descField.getWindowToken(), 0);
                                }
                            }
                            catch (Exception e )
                            {
                                // Any exception thrown while starting the tasks ends here, and the
                                // only feedback is this toast.
                                DialogHelper.showToast(mainActivity, R.string.upload_not_num );
                            }
                        }
                    }
                }
        );

        modeButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // The dialog is kept in a field so that modeClickListener can dismiss it
                        // after a choice.
                        modeDialog =
                                DialogHelper.showListDialog(
                                        mainActivity, modeNames,
                                        R.string.upload_mode,
                                        modeIndex, modeClickListener, null
                                );
                    }
                }
        );

        // Assigned after the mode button's listener, but it is read only when that button is
        // tapped, so it is set by then.
        modeClickListener =
                new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                        {
                            switch ( position )
                            {
                                // Edit mode shows the playlist chooser and hides the name field,
                                // because an existing playlist keeps its name.
                                case 0:
                                    playlistLayout.setVisibility( View.VISIBLE );
                                    nameField.setVisibility( View.GONE );
                                    mode = "edit";
                                    break;

                                // Add mode needs a name for the new playlist, so the name field
                                // replaces the chooser and the keyboard is offered.
                                case 1:
                                    playlistLayout.setVisibility( View.GONE );
                                    nameField.setVisibility( View.VISIBLE );
                                    mode = "add";

                                    // Show soft keyboard.
                                    InputMethodManager imm =
                                            (InputMethodManager) mainActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
                                    if ( imm != null )
                                        imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT );
                            }

                            // Stored so that the next dialog opens with this row checked. The
                            // label comes from the same modeNames position.
                            modeIndex = position;
                            modeButton.setText( modeNames[ position ] );
                            modeDialog.dismiss();
                        }
                    };

        playlistClickListener =
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                    {
                        // Taps before the playlist names exist are ignored, and the dialog is left
                        // open.
                        if ( playlistNames != null )
                        {
                            playlistIndex = position;
                            playlistButton.setText(playlistNames[position]);
                            playlistDialog.dismiss();
                        }

                    }
                };
    }

    // Inherited Methods
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    /**
     * Needs modeNames to be loaded already. The description field is pre-filled from the argument
     * text.
     */
    private void bindViews( View view )
    {
        progressBar = view.findViewById(R.id.progressbar);
        uploadButton = view.findViewById( R.id.upload );

        modeButton = view.findViewById( R.id.mode );
        modeButton.setText( modeNames[0] );

        playlistButton = view.findViewById( R.id.playlist );

        nameField = view.findViewById( R.id.name );
        descField = view.findViewById( R.id.desc );
        durationField = view.findViewById( R.id.duration );

        descField.setText( descText );

        playlistLayout = view.findViewById( R.id.playlist_rl );

        // The preview image is loaded only when a URL was passed, and Glide loads it into the view
        // asynchronously.
        if( !imageUrl.isEmpty( ) )
        {
            ImageView imageView = view.findViewById(R.id.iv);
            Glide.with(getActivity()).load(imageUrl).into(imageView);
        }

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back replaces this screen with a new device list in the same tab rather than
                // popping the back stack.
                DeviceListFragment2 deviceListFragment = new DeviceListFragment2();
                mainActivity.showFragment(tabName, deviceListFragment, false);
            }

        });
    }

    private void setupTagList( View view )
    {
        GridView grid = view.findViewById(R.id.list);
        tagItems = new ArrayList<TaggedEntry>();

        // Tag definitions come from a file in the app's files directory. The file is expected to
        // be a JSON object whose "tags" array holds objects with "name", "code" and an optional
        // "icon".
        String content = StorageUtils.readFileToString( AppPaths.filesDir +"ref_data.txt" );
        try
        {
            JsonObject obj = ( new JsonParser().parse(content) ).getAsJsonObject();
            tagsJson = obj.get("tags").getAsJsonArray();

            int index = 0;
            for (JsonElement element : tagsJson )
            {
                JsonObject tag = element.getAsJsonObject();
                // "name" is an object keyed by locale, and the saved locale picks the label to
                // show.
                JsonObject name = tag.get("name").getAsJsonObject();
                String icon = "";

                if ( tag.has("icon") )
                    icon = tag.get("icon").getAsString();
                String code = tag.get("code").getAsString();
                // Pre-selection is a substring test: with tagsText "ab,c", a tag whose code is "b"
                // also shows as selected.
                boolean selected = tagsText.contains(code);
                // The item id is only its position as text, so the grid position is what links an
                // item to its code.
                TaggedEntry item =
                        new TaggedEntry( index + "",
                                name.get( DeviceUtils.getSavedLocale( getActivity() ) ).getAsString(), icon );
                item.setSelected(selected);

                tagItems.add( item );
                index++;
            }
        } catch ( Exception e )
        {
            // Unreadable reference data leaves the tag list empty.
        }

        grid.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        TaggedEntry item = tagItems.get(position);
                        // Both lists were filled in the same loop order, so this position selects
                        // the matching code in tagsJson.
                        String code = tagsJson.get( position ).getAsJsonObject().get("code").getAsString();

                        if ( !item.isSelected() )
                        {
                            // Selecting appends the code, giving "a" and then "a,b" after two
                            // taps.
                            item.setSelected(true);

                            // Store locally.
                            if ( tagsText.length() > 0 )
                                tagsText += "," + code;
                            else
                                tagsText = code;

                        } else
                        {
                            item.setSelected(false);

                            // Store locally.
                            if ( tagsText.contains(","))
                            {
                                // Trace for removing "b": "a,b,c" becomes "a,c" on the first
                                // replace. Removing "a" from "a,b" skips the first replace and
                                // gives "b" on the second. With no comma, the single code is
                                // cleared outright.
                                tagsText = tagsText.replace("," + code, "");
                                tagsText = tagsText.replace(code + ",", "");
                            }
                            else
                                tagsText = "";
                        }

                        // The adapter redraws the grid from the same tagItems list whose flags
                        // were just changed.
                        tagAdapter.notifyDataSetChanged();
                    }
                }
        );

        // The adapter holds tagItems itself, so toggles made in the click listener show up after
        // notifyDataSetChanged.
        tagAdapter = new TagListAdapter(mainActivity, tagItems );
        grid.setAdapter( tagAdapter );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        final View view = inflater.inflate(R.layout.media_details2, container, false);

        // Read fragment arguments.
        Bundle args = getArguments();
        // Without arguments, every argument-backed field keeps its default. Keys that are missing
        // from a bundle come back as null.
        if (args != null) // Store
        {
            mediaId = args.getString("id");
            imageUrl = args.getString("url");
            descText = args.getString("desc");
            tagsText = args.getString("tags");
            allowLocText = args.getString("allowLoc");
            dragActionText = args.getString("dragAction");
            sharing = args.getString("sh");
            sharingTime = args.getString("shTm");
            playlistId = args.getString("playlist_id");
            tabName = args.getString("tab");
        }

        // The tab bar is hidden while this screen is shown. SubmitTask shows it again after a
        // successful save.
        TabWidget tabWidget = ActivityMain.getTabWidget();

        if (tabWidget != null) {
            tabWidget.setVisibility(View.GONE);
        }

        // Init views and adapters.
        loadModeArray();

        // Order matters: views must exist before listeners are attached, and the tag list needs
        // tagsText from the arguments.
        bindViews( view );
        setupListeners();
        setupTagList( view );

        // Load playlist for upload config.
        new PlaylistLoadTask( this ).execute();

        return view;
    }

    //<editor-fold desc="Helper Classes">
    // Asynch task to load the playlists to choose from.
    private static class PlaylistLoadTask extends AsyncTask< Integer, Integer, ResourceListResponse>
    {
        /**
         * A weak reference keeps the task from holding the fragment alive. Each callback first
         * checks that the fragment still exists.
         */
        private final WeakReference<MediaDetailsFragment2> fragmentRef;

        // Constructor.
        PlaylistLoadTask( MediaDetailsFragment2 fragment )
        {
            fragmentRef = new WeakReference<MediaDetailsFragment2>(fragment);
        }

        @Override
        protected ResourceListResponse doInBackground( Integer... params )
        {
            if ( fragmentRef.get() == null )
                return null;

            // Load the playlist.
            if ( fragmentRef.get().playlistId != null && fragmentRef.get().playlistId.length() > 0 )
            {
                // The list is requested only when a playlist id was passed in. Otherwise a null
                // result leads to the no-playlist message in onPostExecute.
                return CloudApi.getSelectList( fragmentRef.get().getActivity(),
                0, 0, 1, 0, 1 );
            }
            else
                return null;
        }

        @Override
        protected void onPostExecute( ResourceListResponse result )
        {
            if (fragmentRef.get() == null)
                return;

            if ( result != null && result.isSuccess() )
            {
                // Replaces the list used by MediaLoadTask and SubmitTask, so playlistIndex from
                // here on points into this response.
                fragmentRef.get().playlists = result.getPlaylists();

                fragmentRef.get().playlistNames = new String[fragmentRef.get().playlists.size()];

                for ( int i = 0; i < fragmentRef.get().playlists.size(); i++)
                {
                    fragmentRef.get().playlistNames[i] = fragmentRef.get().playlists.get(i).getName();

                    // When no entry matches playlistId, playlistIndex keeps its previous value,
                    // initially 0.
                    if ( fragmentRef.get().playlistId != null && fragmentRef.get().playlistId.equals( fragmentRef.get().playlists.get(i).getId() ) )
                        fragmentRef.get().playlistIndex = i;
                }

                // Create/assign listeners; no playlists yet leaves the button empty.
                if ( fragmentRef.get().playlistNames.length > 0 )
                    fragmentRef.get().playlistButton.setText(fragmentRef.get().playlistNames[ fragmentRef.get().playlistIndex ]);
                // The chooser gets its click handler only here, so before a successful load,
                // tapping the playlist button does nothing.
                fragmentRef.get().playlistButton
                        .setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view )
                                    {
                                        fragmentRef.get().playlistDialog =
                                                DialogHelper.showListDialog(fragmentRef.get().mainActivity, fragmentRef.get().playlistNames,
                                                        R.string.upload_playlist, fragmentRef.get().playlistIndex, fragmentRef.get().playlistClickListener, null
                                                );
                                    }
                                }
                        );
            }
            else if ( result != null )
                result.showError(fragmentRef.get().mainActivity);
            else
            {
                // A null result means either that no playlist id was passed or that the request
                // returned nothing.
                DialogHelper.showMessageText( new MessageDialog( fragmentRef.get().mainActivity, 1 ),
                        fragmentRef.get().mainActivity.getResources().getString( R.string.no_available_playlist ) );
            }
        }

    }

    // Asynch task to load the playlist items before update.
    private static class MediaLoadTask extends AsyncTask< Integer, Integer, PlaylistsResponse>
    {
        private final WeakReference<MediaDetailsFragment2> fragmentRef;

        // Constructor.
        MediaLoadTask( MediaDetailsFragment2 fragment )
        {
            fragmentRef = new WeakReference<MediaDetailsFragment2>(fragment);
        }

        @Override
        protected PlaylistsResponse doInBackground( Integer... params )
        {
            if ( fragmentRef.get() == null )
                return null;

            // With no playlists, an empty id is sent. Otherwise the id at playlistIndex is used.
            return CloudApi.getPlaylistDetail( fragmentRef.get().getActivity(), fragmentRef.get().playlists.isEmpty() ? "" :
                    fragmentRef.get().playlists.get( fragmentRef.get().playlistIndex ).getId() );
        }

        @Override
        protected void onPreExecute( )
        {
            if (fragmentRef.get() == null)
                return;

            ProgressBar progressBar = fragmentRef.get().progressBar;
            if ( progressBar != null )
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute( PlaylistsResponse result )
        {
            // A null result returns early, and mediaLoadTask stays set in that case.
            if ( fragmentRef.get() == null || result == null )
                return;


            if (result.isSuccess())
            {
                // Takes the entries of the first playlist in the response, then hands off to
                // SubmitTask, which reads them.
                fragmentRef.get().mediaItems = result.getPlaylists().get(0).getProfiles();
                new SubmitTask( fragmentRef.get() ).execute();
            } else
            {
                // Clearing the marker lets the user tap upload again after the error.
                fragmentRef.get().mediaLoadTask = null;
                result.showError(fragmentRef.get().mainActivity);
            }
        }

    }

    // Asynch task to add the media to a playlist.
    private static class SubmitTask extends AsyncTask< Integer, Integer, BaseResponse2>
    {
        private final WeakReference<MediaDetailsFragment2> fragmentRef;

        // Constructor.
        SubmitTask( MediaDetailsFragment2 fragment )
        {
            fragmentRef = new WeakReference<MediaDetailsFragment2>(fragment);
        }

        @Override
        protected BaseResponse2 doInBackground( Integer... params )
        {
            if ( fragmentRef.get() == null )
                return null;

            // Editing an existing playlist.
            if ( fragmentRef.get().mode.equals("edit") )
            {
                // The edit request re-sends every current entry as "seq|type|duration|id|" and
                // appends the new item. For example, with two entries and duration "10", the list
                // has 3 strings, the last is "3|im|10|" followed by mediaId and "|", and the count
                // sent is "3".
                int size = fragmentRef.get().mediaItems.size();
                String list[] = new String[ size + 1 ];

                // Use the base list to convert format to params.
                for (int i = 0; i < size; i++)
                {
                    Profile item = fragmentRef.get().mediaItems.get(i);
                    list[i] = item.getSeq() + "|" + item.getType() +
                            "|" + item.getDuration() + "|" + item.getId() + "|";
                }

                // Add media item to list of params.
                list[ size ] = "" + ( size + 1 ) + "|im|" + fragmentRef.get().getDuration() +
                        "|" + fragmentRef.get().mediaId + "|";

                // Store base entry object.
                BaseEntry entry = fragmentRef.get().playlists.get( fragmentRef.get().playlistIndex );

                // Execute request.
                return CloudApi.maintainPlaylist( fragmentRef.get().getActivity(), fragmentRef.get().mode,
                        entry.getId(), entry.getName(),
                        fragmentRef.get().mediaItems.size() + 1 + "", list );
            }

            // Adding new playlist.
            else
            {
                // A new playlist gets one entry, "1|im|<duration>|<mediaId>|", an empty playlist
                // id, the name from the name field and a count of "1".
                String list[] = new String[ 1 ];

                // Add the image as the first ( only ) item.
                list[0] = "" + 1 + "|im|" + fragmentRef.get().getDuration() +
                        "|" + fragmentRef.get().mediaId + "|";

                // Execute request.
                return CloudApi.maintainPlaylist( fragmentRef.get().getActivity(), fragmentRef.get().mode, "",
                        fragmentRef.get().getName(),  1 + "", list );
            }
        }

        @Override
        protected void onPostExecute(BaseResponse2 result)
        {
            if ( fragmentRef.get() == null || result == null )
                return;

            // Runs before the result check, so the spinner is hidden on both success and failure.
            fragmentRef.get().progressBar.setVisibility( View.GONE );
            if ( result.isSuccess() )
            {
                // On success, each listed key in the "TempInfo" preferences is reset to an empty
                // string.
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "tel", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "link", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "link_ios", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "link_and", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "info", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "info_type", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "loc", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "tags", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "dragAction", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "allowLoc", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "sh", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "shTm", "", "TempInfo");
                DialogHelper.showToast(fragmentRef.get().mainActivity,
                        R.string.upload_success);
                TabWidget tabWidget = ActivityMain.getTabWidget();

                if (tabWidget != null) {
                    tabWidget.setVisibility(View.VISIBLE);
                }

               // For that tab id, two fragments are popped. Any other tab returns to the home tab.
               if ("tab_b_identifier".equals(fragmentRef.get().tabName)) {
                    fragmentRef.get().mainActivity.popFragment();
                    fragmentRef.get().mainActivity.popFragment();
                } else {
                   fragmentRef.get().mainActivity.selectHomeTab();
                }
            }
            else
            {
                // Clearing the marker re-enables the upload chain. On success it stays set, so
                // later taps on this screen do nothing.
                fragmentRef.get().mediaLoadTask = null;
                result.showError(fragmentRef.get().mainActivity);
            }
        }

    }

    // Asynch task to save the media description.
    private static class UploadTask extends AsyncTask< Integer, Integer, BaseResponse2 >
    {
        private final WeakReference<MediaDetailsFragment2> fragmentRef;

        // Constructor.
        UploadTask(MediaDetailsFragment2 fragment )
        {
            fragmentRef = new WeakReference<MediaDetailsFragment2>(fragment);
        }

        @Override
        protected BaseResponse2 doInBackground( Integer... params )
        {
            // Sends the media id with the current description text, read when the background work
            // runs.
            if ( fragmentRef.get() == null )
                return null;

            // Send the update request.
           return  CloudApi.maintainMedia( fragmentRef.get().getActivity(),
                   fragmentRef.get().mediaId, fragmentRef.get().getDesc() );
        }

        @Override
        protected void onCancelled( )
        {
            // Cancelling restores the upload button that onPreExecute disabled.
            if (fragmentRef.get() != null)
                fragmentRef.get().uploadButton.setEnabled(true);
        }

        @Override
        protected void onPreExecute( )
        {
            if (fragmentRef.get() == null)
                return;

            // Before the request, the current tags and the other argument values are written to
            // the "TempInfo" preferences. A successful response clears them again.
            StorageUtils.putPreference( fragmentRef.get().getActivity(), "tags", fragmentRef.get().tagsText, "TempInfo");
            StorageUtils.putPreference( fragmentRef.get().getActivity(), "dragAction", fragmentRef.get().dragActionText, "TempInfo");
            StorageUtils.putPreference( fragmentRef.get().getActivity(), "allowLoc", fragmentRef.get().allowLocText, "TempInfo");
            StorageUtils.putPreference( fragmentRef.get().getActivity(), "sh", fragmentRef.get().sharing, "TempInfo");
            StorageUtils.putPreference( fragmentRef.get().getActivity(), "shTm", fragmentRef.get().sharingTime, "TempInfo");
            fragmentRef.get().progressBar.setVisibility( View.VISIBLE );
            // The button stays disabled until this task finishes or is cancelled.
            fragmentRef.get().uploadButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(BaseResponse2 result)
        {
            if ( fragmentRef.get() == null || result == null )
                return;

            // The spinner is hidden even though the playlist chain may still be running.
            fragmentRef.get().progressBar.setVisibility( View.GONE );
            if ( result.isSuccess() )
            {
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "tel", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "link", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "link_ios", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "link_and", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "info", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "info_type", "", "TempInfo");
                StorageUtils.putPreference( fragmentRef.get().getActivity(), "loc", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "tags", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "dragAction", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "allowLoc", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "sh", "", "TempInfo");
                StorageUtils.putPreference(fragmentRef.get().getActivity(), "shTm", "", "TempInfo");
            }
            else
                result.showError(fragmentRef.get().mainActivity);

            // The button is re-enabled after both success and failure, but a null result returns
            // earlier and leaves it disabled.
            fragmentRef.get().uploadButton.setEnabled(true);
        }

    }
    //</editor-fold>

}
