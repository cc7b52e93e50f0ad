/*
 * Backs a list or grid of vault entries (videos, images, folders and text files) with one row view
 * per model, sizing thumbnails from screen dimensions kept in a static utility class and loading
 * them through Glide. Touching a row toggles the model's checked flag, and the selection queries
 * read that flag back. An overflow icon opens a popup whose actions rename the entry on disk,
 * start the move activity, or pass delete and restore to the hosting activity by position, so that
 * activity must be the main activity. Sharing asks for confirmation, refuses files over 200 whole
 * megabytes, copies the file into a hidden folder on a background task, schedules a cache-clearing
 * service and opens a share chooser.
 */
package mark.rob.lazyloader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

import mark.rob.calculator.applock.Mark_Rob_ToastUtils;
import mark.rob.customAdapters.Mark_Rob_DialogUnhideListAdapter;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ClearCacheService;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ImageModel;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_MainActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_MoveFileActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

import org.apache.commons.io.FileUtils;

/**
 * The items list is kept by reference, so checked flags and renames made here change the caller's
 * models directly.
 */
public class Mark_Rob_LazyAdapter extends BaseAdapter {
	/**
	 * Shared by every instance. While false, getView inflates a new row even when a recycled view
	 * is passed in. The first inflation sets it true, and after that recycled views are reused.
	 */
	public static boolean isFilledView = false;
	private static LayoutInflater inflater = null;
	/**
	 * Static and read at two times: the constructor fixes isGrid from it once, while getView
	 * inflates whatever layout it holds at that moment.
	 */
	public static int layout = R.layout.mark_rob_raw_item_list;
	/**
	 * Read once at construction from the static utility class; later changes there are not seen.
	 */
	int screenHeight =  mark.rob.albumwisegallary.Mark_Rob_Utils.h;
			ArrayList<String> names=new ArrayList<String>() ;
	int screenWidth = mark.rob.albumwisegallary.Mark_Rob_Utils.w;
	ArrayList<Mark_Rob_ImageModel> items;
	Activity activity;
	boolean isGrid;
	/**
	 * Square cell params of targetSizeGrid, shared by every grid row this adapter binds.
	 */
	RelativeLayout.LayoutParams paramsGrid;

	/**
	 * Wrap-content params centered in the parent, used for folder and text icons.
	 */
	RelativeLayout.LayoutParams paramsFolder;
	/**
	 * Square list-mode params of targetSize.
	 */
	RelativeLayout.LayoutParams params;
	
	/**
	 * Passing true for hidePopupOptions keeps the overflow icon hidden on every row.
	 */
	public Mark_Rob_LazyAdapter(Activity a, ArrayList<Mark_Rob_ImageModel> items, boolean hidePopupOptions) {
		this.hidePopupOptions = hidePopupOptions;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		activity = a;
		 this.items = items;

		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		if (layout == R.layout.mark_rob_raw_item_grid) {
			isGrid = true;
		} else {
			isGrid = false;
		}
		// Thumbnail size scales 100 px for each 720 px of screen: height in landscape, width in
		// portrait. A 1080 px wide portrait screen gives (1080 * 100) / 720 = 150. The grid size
		// is a third of the utility width minus 20, so 1080 gives 340. Both are written back to
		// the static utility.
		if (isLandscape(a.getResources().getConfiguration().orientation)) {
			mark.rob.albumwisegallary.Mark_Rob_Utils.targetSize = (screenHeight * 100) / 720;
			mark.rob.albumwisegallary.Mark_Rob_Utils.targetSizeGrid = (mark.rob.albumwisegallary.Mark_Rob_Utils.width / 3)-20;
		} else {
			mark.rob.albumwisegallary.Mark_Rob_Utils.targetSize = (screenWidth * 100) / 720;
			mark.rob.albumwisegallary.Mark_Rob_Utils.targetSizeGrid=(mark.rob.albumwisegallary.Mark_Rob_Utils.width / 3)-20;
		}



		params = new RelativeLayout.LayoutParams(mark.rob.albumwisegallary.Mark_Rob_Utils.targetSize, mark.rob.albumwisegallary.Mark_Rob_Utils.targetSize);
		paramsGrid = new RelativeLayout.LayoutParams(mark.rob.albumwisegallary.Mark_Rob_Utils.targetSizeGrid, mark.rob.albumwisegallary.Mark_Rob_Utils.targetSizeGrid);
		paramsFolder = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsFolder.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The centering rules are added only in portrait; in landscape thumbnails stay at the
		// RelativeLayout default, top-left.
		if (!isLandscape(a.getResources().getConfiguration().orientation)) {
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			paramsGrid.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Ids are positions, so an id does not follow an item across insertions or removals.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Builds or reuses a row, then binds the name, thumbnail, selection state and popup for the
	 * item at this position.
	 */
	@SuppressLint("NewApi") public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View vi = convertView;
		// A new row is inflated when no view is passed in, or before any row has been inflated
		// (see isFilledView).
		if (vi == null || !isFilledView) {
			vi = inflater.inflate(layout, null);
			if (isGrid) {
				// Grid cells are made square at targetSizeGrid on both sides.
				vi.setLayoutParams(new AbsListView.LayoutParams(mark.rob.albumwisegallary.Mark_Rob_Utils.targetSizeGrid, mark.rob.albumwisegallary.Mark_Rob_Utils.targetSizeGrid));
			}
			holder = new ViewHolder();
			isFilledView = true;
			holder.llMain = (LinearLayout) vi.findViewById(R.id.ll_main);
			holder.llMain.setOnTouchListener(new SelectOnTouchListener());
			holder.text = (TextView) vi.findViewById(R.id.textView1);
			holder.text.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
			holder.tb = (ToggleButton) vi.findViewById(R.id.toggleButton1);
			holder.tb.setOnCheckedChangeListener(new CheckedChangeListener());
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		} 

		// The visibility field shows or hides the toggle and the touch layer together for
		// selection mode.
		holder.tb.setVisibility(visibility);
		holder.llMain.setVisibility(visibility);
		String name = items.get(position).fileName;
		// Grid names over 12 characters keep the first 12 plus "..", so "holiday_photo_01.jpg"
		// shows as "holiday_phot..". In list mode the limit is 20, so that same name is shown
		// whole.
		if(isGrid){
			if(name.length()>12){
				name=name.substring(0,12)+"..";
			}
		}else{
			if(name.length()>20){
				name=name.substring(0,20)+"..";
			}
		}
		holder.text.setText(name);
		// These views are looked up on every bind rather than being cached when the row is
		// inflated.
		holder.imageView = (ImageView) vi.findViewById(R.id.imageButton1);
		holder.ivMask = (ImageView) vi.findViewById(R.id.ivMask);
		// The overlay is square at a third of the utility width.
		RelativeLayout.LayoutParams maskParams=new RelativeLayout.LayoutParams(mark.rob.albumwisegallary.Mark_Rob_Utils.width/3,mark.rob.albumwisegallary.Mark_Rob_Utils.width/3);
		holder.ivMask.setLayoutParams(maskParams);
		holder.ivPopup = (ImageView) vi.findViewById(R.id.iv_popup);
		// The overflow icon is shown only while the selection controls are hidden.
		holder.ivPopup.setVisibility((visibility == View.GONE) ? View.VISIBLE : View.GONE);

		/*
		 * Popup option on each grid item
		 */
		if (hidePopupOptions) {
			// With popup options off, the icon stays gone even outside selection mode and gets no
			// click listener.
			holder.ivPopup.setVisibility(View.GONE);
		} else {
			// The listener captures this bind's position, and each bind sets a new listener, so a
			// recycled row acts on its current item.
			holder.ivPopup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopup(v, position);
				}
				// A fresh PopupWindow is built on every tap. Each action dismisses it before doing
				// its work.
				private void showPopup(View v, final int position) {
					final PopupWindow window = new PopupWindow(activity);
					final Mark_Rob_ImageModel model = (Mark_Rob_ImageModel) getItem(position);
					View popupView = activity.getLayoutInflater().inflate(R.layout.mark_rob_pop_menu_item, null);

					// Only files can be shared; folders hide the share entry.
					if (model.isFile) {
						popupView.findViewById(R.id.item_share).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								window.dismiss();
								confirmShare(model);
							}
						});
					} else {
						popupView.findViewById(R.id.item_share).setVisibility(View.GONE);
					}

					popupView.findViewById(R.id.item_rename).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							window.dismiss();
							final Dialog di = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mark_rob_custom_dialog, null);
							TextView tv = (TextView) view.findViewById(R.id.textView1);
							tv.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
							tv.setText("Rename");
							view.findViewById(R.id.rlRename).setVisibility(View.VISIBLE);
							view.findViewById(R.id.rlCreate).setVisibility(View.GONE);
							RelativeLayout cancel = (RelativeLayout) view.findViewById(R.id.rlCancel);
							final EditText name = (EditText) view.findViewById(R.id.editText1);
							String fname;
							if (model.isFile) {
								name.setHint("Enter file name");
								// A file's name is offered without its extension; a name without a
								// dot is offered whole.
								fname = model.fileName.contains(".") ? model.fileName.substring(0, model.fileName.lastIndexOf(".")) : model.fileName;
							} else {
								fname = model.fileName;
							}
							name.setText(fname);
							// Moves the cursor to the end of the prefilled name; any exception
							// from setSelection is ignored.
							try {
								name.setSelection(fname.length());
							} catch (Exception e) {
							}
							name.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
							view.findViewById(R.id.rlRename).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Disabled against repeat taps; the taken-name, failed-rename
									// and empty-name branches turn it back on.
									v.setClickable(false);
									final File f = new File(model.path);
									final String oldName = f.getName();
									final String gotName = name.getText().toString();
									String ext = "";
									if (gotName.length() > 0) {
										if (!f.isDirectory() && oldName.contains(".")) {
											// The old extension is kept. Renaming "photo.jpg" to
											// "trip" gives "trip.jpg", while directories and names
											// without a dot get no extension.
											ext = "." + oldName.substring(oldName.lastIndexOf(".") + 1, oldName.length());
										}
										// The new name stays in the same parent directory as the
										// old entry.
										File newFile = new File(f.getParent() + "/" + gotName + ext);
										if (newFile.exists()) {
											Mark_Rob_ToastUtils.show(activity, "Name already exists. try another name");
											v.setClickable(true);
										} else if (!f.renameTo(newFile)) {
											Mark_Rob_ToastUtils.show(activity, "Rename failed. try again");
											v.setClickable(true);
										} else {
											if (model.isFile) {
												model.fileName = gotName + ext;
												// The path is the renamed file's own.
												model.path = newFile.getPath();
												di.dismiss();
												// Redraws the list so the row shows the new name.
												notifyDataSetChanged();
											} else {
												f.delete();
												model.fileName = gotName + ext;
												model.path = newFile.getPath();
												di.dismiss();
												notifyDataSetChanged();
											}
										}
									} else {
										Mark_Rob_ToastUtils.show(activity, "Enter Some name first.");
										v.setClickable(true);
									}
								}
							});
							cancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									di.dismiss();
								}
							});
							di.setContentView(view);
							di.show();
						}
					});
					
					popupView.findViewById(R.id.item_move).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							window.dismiss();
							Intent it = new Intent(activity, Mark_Rob_MoveFileActivity.class);
							// The move activity receives the entry's current path under the
							// "filePath" extra.
							it.putExtra("filePath", model.path);
							// The result comes back to the activity under MOVE_FILES.
							activity.startActivityForResult(it, Mark_Rob_MainActivity.MOVE_FILES);
						}
					});
					// Deletion asks for confirmation first. The delete itself is done by the main
					// activity, using this row's position.
					popupView.findViewById(R.id.item_delete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							window.dismiss();
							final Dialog d = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							View deleteView = activity.getLayoutInflater().inflate(R.layout.mark_rob_delete_dialog, null);
							d.setContentView(deleteView);
							deleteView.findViewById(R.id.rlConfirm).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((Mark_Rob_MainActivity) activity).deleteSingleFileMethod(position);
									d.dismiss();
								}
							});
							deleteView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									d.dismiss();
								}
							});
							d.show();
						}
					});

					// Restore first builds a list of destination folders, then lets the user pick
					// one.
					popupView.findViewById(R.id.item_restore).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							window.dismiss();
							// When no app folder is set yet, it defaults to the external storage
							// root plus the app name.
							if (mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath == null) {
								mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath = Environment.getExternalStorageDirectory() + "/" + activity.getResources().getString(R.string.app_name);
							}
							ArrayList<String> options = new ArrayList<String>();
							final ArrayList<String> paths = new ArrayList<String>();
							options.add("Calculator folder (internal memory)");
							paths.add(mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath);
							// getExternalFilesDirs returns one app folder per storage volume, and
							// index 1 is a secondary volume when one exists. Removing
							// "/Android/data/<package>/files" turns
							// "/storage/sd/Android/data/<package>/files/Calculator" into
							// "/storage/sd/Calculator". The entry is offered only if the package
							// name no longer appears in it, that is, only when the replace
							// matched.
							File[] aDirArray = ContextCompat.getExternalFilesDirs(activity, "Calculator");
							if (aDirArray != null && aDirArray.length > 1) {
								String extSdCard = new File(aDirArray[1], "").getAbsolutePath().replace("/Android/data/" + activity.getPackageName() + "/files", "");
								if (!extSdCard.contains(activity.getPackageName())) {
									options.add("Calculator folder (external sdcard)");
									paths.add(extSdCard);
								}
							}

							final Dialog di = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							View view = activity.getLayoutInflater().inflate(R.layout.mark_rob_dialog_restore_chooser, null);
							TextView tv = (TextView) view.findViewById(R.id.textView1);
							tv.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
							ListView lvDest = (ListView) view.findViewById(R.id.lvDirs);
							// options and paths are parallel lists, so a tapped position picks the
							// label and path at the same index.
							lvDest.setAdapter(new Mark_Rob_DialogUnhideListAdapter(options, paths, activity));
							lvDest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
									di.dismiss();
									// The chosen folder is stored in the shared static path and
									// created if missing, all before the main activity is asked to
									// restore this row.
									mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath = paths.get(pos);
									if (mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath == null) {
										mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath = Environment.getExternalStorageDirectory() + "/" + activity.getResources().getString(R.string.app_name);
									}
									File f = new File(mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath);
									if (!f.exists()) {
										f.mkdirs();
									}

									((Mark_Rob_MainActivity) activity).RestoreSingleFileMethod(position);
								}
							});
							di.setContentView(view);
							di.show();
						}
					});

					// A background drawable is set together with outside-touchable and focusable,
					// which older platform versions need before an outside tap will dismiss the
					// popup.
					window.setContentView(popupView);
					window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					window.setBackgroundDrawable(new BitmapDrawable());
					window.setOutsideTouchable(true);
					window.setFocusable(true);
					window.setWidth((int) mark.rob.calculator.applock.Mark_Rob_Utils.convertDpToPixel(150, activity));
					// The popup is 150 dp wide and shown below the icon, moved 10 px right and 100
					// px up.
					window.showAsDropDown(v, 10, -100);
				}
			});

		}


		// The 50 px top margin goes on a copy, because paramsGrid is one shared object that the
		// later grid rows also use.
		if(!(items.get(position).NeedBorder)&&(isGrid)){
			RelativeLayout.LayoutParams paramsMargin = new RelativeLayout.LayoutParams(paramsGrid);
			paramsMargin.setMargins(0, 50, 0, 0);
			holder.ivMask.setLayoutParams(new RelativeLayout.LayoutParams(paramsMargin));
			vi.findViewById(R.id.img).setLayoutParams(paramsMargin);
		}
		

		((RelativeLayout)holder.imageView.getParent()).setBackgroundResource(0);
		// The item's type selects one of four branches below; any other type leaves the image view
		// as it was bound before.
		String path = items.get(position).path;
		int type = items.get(position).type;

		// Videos get a green border on the image's parent and a play overlay. Glide loads a frame
		// from the path, and the video error drawable is shown both while loading and on failure.
		if (type == mark.rob.albumwisegallary.Mark_Rob_Utils.VIDEO_TYPE) {
			if (isGrid) {
				holder.imageView.setLayoutParams(paramsGrid);
			} else {
				holder.imageView.setLayoutParams(params);
			}
			holder.ivMask.setVisibility(View.VISIBLE);
			((RelativeLayout) holder.imageView.getParent()).setBackgroundResource(R.drawable.green_borderxml);
			holder.ivMask.setImageResource(R.drawable.video_thumb);
			Glide.with(activity).load(path).centerCrop().crossFade().placeholder(R.drawable.error_video).error(R.drawable.error_video).into(holder.imageView);
		} else if (type == mark.rob.albumwisegallary.Mark_Rob_Utils.FILE_TYPE) {

			holder.ivMask.setVisibility(View.GONE);
			
			// Folders use centered wrap-content params. The icon comes from the placeholder, with
			// a different drawable in grid and list mode. Sending it through Glide also replaces
			// any request still pending on this recycled image view.
			holder.imageView.setLayoutParams(paramsFolder);
			if (isGrid) {
				
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.ic_folder).into(holder.imageView);
			} else {
				
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.l_ic_folder).into(holder.imageView);
			}
		} else if (type == mark.rob.albumwisegallary.Mark_Rob_Utils.IMAGE_TYPE) {
			holder.ivMask.setVisibility(View.GONE);
			
			if (isGrid) {
				holder.imageView.setLayoutParams(paramsGrid);
			} else {
				holder.imageView.setLayoutParams(params);
			}
			// Nothing for these images goes to Glide's disk cache, so each load decodes from the
			// file unless the memory cache already holds it.
			Glide.with(activity).load(path).placeholder(R.drawable.ic_launcher).centerCrop().error(R.drawable.ic_launcher).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);
		} else if (type == mark.rob.albumwisegallary.Mark_Rob_Utils.TEXT_TYPE) {
			holder.ivMask.setVisibility(View.GONE);
			// Text files show the same icon in both modes.
			holder.imageView.setLayoutParams(paramsFolder);
			if (isGrid) {
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.text_folder).into(holder.imageView);
			} else {
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.text_folder).into(holder.imageView);
			}
		}
		
		// The tags give the touch and check listeners this row's position. The tag must be set
		// before setChecked, because setChecked fires the listener, which writes into whichever
		// item the tag names.
		holder.tb.setTag(position);
		holder.llMain.setTag(position);
		holder.tb.setChecked(items.get(position).isChecked);
		return vi;
	}
	
	/**
	 * Holds the views found at inflation, stored as the row's tag for reuse.
	 */
	private class ViewHolder {
		ImageView	imageView;
		ImageView	ivMask; 
		ToggleButton	tb;
		TextView	text;
		LinearLayout	llMain;
		ImageView	ivPopup;
	}

	/**
	 * GONE by default: selection controls are hidden and the overflow icon is shown.
	 */
	int visibility = View.GONE;
	/**
	 * Takes effect on the next getView; nothing is redrawn here.
	 */
	public void setVisible(int visibility) {
		this.visibility = visibility;
	}

	/**
	 * Only clears the flags. The caller must refresh the list to update the toggles.
	 */
	public void clearSelection() {
		for (Mark_Rob_ImageModel im: items) {
			im.isChecked = false;
		}
	}

	/**
	 * Returns the checked models in list order, or an empty list when none are checked.
	 */
	public ArrayList<Mark_Rob_ImageModel> getSelectedModel() {
		ArrayList<Mark_Rob_ImageModel> selected = new ArrayList<Mark_Rob_ImageModel>();
		for (Mark_Rob_ImageModel im : items) {
			if (im.getchecked()) {
				selected.add(im);
			}
		}
		return selected;
	}

	/**
	 * Same walk as getSelectedModel, but collects paths.
	 */
	public ArrayList<String> getSelectedPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (Mark_Rob_ImageModel im : items) {
			if (im.getchecked()) {
				paths.add(im.path);
			}
		}
		return paths;
	}

	


	/**
	 * Toggles the row's checked flag on finger-up and redraws the list. Returning true consumes
	 * every event, so the touch layer never passes taps to views beneath it.
	 */
	class SelectOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int pos = (Integer) v.getTag();
				items.get(pos).setChecked(!items.get(pos).isChecked);
				notifyDataSetChanged();
			}
			return true;
		}
	}
	/**
	 * Sets the flag without redrawing; the caller refreshes the list.
	 */
	public void setItemSelected(int position) {
		items.get(position).setChecked(true);
	}
	/**
	 * Keeps the model in step with the toggle button, finding the item through the position tag.
	 */
	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			items.get((Integer) v.getTag()).setChecked(isChecked);
		}
	}
	/**
	 * Only ORIENTATION_LANDSCAPE counts as landscape; portrait, square and undefined are all
	 * treated as portrait.
	 */
	private boolean isLandscape(int orientation) {
		boolean landscape = false;
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE :
				landscape = true;
				break;
			default :
				landscape = false;
				break;
		}
		return landscape;
	}


	boolean hidePopupOptions;


	
	/**
	 * Uses the Material light alert theme on Lollipop and later. The message says Video or Picture
	 * for those types and Text File for any other type.
	 */
	@SuppressLint("NewApi")
	private void confirmShare(final Mark_Rob_ImageModel model) {
		AlertDialog.Builder builder ;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(activity);
		}
		builder.setTitle("Confirm");
		builder.setMessage("Share " + (model.type==mark.rob.albumwisegallary.Mark_Rob_Utils.VIDEO_TYPE?"Video":(model.type==mark.rob.albumwisegallary.Mark_Rob_Utils.IMAGE_TYPE?"Picture":"Text File"))+" outside locker? Locker will close during share.");
		builder.setPositiveButton("SHARE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				long fileSizeInMb = 0;
				// Integer division rounds down to whole megabytes, so 209,715,200 bytes gives 200
				// and is shared, while 210,763,776 bytes gives 201 and is refused. A missing file
				// has length 0 and passes the check.
				fileSizeInMb = (fileSizeInMb + new File(model.path).length()) / (1024 * 1024);
				if(fileSizeInMb>200){
					// Reuses the delete dialog layout, relabelled as a size notice with a single
					// OK button.
					final Dialog d1 = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					View dialogView = activity.getLayoutInflater().inflate(R.layout.mark_rob_delete_dialog, null);
					d1.setContentView(dialogView);
					((TextView)dialogView.findViewById(R.id.textView1)).setText("Size Limit!!!!");
					((TextView)dialogView.findViewById(R.id.tv_dialogText)).setText("sorry, you can not share more than 200 MB of file from locker at a time. \nyou tried to share "+fileSizeInMb+" MB file");
					((TextView)dialogView.findViewById(R.id.tvDelete)).setText("OK");
					dialogView.findViewById(R.id.rlCancel).setVisibility(View.GONE);
					dialogView.findViewById(R.id.rlConfirm).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d1.dismiss();
						}
					});
					d1.show();
				}else{
					shareItem(model.path);
				}
			}
		});
		builder.setNegativeButton("CANCEL", new CancelClickListener());
		AlertDialog alert = builder.create();
		alert.show();

	}
	class CancelClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * The copy keeps the source file's name inside a hidden folder under the app's external data
	 * path, so sharing the same name again overwrites the earlier copy.
	 */
	public void shareItem(final String filePath) {
		File dstDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getPackageName() + "/.noMedia");
		if (!dstDir.exists()) {
			dstDir.mkdirs();
		}
		final String opPath = dstDir.getAbsolutePath() + "/" + new File(filePath).getName();
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog pd;
			boolean copied;
			// Each share uses this same request code and intent, so with FLAG_UPDATE_CURRENT they
			// share one PendingIntent. Setting the alarm again replaces the earlier one, so the
			// service runs five minutes after the most recent share.
			protected static final int	REQ_DELETE = 520;
			@Override
			protected void onPreExecute() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					pd = new ProgressDialog(activity);
				} else {
					pd = new ProgressDialog(activity);
				}
				// The progress dialog cannot be cancelled; it blocks until the copy finishes on
				// the background thread.
				pd.setCancelable(false);
				pd.setMessage("preparing...");
				pd.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// A failed copy is logged, and onPostExecute opens no share chooser.
					FileUtils.copyFile(new File(filePath), new File(opPath));
					copied = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void	 result) {
				try {
					pd.dismiss();
					// schedule removal of the shared copy after five minutes
					AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
					// The alarm is set before the copied check, so it is scheduled even when the
					// copy failed.
					alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000L, PendingIntent.getService(activity, REQ_DELETE, new Intent(activity, Mark_Rob_ClearCacheService.class), PendingIntent.FLAG_UPDATE_CURRENT));

					if (!copied) {
						Mark_Rob_ToastUtils.show(activity, "Share failed. try again");
						return;
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					// The type follows the file's extension; an unknown one is sent as any type.
					String type = URLConnection.guessContentTypeFromName(opPath.toLowerCase());
					shareIntent.setType(type != null ? type : "*/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(opPath)));
					// The chooser's result returns to the activity under request code 111.
					activity.startActivityForResult(Intent.createChooser(shareIntent, "Share image using"), 111);
				} catch (Exception e) {
					Mark_Rob_ToastUtils.show(activity, "Share failed. try again");
				}
			}
		}.execute();
	}
	//sharing code end here
}
