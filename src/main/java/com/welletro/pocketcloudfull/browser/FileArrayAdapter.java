/*
 * Binds a list of file entries to row views, showing each entry's name, size, date and an icon
 * looked up by icon id. Rows are recycled through a view holder kept as the row's tag, so each
 * call must set all four views, or a row reused from an earlier position keeps that entry's text
 * or image. The row layout passed in also sets how many characters of the name are shown.
 */
package com.welletro.pocketcloudfull.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletro.pocketcloudfull.Aux;
import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.json.JSONFile;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<JSONFile> {
	private List<JSONFile> files;

	private LayoutInflater li;

	private int row_resource_id;

	public FileArrayAdapter(Context context, int textViewResourceId, List<JSONFile> items) {
		super(context, textViewResourceId, items);
		this.files = items;
		this.li = LayoutInflater.from(context);
		this.row_resource_id = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONFile f = files.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = li.inflate(row_resource_id, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.text = (TextView) convertView.findViewById(R.id.file_name);
			holder.size = (TextView) convertView.findViewById(R.id.file_size);
			holder.date = (TextView) convertView.findViewById(R.id.file_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// in case of long file names cut them
		int letter_cut_amount = 0;
		// For example, with row_search a 14-character name keeps its first 10 characters followed
		// by "...".
		if (row_resource_id == R.layout.row_search) {
			letter_cut_amount = 10;
		} else if (row_resource_id == R.layout.row_search_horizontal) {
			letter_cut_amount = 20;
		}
		else if (row_resource_id == R.layout.tablet_row_search) {
			letter_cut_amount = 60;
		}

		if (f.getFN().length() > letter_cut_amount)
			holder.text.setText(f.getFN().substring(0, letter_cut_amount) + "...");
		else
			holder.text.setText(f.getFN());

		holder.size.setText("" + f.getFS());
		holder.date.setText(f.getDT());
		// With no matching icon the row shows the layout's plain file icon, not a reused row's image.
		if (Aux.ICON_TABLE.containsKey("" + f.getII())) {
			holder.icon.setImageBitmap(Aux.ICON_TABLE.get("" + f.getII()));
		} else {
			holder.icon.setImageResource(R.drawable.file_icon);
		}

		return convertView;
	}

	/**
	 * Holds the row's child views so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView icon;
		TextView text;
		TextView size;
		TextView date;
	}

}
