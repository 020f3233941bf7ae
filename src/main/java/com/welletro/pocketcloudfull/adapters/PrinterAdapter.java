/*
 * List adapter that shows each JsonPrinter by its printer name, using ArrayAdapter's row inflation
 * and reuse.
 */
package com.welletro.pocketcloudfull.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welletro.pocketcloudfull.json.JsonPrinter;

import java.util.List;

/**
 * Shows the remote printers by name; the row layout is a single TextView.
 */
public class PrinterAdapter extends ArrayAdapter<JsonPrinter> {

    public PrinterAdapter(Context context, int textViewResourceId, List<JsonPrinter> printers) {
        super(context, textViewResourceId, printers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and fills it with toString. The cast needs
        // the row layout to be a bare TextView, and the text is then replaced with the printer
        // name.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getPrinterName());
        return row;
    }
}
