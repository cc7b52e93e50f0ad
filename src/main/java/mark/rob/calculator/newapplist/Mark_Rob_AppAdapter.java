/*
 * Builds the app-lock rows in a background task that the constructor starts, then swaps them in on
 * the UI thread. Until then getCount is 0 and the list shows nothing. Rows are either titles or
 * lockable entries, told apart by Mark_Rob_AppListElement.isApp. getView and getItemViewType both
 * use that test, so each type gets its own layout and a recycled row is only reused for its own
 * type.
 */
package mark.rob.calculator.newapplist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mark.rob.calculator.applock.Mark_Rob_DBHelper;
import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * The app-lock list: a title, the Wi-Fi and Bluetooth rows (positions 1 and 2, packages
 * "com.wifi" and "com.bt"), a second title, then every launchable app but this one, by name. The
 * lock states come from Mark_Rob_DBHelper. The list is built off the UI thread and
 * OnEventListener.onLoadComplete tells when it is shown.
 */
public class Mark_Rob_AppAdapter extends BaseAdapter {

    /**
     * Made-up package names for the Wi-Fi and Bluetooth rows. Their lock state is looked up in the
     * same locked list as real packages.
     */
    public static final String PACKAGE_WIFI = "com.wifi";
    public static final String PACKAGE_BT = "com.bt";

    /**
     * View-type ids returned by getItemViewType. They must stay within 0 to getViewTypeCount() -
     * 1, here 0 and 1.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_APP = 1;

    public interface OnEventListener {
        void onLoadComplete();

        void onDirtyStateChanged(boolean isDirty);
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Starts empty and is replaced whole by onPostExecute, never changed in place.
     */
    private ArrayList<Mark_Rob_AppListElement> list = new ArrayList<Mark_Rob_AppListElement>();
    /**
     * Read in onPostExecute, which runs on the UI thread after the constructor returns. Setting it
     * right after construction on that thread is therefore in time.
     */
    private OnEventListener mListener;

    public Mark_Rob_AppAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Loading starts here, so each adapter instance queries the package manager and the
        // database once.
        new LoadAppsTask().execute();
    }

    public void setOnEventListener(OnEventListener listener) {
        mListener = listener;
    }

    class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<Mark_Rob_AppListElement>> {

        @Override
        protected ArrayList<Mark_Rob_AppListElement> doInBackground(Void... voids) {
            final PackageManager pm = context.getPackageManager();
            // Package names whose lock state is true. Each row's locked flag is whether its
            // package appears here.
            ArrayList<String> lockedList = new Mark_Rob_DBHelper(context).getApsHasStateTrue();

            ArrayList<Mark_Rob_AppListElement> items = new ArrayList<Mark_Rob_AppListElement>();
            items.add(new Mark_Rob_AppListElement("Wi-Fi and Bluetooth"));
            items.add(new Mark_Rob_AppListElement("Wi-Fi", PACKAGE_WIFI,
                    context.getResources().getDrawable(R.drawable.wifi), lockedList.contains(PACKAGE_WIFI)));
            items.add(new Mark_Rob_AppListElement("Bluetooth", PACKAGE_BT,
                    context.getResources().getDrawable(R.drawable.bluetooth), lockedList.contains(PACKAGE_BT)));
            items.add(new Mark_Rob_AppListElement("Applications"));

            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Every launcher activity is returned. An app with several launcher activities shows
            // up several times, which is why the added list exists.
            List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
            ArrayList<Mark_Rob_AppListElement> apps = new ArrayList<Mark_Rob_AppListElement>();
            ArrayList<String> added = new ArrayList<String>();
            for (ResolveInfo info : infos) {
                String packageName = info.activityInfo.packageName;
                // Skips this app itself and any package already added. If one package has three
                // launcher entries, only the first gives a row, with that activity's label and
                // icon.
                if (packageName.equals(context.getPackageName()) || added.contains(packageName))
                    continue;
                added.add(packageName);
                apps.add(new Mark_Rob_AppListElement(String.valueOf(info.loadLabel(pm)), packageName,
                        info.loadIcon(pm), lockedList.contains(packageName)));
            }
            // Only the apps are sorted, by label and ignoring case, so the titles and the
            // Wi-Fi/Bluetooth rows keep positions 0 to 3. For example, "camera" sorts before
            // "Chrome".
            Collections.sort(apps, new Comparator<Mark_Rob_AppListElement>() {
                @Override
                public int compare(Mark_Rob_AppListElement a, Mark_Rob_AppListElement b) {
                    return a.title.compareToIgnoreCase(b.title);
                }
            });
            items.addAll(apps);
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<Mark_Rob_AppListElement> items) {
            // Runs on the UI thread, so the list is replaced and the ListView notified before it
            // next reads the adapter.
            list = items;
            notifyDataSetChanged();
            if (mListener != null)
                mListener.onLoadComplete();
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids only mean positions in the current list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).isApp() ? TYPE_APP : TYPE_TITLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Mark_Rob_AppListElement elem = list.get(position);
        // Title rows. A recycled convertView here is always a title view, because getItemViewType
        // keeps the two types apart.
        if (!elem.isApp()) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.applock_app_title_item, parent, false);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.applock_title_text);
            tvTitle.setText(elem.title);
            tvTitle.setTypeface(Mark_Rob_Utils.tf);
            return convertView;
        }
        // Icon, name and lock badge are all set on every call, since a recycled row still shows
        // the previous app's values.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.applock_app_item, parent, false);
        ((ImageView) convertView.findViewById(R.id.applock_app_icon)).setImageDrawable(elem.icon);
        TextView tvName = (TextView) convertView.findViewById(R.id.applock_app_name);
        tvName.setText(elem.title);
        tvName.setTypeface(Mark_Rob_Utils.tf);
        ((ImageView) convertView.findViewById(R.id.applist_item_image))
                .setImageResource(elem.locked ? R.drawable.locked : R.drawable.unlock);
        return convertView;
    }
}
