/*
 * Builds a two-step picker entirely in code: a list of media folders first, then the chosen
 * folder's thumbnails in a three-column grid where each tap toggles selection. onItemClick sends
 * folder taps to onFolderSelected and grid taps to setItemChecked. setItemChecked keeps the grid's
 * checked state, the selectedImages array and a bottom strip of small thumbnails in step through
 * setSelected. Tapping a strip thumbnail unchecks the matching grid item. The finish button
 * returns the selected URIs as a string array under "SELECTED_URIS". onBack goes from the grid
 * back to the folder list, releasing cached bitmaps and clearing the selection; from the folder
 * list it cancels.
 */
package dortator.adr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dortator.adr.image.ImageAdapter;
import dortator.adr.image.ImageInfo;
import dortator.adr.logger.Logger;
import dortator.adr.view.CheckableRelativeLayout;
import dortator.adr.view.ImageFolderListAdapter;
import dortator.adr.view.ViewUtils;
import dortator.commons.util.ArrayUtils;

/**
 * <pre>
 * 需添加资源：drawable/selected_icon1、drawable/button2_bg
 * </pre>
 * */
@SuppressLint("NewApi")
public class MultiplePicturePickActivity extends AbsPictureViewActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        View.OnClickListener
        , AbsListView.MultiChoiceModeListener
{
	/**
	 * ImageView四周的与边框的padding
	 */
	final static int ImageViewItemPadding = 6;

	ListView folderList;
	GridView gridView;
	PictureListAdapter pictureListAdapter;// 当前显示的图片适配器
	ContentResolver cr;
	RelativeLayout rootLayout;
	RelativeLayout toolbarView;
	HorizontalScrollView selectedView;
	LinearLayout selectedViewLayout;

	/**
	 * 是否将完成按钮放在顶栏上，否则放到底栏上
	 */
	boolean finishBtnOnTop = true;
	TextView finishBtn;

	/**
	 * 当前选中的图片
	 */
	ImageInfo[] selectedImages;

	/**
	 * Supplies the folder entries shown in folderList and also the thumbnails that getBitmap
	 * loads.
	 */
	ImageFolderListAdapter folderListAdaper;

	static final String TAG = "MultiplePicturePickActivity";

	/**
	 * Given to LayoutParams in pixels: it is both the strip's height and the width and height of
	 * each strip thumbnail.
	 */
	final int SelectedViewSize = 80;

	/**
	 * Loaded lazily by the first checkable grid view and then shared by every later one.
	 */
	Drawable selectedIconDraw;
	int selectedIconSize = 40;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout.LayoutParams lp;
		rootLayout = new RelativeLayout(this);

		cr = getContentResolver();

		toolbarView = createTopbar(finishBtnOnTop ? 6 : 4);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The ids 100, 101 and 102 let the RelativeLayout rules BELOW, ABOVE and LEFT_OF refer to
		// the toolbar, finish button and strip.
		toolbarView.setId(100);
		rootLayout.addView(toolbarView, lp);
		titleView.setText("相册目录");

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 40);
		folderList = new ListView(this);

		Bundle bundle = getIntent().getExtras();
		String mediaType = null;
		if (bundle != null) {
			mediaType = bundle.getString("MediaType");
		}
		// Only a MediaType extra equal to "video", in any letter case, passes true; a missing
		// bundle or any other value passes false.
		folderList.setAdapter(folderListAdaper = new ImageFolderListAdapter(getApplicationContext(), cr, null, "video".equalsIgnoreCase(mediaType)));
		folderListAdaper.textColor = 0xFF000000;
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, toolbarView.getId());
		folderList.setOnItemClickListener(this);

		rootLayout.addView(folderList, lp);

		Resources resources = getResources();

		finishBtn = new TextView(this);
		finishBtn.setId(101);
		finishBtn.setOnClickListener(this);
		finishBtn.setText("完成");
		finishBtn.setVisibility(View.GONE);
		// The drawable is resolved by name at runtime, so button2_bg must exist in the app package
		// or getDrawable throws Resources.NotFoundException.
		finishBtn.setBackgroundDrawable(resources.getDrawable(resources.getIdentifier("button2_bg", "drawable", getPackageName())));
		finishBtn.setTextSize(18);
		finishBtn.setTextColor(0xFFFFFFFF);
		finishBtn.setPadding(16, 16, 16, 16);
		if (finishBtnOnTop) {

			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			toolbarView.addView(finishBtn, lp);
		} else {

			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.setMargins(0, 8, 0, 8);
			rootLayout.addView(finishBtn, lp);
		}

		selectedView = new HorizontalScrollView(this);
		selectedViewLayout = new LinearLayout(this);
		selectedViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		selectedView.addView(selectedViewLayout, flp);

		// With the finish button on top, the strip spans the full width at the bottom; otherwise
		// it ends at the left edge of the bottom finish button.
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.SelectedViewSize);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (finishBtnOnTop) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			lp.addRule(RelativeLayout.LEFT_OF, finishBtn.getId());
		}
		// The strip, grid and finish button start hidden; onFolderSelected shows them and onBack
		// hides them again.
		selectedView.setVisibility(View.GONE);
		selectedView.setId(102);
		rootLayout.addView(selectedView, lp);

		gridView = new GridView(this);
		gridView.setVisibility(View.GONE);
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// onCreateActionMode returns false, so the modal action mode never starts; checked state
		// changes only through setItemChecked on taps.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setOnItemSelectedListener(this);
		gridView.setOnItemClickListener(this);
		gridView.setMultiChoiceModeListener(this);

		gridView.setPadding(4, 4, 4, 4);

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, toolbarView.getId());
		// Placing the grid between the toolbar and the strip keeps the strip from covering the
		// last row.
		lp.addRule(RelativeLayout.ABOVE, selectedView.getId());
		rootLayout.addView(gridView, lp);

		addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onBack() {
		// Back is two-level: from the folder list it cancels the picker, and from the grid it
		// returns to the folder list.
		if (folderList.getVisibility() == View.VISIBLE) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			hideImageGridView();
			folderList.setVisibility(View.VISIBLE);
			selectedView.setVisibility(View.GONE);
			finishBtn.setVisibility(View.GONE);
			titleView.setText("相册目录");

			// Runs after hideImageGridView has already dropped each item's strip view reference;
			// clearSelected then empties the array and removes the strip's views.
			clearSelected();
		}
	}

	public void onClick(View v) {

		// A strip thumbnail is matched to its ImageInfo by reference, then to its grid position by
		// reference. Mode -1 unchecks it, and setSelected then removes the thumbnail from the
		// strip.
		if (selectedImages != null) {
			for (int i = 0; i < selectedImages.length; i++) {

				if (selectedImages[i].selectedThumbView == v) {

					if (pictureListAdapter != null) {
						for (int j = 0; j < pictureListAdapter.imagesInfo.length; j++) {

							if (pictureListAdapter.imagesInfo[j] == selectedImages[i]) {

								setItemChecked(pictureListAdapter.imagesInfo[j].itemLayout, j, -1);

								break;
							}
						}
					}

					// Returns even when no adapter matched, so a strip thumbnail click never
					// reaches the finish or superclass handling.
					return;
				}
			}
		}

		if (v == finishBtn) {

			if (selectedImages != null && selectedImages.length > 0) {

				String[] selectedURIs = new String[selectedImages.length];
				// Any entry whose uri is null stays null in the returned array, so the array
				// length always equals the selection count.
				for (int i = 0; i < selectedURIs.length; i++) {
					if (selectedImages[i].uri != null) {
						selectedURIs[i] = selectedImages[i].uri.toString();
					}
				}

				// The intent carries no action; the caller reads only the SELECTED_URIS extra.
				Intent intent = new Intent((String) null);
				intent.putExtra("SELECTED_URIS", selectedURIs);

				setResult(Activity.RESULT_OK, intent);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}

			finish();
			return;
		}

		super.onClick(v);
	}

	void hideImageGridView() {

		gridView.setVisibility(View.GONE);
		// The adapter is detached before the bitmaps are recycled, so the grid cannot draw a
		// recycled bitmap.
		gridView.setAdapter(null);

		if (pictureListAdapter != null) {
			ImageInfo[] imagesInfo = pictureListAdapter.imagesInfo;

			if (imagesInfo != null) {

				for (int i = 0; i < imagesInfo.length; i++) {
					if (imagesInfo[i].bitmap != null) {
						try {
							imagesInfo[i].bitmap.recycle();
						} catch (Throwable e) {
						}
					}
					imagesInfo[i].bitmap = null;
					// Clearing selectedThumbView makes setSelected build a fresh strip view the
					// next time this folder is opened.
					imagesInfo[i].selectedThumbView = null;
					// The views kept in imageView belong to the grid being torn down.
					imagesInfo[i].imageView = null;
				}
			}
			pictureListAdapter = null;
		}
	}

	void clearSelected() {
		selectedImages = null;
		selectedViewLayout.removeAllViews();
	}

	void setSelected(ImageInfo info, boolean beSelected) {
		// When info is already selected, a deselect removes it from the array and the strip, and a
		// repeated select does nothing, so no duplicate entries arise. Deselecting an item that is
		// not in the array also does nothing.
		if (selectedImages != null) {

			for (int i = 0; i < selectedImages.length; i++) {
				if (selectedImages[i] == info) {
					if (!beSelected) {
						selectedImages = ArrayUtils.removeElement(selectedImages, info);

						if (info.selectedThumbView != null) {
							selectedViewLayout.removeView(info.selectedThumbView);

							info.selectedThumbView = null;
						}

					}

					return;
				}
			}
		}

		if (beSelected) {
			// The strip thumbnail reuses the bitmap that getBitmap cached for the grid. It gets
			// this activity as click listener so onClick can map it back to a grid position.
			if (info.selectedThumbView == null) {
				ImageView imgView = new ImageView(this);

				imgView.setImageBitmap(getBitmap(info));
				imgView.setAdjustViewBounds(true);
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				imgView.setPadding(ImageViewItemPadding, ImageViewItemPadding, ImageViewItemPadding, ImageViewItemPadding);
				info.selectedThumbView = imgView;

				imgView.setOnClickListener(this);
			}
			android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SelectedViewSize, SelectedViewSize);
			selectedViewLayout.addView(info.selectedThumbView, lp);

			// New selections are appended, so the array and the strip both follow tap order:
			// selecting A then B gives [A, B], and deselecting A leaves [B].
			selectedImages = ArrayUtils.addElement(selectedImages, info);
		}
	}

	protected void onFolderSelected(int folderIndex) {
		ImageFolderListAdapter.ImageFolderInfo selectedFolderInfo = folderListAdaper.getImageFolderInfo(folderIndex);

		folderList.setVisibility(View.GONE);

		// The selection is cleared before the new adapter is attached, so selections never carry
		// across folders.
		clearSelected();

		pictureListAdapter = new PictureListAdapter(getApplicationContext(), selectedFolderInfo.imagesInfo, true);
		gridView.setAdapter(pictureListAdapter);
		finishBtn.setVisibility(View.VISIBLE);
		selectedView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.VISIBLE);
		titleView.setText(selectedFolderInfo.getDisplayName());
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == folderList) {
			onFolderSelected(position);
			return;
		}

		if (parent == gridView) {
			setItemChecked(view, position, 0);
			return;
		}
	}

	/**
	 * <pre>
	 * mode：
	 * 0：反转；
	 * 1：选择；
	 * -1：取消选择；
	 * </pre>
	 * 
	 * @param view
	 * @param position
	 * @param mode
	 */
	private void setItemChecked(final View view, int position, int mode) {
		if (mode == 0) {
			// Mode 0 flips the grid's current state: if position 4 is checked, mode becomes -1 and
			// the item is unchecked.
			mode = gridView.isItemChecked(position) ? -1 : 1;
		}

		gridView.setItemChecked(position, mode == 1);
		if (pictureListAdapter != null) {
			// The state is read back from the grid, so the selection always follows what the grid
			// actually holds.
			setSelected(pictureListAdapter.imagesInfo[position], gridView.isItemChecked(position));
		}

		// The view may be an item's stored itemLayout, which is null if that cell was never built;
		// instanceof is false for null, so the icon update is skipped.
		if(view instanceof CheckableRelativeLayout) {
			((CheckableRelativeLayout) view).updateSelectedIcon(gridView.isItemChecked(position));
		}
	}

	/**
	 * Refreshes the tick icon when an item gains selection, for example by keyboard focus, without
	 * changing its checked state.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent == gridView) {
			if(view instanceof CheckableRelativeLayout) {
				((CheckableRelativeLayout) view).updateSelectedIcon(gridView.isItemChecked(position));
			}

			return;
		}
	}

	/**
	 * 取缩略图（优先MICRO_KIND，其次MINI_KIND），按imgRotate旋转后缓存到imgInfo.bitmap
	 */
	private Bitmap getBitmap(ImageInfo imgInfo) {
		// The thumbnail is cached on the ImageInfo, so the grid cell and the strip thumbnail share
		// one bitmap.
		if (imgInfo.bitmap != null) {
			return imgInfo.bitmap;
		}

		// A null result is not cached, so a missing thumbnail is queried again on the next call.
		// Items of a video scan take their thumbnails from the video store.
		imgInfo.bitmap = folderListAdaper.getThumbnail(cr, imgInfo.origId, MediaStore.Images.Thumbnails.MICRO_KIND);
		if (imgInfo.bitmap == null) {
			imgInfo.bitmap = folderListAdaper.getThumbnail(cr, imgInfo.origId, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		if (imgInfo.bitmap == null) {
			Logger.w(TAG, "未找到MICRO_KIND类型和MINI_KIND类型的缩略图!");
			return null;
		}

		// A 180-degree turn rotates about the origin. Other angles rotate about the centre. Either
		// way createBitmap fits the result to its new bounds, so a 96x64 thumbnail rotated by 90
		// becomes 64x96.
		if (imgInfo.imgRotate != 0) {
			Matrix matrix = new Matrix();
			int rotate = imgInfo.imgRotate;
			Bitmap source = imgInfo.bitmap;
			if (rotate == 180) {
				matrix.setRotate(rotate);
			} else {
				matrix.setRotate(rotate, source.getWidth() / 2.0f, source.getHeight() / 2.0f);
			}
			imgInfo.bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}
		return imgInfo.bitmap;
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Returning false cancels any modal action mode the grid tries to start.
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

	}

	/**
	 * Builds a new view on every getView call and ignores convertView. For a checkable adapter it
	 * wraps the image in a square CheckableRelativeLayout with a hidden tick icon in the top-right
	 * corner. It stores that layout in imgInfo.itemLayout so strip clicks can reach the cell.
	 */
	final class PictureListAdapter extends ImageAdapter {

		final boolean checkable;

		public PictureListAdapter(Context context, ImageInfo[] imagesInfo, boolean checkable) {
			super(context, imagesInfo);

			this.checkable = checkable;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageInfo imgInfo = imagesInfo[position];

			View view = new ImageView(mContext);
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(MultiplePicturePickActivity.this.getBitmap(imgInfo));
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			if (!checkable) {
				imageView.setPadding(ImageViewItemPadding, ImageViewItemPadding, ImageViewItemPadding, ImageViewItemPadding);
			} else {
				RelativeLayout.LayoutParams rlp;

				CheckableRelativeLayout layout = new CheckableRelativeLayout(mContext);
				imgInfo.itemLayout = layout;
				layout.squareByWidth = true;

				rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				layout.addView(view, rlp);

				Resources resources = getResources();

				layout.setPadding(ImageViewItemPadding, ImageViewItemPadding, ImageViewItemPadding, ImageViewItemPadding);

				if (selectedIconDraw == null) {
					selectedIconDraw = resources.getDrawable(resources.getIdentifier("selected_icon1", "drawable", getPackageName()));
				}

				ImageView selectedIcon = new ImageView(mContext);
				layout.selectedIcon = selectedIcon;
				selectedIcon.setImageDrawable(selectedIconDraw);

				// With selectedIconSize 40, the icon is 40 / 1.5 ≈ 26.7 dp, converted to pixels by
				// ViewUtils.dip2px.
				int IconSize = ViewUtils.dip2px(MultiplePicturePickActivity.this, selectedIconSize / 1.5f);

				rlp = new RelativeLayout.LayoutParams(IconSize, IconSize);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlp.setMargins(5, 5, 5, 5);
				selectedIcon.setScaleType(ImageView.ScaleType.FIT_XY);
				layout.addView(selectedIcon, rlp);
				// The tick starts hidden; setItemChecked and onItemSelected pass the checked state
				// to updateSelectedIcon.
				selectedIcon.setVisibility(View.GONE);

				view = layout;
			}
			return view;
		}
	}
}
