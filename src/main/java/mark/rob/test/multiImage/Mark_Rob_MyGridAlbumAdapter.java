/*
 * Grid adapter that shows album entries and image entries with optional selection toggles. For an
 * album entry (isFile false), getView calls photoCountByAlbum, which queries MediaStore for that
 * bucket's image count and stores the newest image path in firstImagePath; getView then loads that
 * path as the cover with Glide. File entries load their own path instead. Each toggle's tag holds
 * its row position, so its listener writes the checked state back into the model list, and
 * getSelectedModel later collects the checked paths.
 */
package mark.rob.test.multiImage;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

@SuppressLint("NewApi")
public class Mark_Rob_MyGridAlbumAdapter extends BaseAdapter
{
	List<Mark_Rob_ImagesImageModel> items;
	LayoutInflater inflater;
	Context context;
	ImageView imageView;
	ToggleButton tb;
	/**
	 * Shared between photoCountByAlbum and getView: written by the count call and read right after
	 * it, so it only holds the cover of the album counted most recently, or null.
	 */
	String firstImagePath;
	/**
	 * Read from the shared utility at construction; the constructor swaps values below 1 for 1280.
	 */
	int screenHeight = mark.rob.albumwisegallary.Mark_Rob_Utils.screenHeight;
	RelativeLayout.LayoutParams params;
	/**
	 * Applied to every toggle in getView, so a change from setVisible shows only on rows bound
	 * after it.
	 */
	int visibility = View.GONE;
	int screenWidth = mark.rob.albumwisegallary.Mark_Rob_Utils.screenWidth;
	boolean isAlbumView;

	public Mark_Rob_MyGridAlbumAdapter(Context context,
			List<Mark_Rob_ImagesImageModel> items, boolean isAlbumView)
	{
		this.items = items;
		this.isAlbumView = isAlbumView;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// Falls back to a 720x1280 screen when the utility sizes are not yet set (below 1).
		screenWidth=screenWidth<1?720:screenWidth;
		screenHeight=screenHeight<1?1280:screenHeight;
		
		// Portrait phones size tiles by width: under 490 px it is 110/720 of the width, so a 480
		// px width gives 110*480/720 = 73 px after integer division; 720 px gives 120 px.
		// Landscape or tablet uses 150/1280 of the height, so 1280 gives 150 px.
		if (!Mark_Rob_NewImageAlbumActivity.isLandscape && !Mark_Rob_NewImageAlbumActivity.isTab)
		{
			
			if (screenWidth < 330)
			{
				params = new RelativeLayout.LayoutParams(110*screenWidth/720, 110*screenWidth/720);
			}
			else if (screenWidth < 490)
			{
				params = new RelativeLayout.LayoutParams(110*screenWidth/720, 110*screenWidth/720);
			}
			else
			{
				params = new RelativeLayout.LayoutParams(120*screenWidth/720, 120*screenWidth/720);
			}
		}
		else
		{
			params = new RelativeLayout.LayoutParams(150*screenHeight/1280, 150*screenHeight/1280);
		}
		// Margins are in pixels and apply to the one params object shared by every row's image.
		params.setMargins(2, 2, 2, 2);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are re-looked-up with findViewById on each bind, since no holder is kept.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mark_rob_raw_item_album, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.textView1);
		text.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
		TextView count=(TextView)convertView.findViewById(R.id.textView2);
		count.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
		// The field is overwritten on every bind, so it refers only to the toggle of the row bound
		// last.
		tb = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
		tb.setVisibility(visibility);
		// attach listener
		tb.setOnCheckedChangeListener(new CheckedChangeListener());

		String fileName=items.get(position).fileName;
		// Names longer than 12 characters are cut and given "..", so "Holiday Pictures" becomes
		// "Holiday Pict..".
		if(fileName.length()>12)
		{
			fileName=fileName.substring(0, 12);
			fileName=fileName+"..";
		}
		text.setText(fileName);
		text.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
		
		imageView = (ImageView) convertView.findViewById(R.id.imageButton1);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The count call must run before the Glide load because it is what sets firstImagePath for
		// this album; disk caching is off for these covers.
		if (!items.get(position).isFile)
		{		
			text.setVisibility(View.VISIBLE);
			count.setText(String.valueOf(photoCountByAlbum(items.get(position).fileName))+" Image(s)");
			Glide.with(context)
					.load(firstImagePath) 
					.centerCrop()					
					.placeholder(R.drawable.ic_launcher)
					.diskCacheStrategy(DiskCacheStrategy.NONE)  
					.error(R.drawable.ic_launcher)
					.into(imageView);
		}else{
			// Bordered entries get a cross-fade and no placeholder; the others show the launcher
			// icon as placeholder.
			if(items.get(position).NeedBorder)
			Glide.with(context)
			.load(items.get(position).path) 
			.centerCrop()		
			.error(R.drawable.ic_launcher)
			.crossFade()
			.into(imageView);
			else
				Glide.with(context)
				.load(items.get(position).path) 
				.centerCrop()			
				.placeholder(R.drawable.ic_launcher)
				.error(R.drawable.ic_launcher)
				.into(imageView);
		}
		// The tag is updated before setChecked, so if setChecked fires the listener attached
		// above, it writes this row's own value back to this row rather than to the position a
		// recycled view held before.
		tb.setTag(position);
		tb.setChecked(items.get(position).isChecked);
		return convertView;
	}
	
	/**
	 * Does not refresh the grid; the caller must trigger a redraw for the new visibility to
	 * appear.
	 */
	public void setVisible(int visibility)
	{
		this.visibility=visibility;
	}
	
	/**
	 * Only resets the model flags; toggles already on screen keep their state until they are bound
	 * again.
	 */
	public void clearSelection()
	{
		for(Mark_Rob_ImagesImageModel model:items)
		{
			model.isChecked=false;
		}
	}
	
	/**
	 * Returns the checked paths in list order, or an empty list when none are checked.
	 */
	public ArrayList<String> getSelectedModel()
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

	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
		{
			// The tag is the Integer position set in getView.
			items.get((Integer) buttonView.getTag()).setChecked(isChecked);
		}
	}
	
	/**
	 * This returns 0 when nothing matches or on any exception. With no match, firstImagePath is
	 * null.
	 */
	private int photoCountByAlbum(String bucketName){
        int numberOfPhotos = 0;
        firstImagePath = null;
        try {
            // Sorting by date taken descending puts the newest image first, and the row count
            // gives the album size.
            final String orderBy = MediaStore.Images.Media.DATE_TAKEN;
            // Albums are matched by bucket display name, so folders that share a display name are
            // counted together.
            final String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            Cursor mPhotoCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where , new String[]{bucketName}, orderBy + " DESC");
            if(mPhotoCursor.getCount()>0){
                mPhotoCursor.moveToFirst();
                // newest image of the album is used as its cover
                firstImagePath = mPhotoCursor.getString(mPhotoCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                numberOfPhotos = mPhotoCursor.getCount();
                mPhotoCursor.close();
            }
            else{
                mPhotoCursor.close();
                numberOfPhotos = 0;
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, leaving the count at 0.
            e.printStackTrace();
        }
        return numberOfPhotos;
    }
}
