/*
 * Binds intruder photos into a RecyclerView, with an optional header at position 0 that shifts
 * every photo down by one. getItemViewType, getItemCount, onBindViewHolder and the click handler
 * all read the same header flag, so they offset alike. Pictures load through Glide. A tap opens
 * Mark_Rob_ExpandIntruderActivity with the photo's time, app name, path and index.
 */
package mark.rob.customAdapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ExpandIntruderActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * The intruder list: one row per photo (picture, time, app name), below an optional header that
 * tells of new intruders. With the header, row n of the adapter is item n - 1 of the list.
 */
public class Mark_Rob_SelfieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context context;
    private ArrayList<Mark_Rob_SelfieModel> data;
    /**
     * Changes only from true to false, and only through removeHeader.
     */
    private boolean addHeader;

    public Mark_Rob_SelfieAdapter(Context context, ArrayList<Mark_Rob_SelfieModel> data, boolean addHeader) {
        this.context = context;
        this.data = data;
        this.addHeader = addHeader;
    }

    public void removeHeader() {
        if (addHeader) {
            addHeader = false;
            // Position 0 was the header. Reporting its removal lets the rows slide up without
            // rebinding the whole list. Because the flag is already false, later positions map to
            // data with no offset.
            notifyItemRemoved(0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return addHeader && position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return data.size() + (addHeader ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.mark_rob_intruder_header, parent, false));
        }
        return new SelfieHolder(inflater.inflate(R.layout.mark_rob_intruder_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SelfieHolder) {
            SelfieHolder h = (SelfieHolder) holder;
            // Header holders are skipped. With the header, adapter position 3 binds data.get(2).
            Mark_Rob_SelfieModel model = data.get(position - (addHeader ? 1 : 0));
            h.tvTime.setText(showTime(model));
            h.tvAppName.setText(model.appName);
            Glide.with(context).load(model.path).into(h.ivSelfie);
        }
    }

    // the stored time is also the file name, so it has '_' where the clock has ':'
    private static String showTime(Mark_Rob_SelfieModel model) {
        // A null time shows as an empty string. For example, 13_05_09 becomes 13:05:09.
        return model.dateTime == null ? "" : model.dateTime.replace('_', ':');
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View v) {
            super(v);
        }
    }

    class SelfieHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivSelfie;
        TextView tvTime;
        TextView tvAppName;

        SelfieHolder(View v) {
            super(v);
            ivSelfie = (ImageView) v.findViewById(R.id.ivSelfie);
            tvTime = (TextView) v.findViewById(R.id.tvTime);
            tvAppName = (TextView) v.findViewById(R.id.tvAppName);
            // The whole row is clickable.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns -1 while a row is being removed. That gives -1 or -2
            // here, and the range check drops it along with any stale position.
            int pos = getAdapterPosition() - (addHeader ? 1 : 0);
            if (pos < 0 || pos >= data.size()) {
                return;
            }
            Mark_Rob_SelfieModel model = data.get(pos);
            Intent intent = new Intent(context, Mark_Rob_ExpandIntruderActivity.class);
            // NEW_TASK lets the activity start from a context that is not itself an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("time", showTime(model));
            intent.putExtra("appName", model.appName);
            intent.putExtra("path", model.path);
            // pos is the index into data, with the header offset already taken off.
            intent.putExtra("pos", pos);
            context.startActivity(intent);
        }
    }
}
