/*
 * Binds video-file items to square grid thumbnails with a selection toggle, reusing each cell
 * through a ViewHolder. A running selectedCount, changed by toggle clicks, clearSelection and
 * setAllSelected, is reported to the listener after each change. getCount stores the list size in
 * totalItemsCount, which setAllSelected and the click handler compare against, so both depend on
 * getCount having run since the list last changed.
 */
package mark.rob.test.multiVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import mark.rob.albumwisegallary.Mark_Rob_Utils;
import mark.rob.interfaces.Mark_Rob_GalleryItemSelectListener;
import mark.rob.test.multiImage.Mark_Rob_ImagesImageModel;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

@SuppressLint("NewApi")
public class Mark_Rob_MyGridVideoAdapter extends BaseAdapter
{
	List<Mark_Rob_ImagesImageModel> items;
	LayoutInflater inflater;
	Context context;
	int width;
	int height;
	LinearLayout.LayoutParams params;
	int visibility = View.GONE;
	boolean isAllSelected;
	int selectedCount;
	int totalItemsCount;
	Mark_Rob_GalleryItemSelectListener mListener;

	public Mark_Rob_MyGridVideoAdapter(Context context, List<Mark_Rob_ImagesImageModel> items, Mark_Rob_GalleryItemSelectListener mListener)
	{
		this.items = items;
		this.mListener = mListener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.width = Mark_Rob_Utils.screenWidth;
		this.height = Mark_Rob_Utils.screenHeight;

		// Cells scale from a 480-pixel reference; the first two branches give the same size, so
		// width 480 gives 140 by 140 and width 720 gives 720*150/480 = 225 by 225.
		if (width < 330)
		{
			params = new LinearLayout.LayoutParams(width * 140 / 480, width * 140 / 480);
		} else if (width < 490)
		{
			params = new LinearLayout.LayoutParams(width * 140 / 480, width * 140 / 480);
		} else
		{
			params = new LinearLayout.LayoutParams(width * 150 / 480, width * 150 / 480);
		}
		params.setMargins(2, 2, 2, 2);
	}

	public int getCount()
	{
		totalItemsCount = items.size();
		return totalItemsCount;
	}

	public Object getItem(int position)
	{
		return items.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The click listener, layout params and scale type are set once per inflated view and
		// reused through the holder stored as the view's tag.
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.mark_rob_raw_item_image, null);
			holder = new ViewHolder();
			holder.tb = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
			holder.tb.setOnClickListener(new ItemClickListener());

			holder.imageView = (ImageView) convertView.findViewById(R.id.imageButton1);

			holder.imageView.setLayoutParams(params);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tb.setVisibility(visibility);

		// Only file items load a thumbnail from their path.
		if ((items.get(position).isFile))
			Glide.with(context).load(items.get(position).path).placeholder(R.drawable.error_video).error(R.drawable.error_video).into(holder.imageView);

		// Updated on every bind so the shared click listener resolves the row currently shown;
		// setChecked does not trigger that listener because it handles clicks only.
		holder.tb.setTag(position);
		holder.tb.setChecked(items.get(position).isChecked);
		return convertView;
	}

	public void setVisible(int vis)
	{
		visibility = vis;
	}

	public void clearSelection()
	{
		for (Mark_Rob_ImagesImageModel im : items)
		{
			im.isChecked = false;
		}
		isAllSelected = false;
		selectedCount = 0;
		mListener.onItemSelected(selectedCount);
		notifyDataSetChanged();
	}

	/**
	 * Each call flips between all checked and none checked; with 12 items and isAllSelected false,
	 * every item is checked and the listener receives 12, and the next call unchecks all and
	 * reports 0.
	 */
	public void setAllSelected()
	{
		isAllSelected = !isAllSelected;

		for (Mark_Rob_ImagesImageModel model : items)
		{
			model.isChecked = isAllSelected;
		}

		selectedCount = isAllSelected ? totalItemsCount : 0;
		mListener.onItemSelected(selectedCount);
		notifyDataSetChanged();
	}

	public ArrayList<String> getSelectedModel()
	{
		ArrayList<String> model = new ArrayList<String>();
		for (Mark_Rob_ImagesImageModel im : items)
		{
			if (im.getchecked())
			{
				model.add(im.path);
			}
		}
		return model;
	}

	class ItemClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View buttonView)
		{
			int pos = (Integer) buttonView.getTag();
			// The new state is the model's flag inverted rather than read from the button, and
			// selectedCount moves by one to match.
			boolean isChecked = !items.get(pos).isChecked;

			items.get(pos).setChecked(isChecked);

			if (isChecked)
			{
				selectedCount++;
			} else
			{
				selectedCount--;
			}

			mListener.onItemSelected(selectedCount);

			// Recomputed so that when every item has been checked by hand, for example all 3 of 3,
			// the next setAllSelected call clears them instead of selecting again.
			isAllSelected = selectedCount == totalItemsCount;

		}

	}

	private class ViewHolder
	{
		ToggleButton tb;
		ImageView imageView;
	}

}
