/*
 * Shows a list of downloads, one row per ActiveFile, each with a file name, a status text and two
 * buttons. getView inflates or reuses a row and fills it from the file at that position. It stores
 * the row position in both buttons' tags so that the two shared click listeners can tell which row
 * was pressed. The right button removes that entry from the ActiveFileQueue singleton and then
 * asks the list to redraw.
 */
package com.welletro.pocketcloudfull.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.fileoperations.ActiveFile;
import com.welletro.pocketcloudfull.fileoperations.ActiveFileQueue;

import java.util.List;

public class DownloadsArrayAdapter extends ArrayAdapter<ActiveFile>
{
	/**
	 * Keeps a row's child views so findViewById runs only when a row is first inflated; a recycled
	 * row gets its holder back from its tag.
	 */
	class ViewHolder
	{
		TextView fileName;
		TextView status;
		Button leftButton;
		Button rightButton;
	}

	/**
	 * The same list handed to the ArrayAdapter constructor; getView and the left listener index
	 * into it by position.
	 */
	private List<ActiveFile>	files	= null;

	private LayoutInflater		li;

	public DownloadsArrayAdapter(Context context, int textViewResourceId, List<ActiveFile> items)
	{
		super(context, textViewResourceId, items);
		this.files = items;
		li = LayoutInflater.from(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

		ActiveFile file = files.get(position);
		if (file != null)
		{
			ViewHolder holder;
			if (v == null)
			{
				// Inflated without a parent, so the row is built only from the download_row
				// layout, and the holder is attached with setTag below.
				v = li.inflate(R.layout.download_row, null);

				holder = new ViewHolder();

				holder.fileName = (TextView) v.findViewById(R.id.file_name);
				holder.status = (TextView) v.findViewById(R.id.file_status);
				holder.rightButton = (Button) v.findViewById(R.id.right_button);
				holder.leftButton = (Button) v.findViewById(R.id.left_button);

				// The listeners are attached once per inflated row and shared by all rows; only
				// the tags set below change when a row is reused.
				holder.leftButton.setOnClickListener(leftButtonListener);
				holder.rightButton.setOnClickListener(rightButtonListener);

				v.setTag(holder);

			}
			else
				holder = (ViewHolder) v.getTag();

			// Both buttons read the row position from their tag
			holder.leftButton.setTag(new Integer(position));
			holder.rightButton.setTag(new Integer(position));

			holder.rightButton.setText(R.string.delete);

			// Picks the left label from the status: READY gives cancel, DOWNLOADING and
			// REQUESTING_INFO give pause, PAUSED gives continue, CANCELED and FAILED give restart,
			// and COMPLETED gives open; a status matching none of these keeps whatever label the
			// recycled row had.
			if (file.getStatus() == ActiveFile.Status.READY)
				holder.leftButton.setText(R.string.cancel);
			else
				if (file.getStatus() == ActiveFile.Status.CANCELED)
					holder.leftButton.setText(R.string.restart);
				else
					if (file.getStatus() == ActiveFile.Status.COMPLETED)
						holder.leftButton.setText(R.string.open);
					else
						if (file.getStatus() == ActiveFile.Status.DOWNLOADING)
							holder.leftButton.setText(R.string.pause);
						else
							if (file.getStatus() == ActiveFile.Status.FAILED)
								holder.leftButton.setText(R.string.restart);
							else
								if (file.getStatus() == ActiveFile.Status.REQUESTING_INFO)
									holder.leftButton.setText(R.string.pause);
								else
									if (file.getStatus() == ActiveFile.Status.PAUSED)
										holder.leftButton.setText(R.string.continuedownload);

			holder.fileName.setText(files.get(position).getFileName());
			holder.status.setText(files.get(position).stateToResource());
		}
		// When the item at this position is null, convertView is returned without being rebound
		// and may itself be null.
		return v;
	}

	View.OnClickListener	rightButtonListener	= new View.OnClickListener()
												{

													public void onClick(View v)
													{
														// The tag is set in getView, so pressing delete on
														// row 3 removes queue index 3; the redraw that
														// follows refreshes the position tags of the
														// remaining rows.
														Integer position = (Integer) v.getTag();
														ActiveFileQueue.getInstance().removeFileAt(position);
														DownloadsArrayAdapter.this.notifyDataSetChanged();
													}
												};

	View.OnClickListener	leftButtonListener	= new View.OnClickListener()
												{

													public void onClick(View v)
													{

														Integer position = (Integer) v.getTag();
														ActiveFile file = files.get(position);

													}
												};

}
