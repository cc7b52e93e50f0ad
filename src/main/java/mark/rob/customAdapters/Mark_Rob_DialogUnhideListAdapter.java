/*
 * Shows each restore destination as a label over its folder path. getItem returns the path, so a
 * click handler gets the folder straight from the adapter.
 */
package mark.rob.customAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * Rows of the unhide (restore) destination chooser: each row shows a label and the folder it
 * stands for. Row i stands for paths.get(i).
 */
public class Mark_Rob_DialogUnhideListAdapter extends BaseAdapter {
    ArrayList<String> labels;
    ArrayList<String> paths;
    LayoutInflater inflater;

    public Mark_Rob_DialogUnhideListAdapter(ArrayList<String> labels, ArrayList<String> paths, Context context) {
        this.labels = labels;
        this.paths = paths;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The count comes from labels alone. paths must have at least as many entries, or getItem
        // and getView go out of range.
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused as they are, so the typeface and both texts are set again on every call.
        View v = convertView;
        if (v == null)
            v = inflater.inflate(R.layout.vault_unhide_item, parent, false);
        TextView label = (TextView) v.findViewById(R.id.vault_label);
        TextView path = (TextView) v.findViewById(R.id.vault_path);
        label.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
        label.setText(labels.get(position));
        path.setText(paths.get(position));
        return v;
    }
}
