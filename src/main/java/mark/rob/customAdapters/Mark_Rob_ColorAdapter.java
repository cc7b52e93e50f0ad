package mark.rob.customAdapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * Fills the calculator theme grid: one swatch per colour, in the order of the array, so a
 * position maps straight to colors[position].
 */
public class Mark_Rob_ColorAdapter extends BaseAdapter {

    private Activity activity;
    private int[] colors;

    public Mark_Rob_ColorAdapter(Activity a, int[] colors) {
        activity = a;
        this.colors = colors;
    }

    public int getCount() {
        return colors.length;
    }

    public Object getItem(int position) {
        return colors[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = LayoutInflater.from(activity).inflate(R.layout.calc_color_item, parent, false);
        }
        vi.setBackgroundColor(colors[position]);
        return vi;
    }
}
