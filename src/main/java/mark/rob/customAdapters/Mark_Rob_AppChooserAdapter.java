/*
 * Lists the given ApplicationInfo objects as rows of icon and label. Each row keeps a ViewHolder
 * in its tag, so a recycled row skips the findViewById lookups.
 */
package mark.rob.customAdapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * One row per app, with its icon and label from the PackageManager. getItem returns the
 * ApplicationInfo, so the face-down chooser can read the package name.
 */
public class Mark_Rob_AppChooserAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied. The caller's list is what is shown, and changes to it need
     * notifyDataSetChanged.
     */
    private List<ApplicationInfo> apps;
    private PackageManager pm;
    private LayoutInflater inflater;

    public Mark_Rob_AppChooserAdapter(Context c, List<ApplicationInfo> list, PackageManager packageManager) {
        apps = list;
        pm = packageManager;
        inflater = LayoutInflater.from(c);
    }

    public int getCount() {
        return apps.size();
    }

    public Object getItem(int position) {
        return apps.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // A new row is inflated and given its holder. A recycled row already carries one in its
        // tag.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.mark_rob_app_chooser_row, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) vi.findViewById(R.id.ivAppIcon);
            holder.name = (TextView) vi.findViewById(R.id.tvAppName);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        ApplicationInfo info = apps.get(position);
        // Icon and label are loaded from the PackageManager on every bind, on the UI thread, with
        // no caching.
        holder.icon.setImageDrawable(info.loadIcon(pm));
        holder.name.setText(info.loadLabel(pm));
        return vi;
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
