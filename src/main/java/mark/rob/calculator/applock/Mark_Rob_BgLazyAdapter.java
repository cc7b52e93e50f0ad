/*
 * Feeds a grid with one tile per background model and loads each picture with Glide. The list
 * passed in is kept by reference, so items the owning activity adds show up after
 * notifyDataSetChanged. Tiles are recycled through a ViewHolder stored as the view tag.
 */
package mark.rob.calculator.applock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import mark.rob.customAdapters.Mark_Rob_BgImageModel;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

public class Mark_Rob_BgLazyAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Mark_Rob_BgImageModel> data;
    /**
     * Static, and replaced by each new adapter with the latest activity's inflater.
     */
    private static LayoutInflater inflater = null;

    public Mark_Rob_BgLazyAdapter(Activity a, ArrayList<Mark_Rob_BgImageModel> d, String folder) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.mark_rob_raw_item_bg, null);
            holder = new ViewHolder();
            holder.image = (ImageView) vi.findViewById(R.id.iv1);
            holder.flDownload = (FrameLayout) vi.findViewById(R.id.flDownload);
            // Tile height is half the screen: screenHeight 1920 gives 1920*400/800 = 960. It is
            // set only when the view is first inflated.
            holder.image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Mark_Rob_Utils.screenHeight * 400 / 800));
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        Mark_Rob_BgImageModel model = (Mark_Rob_BgImageModel) getItem(position);
        // Available items load their full image; the others load thumbUrl and show the download
        // overlay.
        Glide
            .with(activity)
            .load(model.isAvailable ? model.imageUrl : model.thumbUrl)
            .into(holder.image);
        holder.flDownload.setVisibility(model.isAvailable ? View.GONE : View.VISIBLE);
        return vi;
    }

    class ViewHolder {
        ImageView image;
        FrameLayout flDownload;
    }
}
