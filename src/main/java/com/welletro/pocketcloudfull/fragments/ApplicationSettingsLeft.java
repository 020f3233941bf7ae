/*
 * Left pane of the tablet settings screen: a single-choice list of three entries (auto discovery
 * setup, settings, help) whose selected position is passed to the right pane fragment, which
 * switches its content. The entries come from string resources, and the first one is checked when
 * the activity is created.
 */
package com.welletro.pocketcloudfull.fragments;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welletro.pocketcloudfull.R;

import java.util.Arrays;
import java.util.List;

public class ApplicationSettingsLeft extends ListFragment {
	LayoutInflater applicationSettingsLeftinflater;
	private String[] settings;
	ArrayAdapter<String> adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUpButtons();
		// setUpButtons runs first, so the list already holds its three entries before item 0 is
		// checked.
		ListView lv = getListView();
		lv.setSelector(R.drawable.tablet_list_selector);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setCacheColorHint(Color.WHITE);
		lv.setItemChecked(0, true);
	}

	public void setUpButtons() {

		settings = new String[] { getActivity().getResources().getString(R.string.auto_descovery_setup), getActivity().getResources().getString(R.string.settings), getActivity().getResources().getString(R.string.help) };
		List<String> bottomList = Arrays.asList(settings);
		adapter = new ButtonLooksArrayAdapter(getActivity(), R.layout.tablet_settings_row, bottomList);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		l.setItemChecked(position, true);
		// The clicked index, 0 to 2 in the order of the settings array, is what the right pane
		// receives; if no fragment has that id, findFragmentById returns null and the call below
		// throws a NullPointerException.
		setSelection(position);
		ApplicationSettingsRight right = (ApplicationSettingsRight) getFragmentManager().findFragmentById(R.id.applicationsettingsright);
		right.changeSettingsLook(position);
	}

	private class ButtonLooksArrayAdapter extends ArrayAdapter<String> {

		private List<String> buttons;

		private LayoutInflater li;

		public ButtonLooksArrayAdapter(Context context, int textViewResourceId, List<String> items) {
			super(context, textViewResourceId, items);
			this.buttons = items;
			this.li = LayoutInflater.from(context);
		}

		/**
		 * Inflates the row once and caches its TextView as the tag, so recycled rows only update
		 * the label.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView buttonName;
			if (convertView == null) {
				convertView = li.inflate(R.layout.tablet_settings_row, null);
				buttonName = (TextView) convertView.findViewById(R.id.button_name);
				convertView.setTag(buttonName);
			} else {
				buttonName = (TextView) convertView.getTag();
			}
			buttonName.setText(buttons.get(position));
			return convertView;
		}
	}

}
