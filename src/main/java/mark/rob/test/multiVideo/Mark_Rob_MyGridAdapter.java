/*
 * Binds a list of image-model items to grid cells that are either single files, loaded by their
 * path, or album folders, whose names are looked up in the device's video store to show a count
 * and the newest video as thumbnail. Each cell has a toggle whose state is copied into the item's
 * isChecked; clearSelection resets those flags and getSelectedModel turns them into a list of
 * paths. setVisible sets the toggle visibility that getView applies on each bind.
 */
package mark.rob.test.multiVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mark.rob.albumwisegallary.Mark_Rob_Utils;
import mark.rob.test.multiImage.Mark_Rob_ImagesImageModel;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

@SuppressLint("NewApi")
public class Mark_Rob_MyGridAdapter extends BaseAdapter
{
	List<Mark_Rob_ImagesImageModel> items;
	LayoutInflater inflater;
	Context context;
	int width;
	int height;
	RelativeLayout.LayoutParams params;
	/**
	 * Applied to every toggle in getView, so a change made through setVisible shows only once rows
	 * are bound again.
	 */
	int visibility = View.GONE;
	/**
	 * These view fields are overwritten on every getView call and so refer to the most recently
	 * bound row.
	 */
	ToggleButton tb;
	ImageView imageView;
	ImageView iv_mask;
	/**
	 * Written by videoCountByAlbum and read straight after it by the folder branch of getView.
	 */
	String firstVideoPath;

	public Mark_Rob_MyGridAdapter(Context context, List<Mark_Rob_ImagesImageModel> items)
	{
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.width = Mark_Rob_Utils.screenWidth;
		this.height = Mark_Rob_Utils.screenHeight;

		// Cell size scales from a 720-pixel reference with integer division; for example width 320
		// gives 320*120/720 = 53 by 320*125/720 = 55, and width 720 gives 150 by 150.
		if (width < 330)
		{

			params = new RelativeLayout.LayoutParams(width * 120 / 720, width * 125 / 720);
		} else if (width < 490)
		{

			params = new RelativeLayout.LayoutParams(width * 130 / 720, width * 130 / 720);
		} else
		{

			params = new RelativeLayout.LayoutParams(width * 150 / 720, width * 150 / 720);
		}

		params.setMargins(2, 2, 2, 2);
	}

	public int getCount()
	{
		return items.size();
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
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.mark_rob_raw_item_album, null);
		}

		TextView text = (TextView) convertView.findViewById(R.id.textView1);
		TextView count = (TextView) convertView.findViewById(R.id.textView2);

		tb = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
		tb.setVisibility(visibility);
		// A fresh listener is attached on every bind; it finds its item through the toggle's tag
		// rather than capturing position.
		tb.setOnCheckedChangeListener(new ItemCheckListener());

		String name = items.get(position).fileName;

		// Long names are cut to nine characters plus "..", so "HolidayTrips" becomes
		// "HolidayTr..".
		if (name.length() > 9)
		{
			name = name.substring(0, 9) + "..";
		}

		text.setText(name);

		imageView = (ImageView) convertView.findViewById(R.id.imageButton1);
		iv_mask = (ImageView) convertView.findViewById(R.id.iv_mask);
		iv_mask.setVisibility(View.GONE);

		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// File items show their own path; other items are treated as folders whose fileName is
		// matched against the bucket display name.
		if ((items.get(position).isFile))
		{
			if (items.get(position).NeedBorder)
			{
				iv_mask.setVisibility(View.VISIBLE);
			}

			Glide.with(context).load(items.get(position).path).placeholder(R.drawable.error_video).error(R.drawable.error_video).into(imageView);
		} else
		{
			text.setVisibility(View.VISIBLE);
			// videoCountByAlbum sets firstVideoPath as a side effect, so it must run before the
			// Glide load on the next line.
			count.setText(videoCountByAlbum(items.get(position).fileName) + " Video(s)");
			Glide.with(context).load(firstVideoPath).placeholder(R.drawable.error_video).error(R.drawable.error_video).into(imageView);
		}

		// The tag must be set before setChecked, because setChecked fires the listener, which
		// writes into the item at the tag's position; a stale tag from a recycled view would
		// update the wrong item.
		tb.setTag(position);
		tb.setChecked(items.get(position).isChecked);
		return convertView;
	}

	public void setVisible(int vis)
	{
		visibility = vis;
	}

	public void clearSelection()
	{
		// Only the models change here; toggles already on screen keep their state until the rows
		// are bound again.
		Iterator<Mark_Rob_ImagesImageModel> iterator = items.iterator();
		while (iterator.hasNext())
		{
			iterator.next().isChecked = false;
		}
	}

	/**
	 * Returns the paths of checked items in list order, or an empty list when none are checked.
	 */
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

	/**
	 * Counts videos whose bucket display name equals the given name, newest first, and stores
	 * the file path of the first row in firstVideoPath. An empty result or any exception returns 0
	 * and leaves firstVideoPath null.
	 */
	private int videoCountByAlbum(String bucketName)
	{
		firstVideoPath = null;
		try
		{
			// A null projection returns every column; the bucket name is bound through the ?
			// placeholder, and the descending DATE_TAKEN order makes the first row the newest
			// video.
			Cursor mVideoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { bucketName }, MediaStore.Video.Media.DATE_TAKEN + " DESC");

			if (mVideoCursor.getCount() > 0)
			{
				mVideoCursor.moveToFirst();

				firstVideoPath = mVideoCursor.getString(mVideoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
				int videoCount = mVideoCursor.getCount();
				mVideoCursor.close();
				return videoCount;
			} else
			{
				mVideoCursor.close();
				return 0;
			}
		} catch (Exception e)
		{
			// A null cursor makes getCount throw here, which lands in this handler and yields 0.
			e.printStackTrace();
		}

		return 0;
	}

	class ItemCheckListener implements CompoundButton.OnCheckedChangeListener
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{

			// The tag is the Integer position stored by getView for this toggle.
			items.get((Integer) buttonView.getTag()).setChecked(isChecked);
		}

	}

}
