/*
 * Grid adapter for image thumbnails with a selection mode that keeps a running count and reports
 * it to a listener. Each inflated row gets a ViewHolder and one click listener, and a bind only
 * updates the image, toggle visibility, tag and checked state. Clicking a toggle flips that
 * model's flag and adjusts selectedCount; setAllSelected switches between all and none, and
 * clearSelection clears everything. These counts compare against totalItemsCount, which is
 * refreshed only in getCount, so they rely on the grid having called getCount first.
 */
package mark.rob.test.multiImage;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import mark.rob.interfaces.Mark_Rob_GalleryItemSelectListener;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

@SuppressLint("NewApi")
public class Mark_Rob_MyGridImageAdapter extends BaseAdapter
{
	int screenHeight = mark.rob.albumwisegallary.Mark_Rob_Utils.screenHeight;
	LinearLayout.LayoutParams params;
	int screenWidth = mark.rob.albumwisegallary.Mark_Rob_Utils.screenWidth;
	List<Mark_Rob_ImagesImageModel> items;
	LayoutInflater inflater;
	Context context;
	boolean isAlbumView;
	int visibility = View.GONE;
	boolean isAllSelected;
	int selectedCount;
	int totalItemsCount;
	Mark_Rob_GalleryItemSelectListener mListener;

	public Mark_Rob_MyGridImageAdapter(Context context,
			List<Mark_Rob_ImagesImageModel> items, boolean isAlbumView, Mark_Rob_GalleryItemSelectListener mListener)
	{
		this.items = items;
		this.mListener=mListener;
		this.isAlbumView = isAlbumView;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// Portrait phones size tiles by width, so 480 px gives 150*480/480 = 150 px and 720 px
		// gives 160*720/480 = 240 px. Landscape or tablet uses 180/480 of the height, so 800 px
		// gives 300 px.
		if (!Mark_Rob_NewImageAlbumActivity.isLandscape && !Mark_Rob_NewImageAlbumActivity.isTab)	// Mobile Portrait View
		{
			if (screenWidth < 330)
			{
				params = new LinearLayout.LayoutParams(160*screenWidth/480, 160*screenWidth/480);
			}
			else if (screenWidth < 490)
			{
				params = new LinearLayout.LayoutParams(150*screenWidth/480, 150*screenWidth/480);
			}
			else
			{
				params = new LinearLayout.LayoutParams(160*screenWidth/480, 160*screenWidth/480);
			}
		}
		else
		{
			params = new LinearLayout.LayoutParams((180*screenHeight)/480, (180*screenHeight)/480);
		}
	}

	@Override
	public int getCount()
	{
		// The cached size is what setAllSelected and the click handler treat as "all".
		totalItemsCount=items.size();
		return totalItemsCount;
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mark_rob_raw_item_image, null);
			holder = new ViewHolder();
			holder.tb=(ToggleButton) convertView.findViewById(R.id.toggleButton1);
			// Attached once per inflated view; it finds its row through the tag, which is
			// refreshed on every bind.
			holder.tb.setOnClickListener(new ItemClickListener());
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageButton1);
			holder.iv_mask=(ImageView) convertView.findViewById(R.id.iv_mask);
			// The mask is hidden only when the row is first inflated and is not touched on later
			// binds.
			holder.iv_mask.setVisibility(View.GONE);
			holder.imageView.setLayoutParams(params);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tb.setVisibility(visibility);
		Glide.with(context)
				.load(items.get(position).path) 
				.centerCrop()
				.placeholder(R.drawable.ic_launcher)
				.error(R.drawable.ic_launcher)
				.diskCacheStrategy(DiskCacheStrategy.NONE) 
				.into(holder.imageView);
		
		// The tag must be reset on each bind, or a recycled toggle would flip the model of the row
		// it showed before.
		holder.tb.setTag(position);
		holder.tb.setChecked(items.get(position).isChecked);
		return convertView;
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder
	{
		ImageView imageView;
		ToggleButton tb;
		ImageView iv_mask;
	}
	
	public void setVisible(int visibility)
	{
		this.visibility=visibility;
	}
	
	public void clearSelection()
	{
		for(Mark_Rob_ImagesImageModel model:items)
		{
			model.isChecked=false;
		}
		isAllSelected=false;
		selectedCount=0;
		// The listener is told the count is 0, and the grid redraws so the toggles show unchecked.
		mListener.onItemSelected(selectedCount);
		notifyDataSetChanged();
	}
	/**
	 * Acts as a switch: when all are selected it clears everything, otherwise it selects every
	 * item and sets the count to totalItemsCount, so 30 items give 30.
	 */
	public void setAllSelected() {
		boolean set=true;
		if(isAllSelected)
			set=false;
		
		isAllSelected=set?true:false;
		for(Mark_Rob_ImagesImageModel model:items)
		{ 
			model.isChecked=set;
		} 
		selectedCount=set?totalItemsCount:0;
		mListener.onItemSelected(selectedCount);
		notifyDataSetChanged();
	}
	
	public ArrayList<String> getSelectedModel()  // returns paths of the selected images
	{
		ArrayList<String> model=new ArrayList<String>();
		
		for(Mark_Rob_ImagesImageModel im:items)
		{
			if(im.getchecked())
			{ 
				model.add(im.path);
			}
		}
		return model;
	}
	class ItemClickListener implements View.OnClickListener{

		@Override
		public void onClick(View buttonView) {
			// The new state comes from the model flag, not from the button's own checked state;
			// the count moves by one and isAllSelected turns true when it reaches the total, so 29
			// of 30 plus one click gives 30.
			int pos = (Integer) buttonView.getTag();
			boolean isChecked=items.get(pos).isChecked?false:true;
			items.get(pos).setChecked(isChecked);
			if(isChecked)selectedCount++;
			else selectedCount--;
			mListener.onItemSelected(selectedCount);
			isAllSelected=selectedCount==totalItemsCount?true:false;
		}
	}
}
