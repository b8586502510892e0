/*
 * Shows the pictures as a grid of square thumbnails whose column count depends on screen
 * orientation and whose side is the screen width divided by that count. onCreate sizes the cells,
 * loads image info at that size, builds the grid with its adapter, and stacks a top bar above the
 * grid in a RelativeLayout. The adapter keeps at most one ImageView per ImageInfo entry, moving a
 * recycled view to the position it is reused for. Tapping a cell opens PictureGalleryActivity with
 * the incoming URL array and the tapped index.
 */
package dortator.adr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import dortator.adr.image.ImageInfo;
import dortator.adr.util.Size;

public class PictureListActivity extends AbsPictureViewActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener{
	
	protected GridView gridView;						
	protected Size imageSize;	
	/**
	 * Landscape (width greater than height) uses colCountH, otherwise colCountV.
	 */
	public int colCountV = 4, colCountH = 6;
	public final int ImageViewItemPadding=8;	
	protected RelativeLayout rootLayout;
	protected RelativeLayout topLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       // Order matters: the cell size needs the column count, and image info must be loaded before
       // newImageAdapter reads imagesInfo.
       int nCol = initImageColumns();        
       imageSize = initImageSize(nCol);
       loadImageInfo(imageSize.width,imageSize.height);    
       
        gridView = new GridView(this);
        gridView.setNumColumns(nCol);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        BaseAdapter adapter = newImageAdapter();
        gridView.setAdapter(adapter);
        
        rootLayout = new RelativeLayout(this);
        topLayout = createTopbar(0);
        RelativeLayout.LayoutParams pm = new  RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The grid's BELOW rule reads this id a few lines down, so it must be set before that rule
        // is added.
        topLayout.setId(1);
        rootLayout.addView(topLayout, pm);
        
        pm = new  RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pm.addRule(RelativeLayout.BELOW,topLayout.getId());
        
        final int listPadding = 4;
        gridView.setPadding(listPadding, listPadding, listPadding, listPadding);
        
        rootLayout.addView(gridView,pm);
        addContentView(rootLayout,new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
      
    }
    
    
    
    protected int initImageColumns(){
       return (screenWidth>screenHeight)? colCountH : colCountV;
    }
    protected Size initImageSize(int columns){
    	// Cells are square and ignore padding, e.g. 720 px wide in portrait with 4 columns gives
    	// 180x180; a zero or too small width is clamped to 1 px.
    	int sz = (screenWidth/columns);
    	if(sz<=0) sz = 1;
    	return new Size(sz,sz);
    }
  
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,long id) {		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {		
	}
	
	@Override
    protected void onBack(){		
		this.finish();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			// Only clicks on this activity's own grid open the detail view.
			if(parent == gridView){
				selectedIndex = position;				
				viewDetail(selectedIndex);
			}			
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {		
		// Returning false leaves the long press unconsumed.
		return false;
	}

	protected void viewDetail(int i){
	     System.gc();	    
	     Intent intent = new Intent(this, PictureGalleryActivity.class);
	     // With no extras on the launching intent nothing is started; otherwise the "ImageURLS"
	     // array is passed on unchanged with the index under "SelectedIdx".
	     Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			String[] imageUri = (String[])bundle.get("ImageURLS");        	 
	        intent.putExtra("ImageURLS", imageUri);
	        intent.putExtra("SelectedIdx", i);	        
	        startActivity(intent);          
		}
    	
      }
	protected BaseAdapter newImageAdapter(){
		return new ImageAdapter(this,imagesInfo);
	}
	/**
	 * Only getView is overridden, so each position's view is tied to its ImageInfo entry.
	 */
	protected class ImageAdapter extends dortator.adr.image.ImageAdapter{

		public ImageAdapter(Context c, ImageInfo[] imagesInfo) {
			super(c, imagesInfo);			
		}
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			    ImageView imgView;	
			    // A recycled ImageView leaves the position it was cached for, gets this position's
			    // image and becomes the cached view for it. Otherwise the view already cached on
			    // ImageInfo is reused, or a new one is built and cached.
			    if(convertView instanceof ImageView){
			    	imgView = (ImageView)convertView;	
			    	// Scans every entry so the recycled view is detached from whichever position
			    	// held it before, keeping one owner per view.
			    	for(ImageInfo info : imagesInfo)
			    		if(info.imageView == imgView) info.imageView = null;
			    	PictureListActivity.this.setImageSrc(imgView, position);
			    	imagesInfo[position].imageView = imgView;
			    }else{
			       if(imagesInfo[position].imageView!=null){
			    	  imgView = imagesInfo[position].imageView; 
			       }else{
					// New cells get padding, a light background, FIT_XY scaling and fixed
					// cell-size layout params; reused cached views keep theirs.
					imgView = new ImageView(mContext);
				   	imgView.setPadding(ImageViewItemPadding,ImageViewItemPadding,ImageViewItemPadding,ImageViewItemPadding);
				   	imgView.setBackgroundColor(0xfff9f9f9);
				   	
				   	imagesInfo[position].imageView = imgView;	
			    	PictureListActivity.this.setImageSrc(imgView, position);
				   	imgView.setAdjustViewBounds(true);
				   	imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				   	imgView.setLayoutParams(new AbsListView.LayoutParams(imageSize.width,imageSize.height));			    	
			       }			      
			    }		
			    return imgView;
		    }		
	}

}
