/*
 * Lays out tags as square cells, three across the screen, each with an optional image, a name, a
 * tick for selected tags and a vertical divider. The constructor works out the cell size once from
 * the screen width; getView uses it to size each new row's background, image and tick. Existing
 * rows are rebound through a holder.
 */
package com.pelvinor.cloud.customview.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.beacon.TaggedEntry;

import java.util.ArrayList;

public class TagListAdapter extends ArrayAdapter<TaggedEntry> {

    private final ArrayList<TaggedEntry> tags;
    private final LayoutInflater inflater;
    private final int tagSize;
    private final RelativeLayout.LayoutParams itemParams;
    private final Context context;

    public TagListAdapter(Activity context, ArrayList<TaggedEntry> tags) {
        super(context, R.layout.select_tags_listitem, tags);
        this.tags = tags;
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Three square tags per row
        tagSize = ((DialogHelper.screenWidth - DialogHelper.dpToPx(8)) / 3) - DialogHelper.dpToPx(8);
        // This one LayoutParams object is handed to every row's background view.
        itemParams = new RelativeLayout.LayoutParams(tagSize, tagSize);
        itemParams.topMargin = DialogHelper.dpToPx(4);
        itemParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        TagViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.select_tags_listitem, parent, false);
            holder = new TagViewHolder();
            holder.textView = view.findViewById(R.id.text);
            holder.bgView = view.findViewById(R.id.bg);
            holder.bgView.setLayoutParams(itemParams);
            holder.imageView = view.findViewById(R.id.image);
            holder.verticalLineView = view.findViewById(R.id.vertical_line);
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
            // The image takes two fifths of the cell; for a 328 cell, 328 * 2 / 5 = 131.
            imageParams.height = tagSize * 2 / 5;
            imageParams.width = tagSize * 2 / 5;

            holder.tickView = view.findViewById(R.id.tick);
            RelativeLayout.LayoutParams tickParams = (RelativeLayout.LayoutParams) holder.tickView.getLayoutParams();
            // The tick is a third of the cell minus 10; for a 328 cell, 328 / 3 - 10 = 99.
            tickParams.height = tagSize / 3 - 10;
            tickParams.width = tagSize / 3 - 10;

            view.setTag(holder);
        } else {
            holder = (TagViewHolder) view.getTag();
        }

        // An empty extra string hides the image; otherwise the extra is loaded through Glide.
        if (tags.get(position).getExtra().length() > 0) {
            Glide.with(context).load(tags.get(position).getExtra()).into(holder.imageView);
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        holder.textView.setText(tags.get(position).getName());
        holder.tickView.setVisibility(tags.get(position).isSelected() ? View.VISIBLE : View.GONE);
        // The third cell in each row of three (position % 3 == 2) has no divider after it.
        holder.verticalLineView.setVisibility(((position % 3) == 2) ? View.GONE : View.VISIBLE);
        return view;
    }

    private class TagViewHolder {
        ImageView tickView;
        RelativeLayout bgView;
        ImageView imageView;
        TextView textView;
        LinearLayout verticalLineView;
    }
}
