/*
 * Shows profiles being added to a playlist as numbered thumbnails, each with a button that removes
 * that profile. The same list is passed to ArrayAdapter and kept in items, so removals through
 * items change what the adapter counts.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.beacon.Profile;

import java.util.ArrayList;

public class PlaylistAddAdapter extends ArrayAdapter<Profile> {
	private final Context context;
	private final ArrayList<Profile> items;
	private final LayoutInflater inflater;

	public PlaylistAddAdapter(Context context, ArrayList<Profile> items) {
		super(context, R.layout.playlist_add_listitem, items);
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	/* private view holder class */
	private class ItemViewHolder {
		ImageView image;
		TextView num;
		Button clearBtn;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.playlist_add_listitem, parent, false);
			holder = new ItemViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.num = (TextView) convertView.findViewById(R.id.num);
			holder.clearBtn = (Button) convertView.findViewById(R.id.search_clear_iv);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		
		final Profile data = items.get(position);
		if (data != null) {
			// Numbers are 1-based positions, so rows renumber after a removal, e.g. removing row 2
			// of 3 turns row 3 into row 2.
			holder.num.setText(String.valueOf(position + 1));
			com.bumptech.glide.Glide.with(context).load(data.getThumb()).into(holder.image);
			// The listener is set anew on every bind because a recycled row would otherwise remove
			// the profile it showed before.
			holder.clearBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the first profile equal to this one, then refreshes the list.
					items.remove(data);
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}
}
