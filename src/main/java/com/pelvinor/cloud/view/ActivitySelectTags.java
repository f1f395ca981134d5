/*
 * Lists the tags from ref_data.txt in a grid, marks those whose code occurs in the incoming "tags"
 * extra, and keeps a comma-separated code string in step with taps on the grid. The save button
 * returns that string under the same "tags" key. The grid position is the shared index into
 * tagItems and tagData.
 */
package com.pelvinor.cloud.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.beacon.TaggedEntry;
import com.pelvinor.cloud.customview.adapter.TagListAdapter;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.base.AppPaths;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * 選擇Tag
 */

public class ActivitySelectTags extends Activity {

    /**
     * Comma-joined tag codes, e.g. "a,b"; replaced in onCreate by the "tags" extra.
     */
    private String selectedTags = "";
    private ArrayList<TaggedEntry> tagItems;
    private TagListAdapter adapter;
    private JsonArray tagData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_tags);
        Intent intent = getIntent();
        // Without the extra this is null, so the contains call in loadTags throws into its catch
        // and no tags are listed.
        this.selectedTags = intent.getStringExtra("tags");
        loadTags();
        bindSaveButton();
        super.onCreate(savedInstanceState);
    }

    // 讀取List<JSon>
    private void loadTags() {
        GridView taglist = findViewById(R.id.list);
        this.tagItems = new ArrayList<TaggedEntry>();
        String jsonString = StorageUtils.readFileToString(AppPaths.filesDir + "ref_data.txt");
        try {
            this.tagData = (new JsonParser()).parse(jsonString).getAsJsonObject().get("tags").getAsJsonArray();
            int index = 0;
            for(JsonElement json : this.tagData) {
                JsonObject base = json.getAsJsonObject();
                JsonObject name = base.get("name").getAsJsonObject();
                String imageURL = base.has("icon") ? base.get("icon").getAsString() : "";
                String code = base.get("code").getAsString();
                // A substring test on the joined string, so a code also counts as selected when it
                // is part of a longer code there.
                boolean isSelected = this.selectedTags.contains(code);
                // The label is the name in the saved language; the entry id is just the list
                // position.
                TaggedEntry tag = new TaggedEntry(index + "", name.get(DeviceUtils.getSavedLocale(getApplicationContext())).getAsString(), imageURL);
                tag.setSelected(isSelected);
                this.tagItems.add(tag);
                index++;
            }
        } catch(Exception e) {

        }
        OnItemClickListener listener = new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TaggedEntry tag = tagItems.get(position);
                // Position indexes tagData too, since loadTags added one entry per JSON element in
                // order.
                JsonObject base = tagData.get(position).getAsJsonObject();
                String code = base.get("code").getAsString();

                if(!tag.isSelected())
                {
                    tag.setSelected(true);
                    // Appends with a comma unless the string is empty, e.g. "a" plus b gives
                    // "a,b".
                    if(selectedTags.length() > 0)
                        selectedTags += "," + code;
                    else
                        selectedTags = code;
                }
                else {
                    tag.setSelected(false);
                    // With several codes, both ",code" and "code," are removed: "a,b,c" minus b
                    // gives "a,c". A lone code has no comma, so the string is simply emptied.
                    if (selectedTags.contains(","))
                    {
                        selectedTags = selectedTags.replace("," + code, "");
                        selectedTags = selectedTags.replace(code + ",", "");
                    }
                    else
                    {
                        selectedTags = "";
                    }
                }
                adapter.notifyDataSetChanged();
            }
        };
        taglist.setOnItemClickListener(listener);
        this.adapter = new TagListAdapter(this, this.tagItems);
        taglist.setAdapter(this.adapter);
    }

    private void bindSaveButton() {
        // Returns the current string even if no tag was toggled.
        findViewById(R.id.save).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("tags", selectedTags);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

}
