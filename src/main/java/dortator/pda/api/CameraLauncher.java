/*
 * Runs picture and video requests for a web-view plugin: it gets a capture from a camera activity
 * or a pick from a chooser, optionally crops or resizes it, and answers a single stored callback.
 * getPicture asks for storage, camera and audio permissions and then runs _doGetPicture. That
 * method copies the options into fields and starts either takePicture or pickPicture. Each of
 * those packs the source and the return type into the request code. onActivityResult unpacks that
 * code to choose between multi-select, crop, crop-finished, camera and library handling, and it
 * relies on the fields set for the same request. Camera results may also prune a duplicate
 * MediaStore row and trigger a gallery scan through the MediaScannerConnection callbacks.
 */
package dortator.pda.api;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import dortator.adr.activity.MultiplePicturePickActivity;
import dortator.adr.api.CallbackContext;
import dortator.adr.app.AppActivity;
import dortator.adr.app.AppInterface;
import dortator.adr.app.AppPlugin;
import dortator.adr.image.ImageUtils;
import dortator.adr.logger.Logger;
import dortator.adr.util.FileHelper;
import dortator.commons.io.IOStreamUtils;
import dortator.commons.util.ArrayUtils;
import dortator.pda.camera.PictureRecordActivity;
import dortator.pda.camera.VideoRecordActivity;
import dortator.pda.camera.VideoRecordActivity2;
import dortator.pda.util.Utils;

/**
 * This class launches the camera view, allows the user to take a picture, closes the camera view,
 * and returns the captured image.  When the camera view is closed, the screen displayed before the camera
 * view was shown is redisplayed.
 */
public class CameraLauncher extends AppPlugin implements MediaScannerConnection.MediaScannerConnectionClient 
{
	protected static final String TAG = "CameraLauncher";

  /**
   * Source type for a fresh capture. It is also the default sourceType, and intentType is compared
   * against it to mean "use the app's own recording activities".
   */
  protected static final int CAMERA = 1;                  // Take picture from camera
  
  /**
   * Values for the encodingType option. createCaptureFile throws for any other value when taking a
   * picture.
   */
  protected static final int PNG = 1;
  protected static final int JPEG = 0;

  //Contains all Media Types
  protected static final int ALLMEDIA= 2;
  /**
   * Values for the destinationType option. Only DATA_URL and FILE_URI are published through
   * getConstants.
   */
  protected static final int DATA_URL = 0;
  protected static final int FILE_URI = 1;
  protected static final int NATIVE_URI = 2;
  
  /**
   * Source types that open the content chooser or the multi-picker instead of the camera. A
   * sourceType of 1 means CAMERA.
   */
  protected static final int PHOTOLIBRARY = 0;          // Choose image from picture library
  protected static final int SAVEDPHOTOALBUM = 2;       // Choose image from picture library

  /**
   * Values for mediaType. ALLMEDIA (2) is honoured only by the chooser in pickPicture.
   */
  protected static final int PICTURE = 0;
  protected static final int VIDEO = 1;
  
  protected int mQuality;                   // Compression quality hint (0-100: 0=low quality & high compression, 100=compress of max quality)
  /**
   * Crop ratio passed to the system crop activity. Both values default to 1.
   */
  protected int aspectX;
  protected int aspectY;
  /**
   * Crop output size. Cropping happens only when both values are above 0, and -1 means no crop.
   */
  protected int cropWidth;
  protected int cropHeight;
  protected Uri scanMe;                     // Uri of image to be added to content store
  /**
   * Normalised to -1 when the caller gives a value below 1. Resizing checks look for values above
   * 0, and the unchanged-copy check looks for -1.
   */
  protected int targetWidth;                // desired width of the image
  protected int targetHeight;               // desired height of the image
  
  /**
   * Set to the temporary capture file before the camera starts. When it is non-null, result
   * handling reads the capture from here instead of from the result intent's data.
   */
  protected Uri _imageUri;                //Uri of captured image
  /**
   * Destination of the crop activity, read back when the crop result (returnType 6) arrives.
   */
  Uri _cropedImageUri;
  protected int encodingType;               // Type of encoding to use
  protected int mediaType;                  // What type of media to retrieve
  protected int videoEncodingBitRate;
  protected int intentType; // 1: use the app's own recording activities, otherwise the system capture intents
  protected boolean pauseable; //是否实现拍摄暂停
  protected int limitDuration;
  protected int minDuration;
  protected int limitSize;
  protected boolean enableShutterSound;
  protected boolean correctOrientation;     // Should the pictures orientation be corrected
  protected int videoQuality;
  /**
   * Video container selector. The value 2 makes the capture file .mp4 and any other value makes it
   * .3gp.
   */
  protected int outputFormat;
  protected boolean mutiple; // pick several pictures at once
  
  protected boolean saveToPhotoAlbum;       // Should the picture be saved to the device's photo album
  protected MediaScannerConnection conn;    // Used to update gallery app with newly-written files
  /**
   * Image-count baseline taken in takePicture. checkForDuplicateImage compares against it after
   * the capture.
   */
  protected int numPics;                    // Number of pictures before capture activity
  /**
   * Replaced on every _doGetPicture call, so each result or error goes to the most recent request.
   */
  private CallbackContext callbackContext;
  protected static final String GET_PICTURE = "Get Picture";
  protected static final String GET_VIDEO = "Get Video";
  protected static final String GET_All = "Get All";

  /**
   * Constructor.
   * 
   */
  public CameraLauncher(String name, AppInterface apps) 
  {
	  super(name, apps);
  }

	@Override
	protected String[] getActions() {
		// Declares "cleanup" as the action name reported to the base class.
		return new String[] { "cleanup" };
	}
	
	@Override
	protected void getConstants(Map<String, Object> values) 
	{
		// Publishes the destination-type values under their constant names.
		values.put("DATA_URL", DATA_URL);
		values.put("FILE_URI", FILE_URI);
	}
	
	@Override
	protected String[] getAsynActions() {
		// Declares getPicture as the plugin's asynchronous action.
		return new String[] { "getPicture" };
	}
	
  /**
   * Deletes the temporary photo directory.
   * */
  public void cleanup()
  {
	  // The second argument to getPhotoTempDir here is false, while createCaptureFile uses the
	  // one-argument form.
	  FileHelper.delete(ImageUtils.getPhotoTempDir(apps.getActivity(), false));
  }
  
  @Override
  public void onMediaScannerConnected() 
  {
      try 
      {
          // scanMe must be set before connect() is called, which scanForGallery does. If the
          // connection is not usable, the IllegalStateException is logged and no scan happens.
          this.conn.scanFile(this.scanMe.toString() , "image/*");
      } 
      catch (java.lang.IllegalStateException e) 
      {
          Logger.e(TAG, "Can't scan file in MediaScanner after taking picture");
      }
  }

  @Override
  public void onScanCompleted(String path, Uri uri) 
  {
      // Ends the connection that scanForGallery opened once its single file has been scanned.
      this.conn.disconnect();
  }
  
	public void getPicture(final String callbackId, final Map options)
	{		
	    // The request is deferred into a Runnable so it runs through runOnRequestPermissions with
	    // the storage, camera and audio permissions listed below.
	    Runnable run = new Runnable()
	    { 
	        public void run() 
	        {
	        	_doGetPicture(callbackId, options);  
	        } 
	    };
	    apps.runOnRequestPermissions(AppActivity.REQUEST_STORAGE_CODE, new String[] {
	  			Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,
	  			Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO 
	  			}, run);
	}
		
	private void _doGetPicture(String callbackId, Map options)
	{
		// Creates the callback context before reading any option, so every later success or error
		// goes to this callbackId.
		this.callbackContext =  new CallbackContext(callbackId, apps.getWebView());
        this.saveToPhotoAlbum = Utils.getBoolean(options, "saveToPhotoAlbum", false);
        // Clears any URI left by an earlier capture so the result handler does not use a stale
        // file.
        this._imageUri = null;
		this.mQuality  = Utils.getInt(options, "quality", 100); // 100
		int destType   = Utils.getInt(options, "destinationType", FILE_URI); //1
  		int srcType    = Utils.getInt(options, "sourceType", CAMERA);  //1
  		this.targetWidth 	= Utils.getInt(options, "targetWidth", -1);
  		this.targetHeight 	= Utils.getInt(options, "targetHeight", -1);
  		aspectX 			= Utils.getInt(options, "aspectX", 1);
  		aspectY 			= Utils.getInt(options, "aspectY", 1);
  		cropWidth 			= Utils.getInt(options, "cropWidth", -1);
  		cropHeight 			= Utils.getInt(options, "cropHeight", -1);
  		videoEncodingBitRate 			= Utils.getInt(options, "videoEncodingBitRate", -1);
  		  this.encodingType = Utils.getInt(options, "encodingType", JPEG);
  		  this.mediaType    = Utils.getInt(options, "mediaType", PICTURE);
  		  this.intentType    = Utils.getInt(options, "intentType", PICTURE);
  		  this.pauseable   = Utils.getBoolean(options, "pauseable", false);
  		  this.limitDuration  = Utils.getInt(options, "limitDuration", 0);
  		  this.minDuration = Utils.getInt(options, "minDuration", 2);
  		  this.limitSize  = Utils.getInt(options, "limitSize", 0);
  		  videoQuality 			= Utils.getInt(options, "videoQuality", 0);
  		  // Defaults to 2 (an mp4 file) only when the app's own recorder is used for video,
  		  // otherwise to 0. For example, intentType 1 with mediaType 1 gives 2.
  		  outputFormat 			= Utils.getInt(options, "outputFormat", intentType == CAMERA && mediaType == VIDEO ? 2 : 0);
  		  mutiple 			= Utils.getBoolean(options, "mutiple", false);
  		  correctOrientation = Utils.getBoolean(options, "correctOrientation", true);
  		  this.enableShutterSound = Utils.getBoolean(options, "enableShutterSound", true);
        
      // If the user specifies a 0 or smaller width/height,
      // make it -1 so later comparisons succeed
      if (this.targetWidth < 1) {
          this.targetWidth = -1;
      }
      if (this.targetHeight < 1) {
          this.targetHeight = -1;
      }      
      
		// Any sourceType other than 0, 1 or 2 starts nothing and never answers the callback.
		if (srcType == CAMERA) 
	    //调用系统摄像头、摄像机进行拍照或摄像
		{  
	    	takePicture(destType, encodingType );
		}
		
		else if ((srcType == PHOTOLIBRARY) || (srcType == SAVEDPHOTOALBUM))
		{     	
	        pickPicture( srcType, destType);
		}				  
     }
  
  /**
   * Starts the camera or video recorder.
   */
  public void takePicture(int returnType, int encodingType)
  {
      // Records how many images the store holds before the capture. checkForDuplicateImage later
      // uses this count to spot an extra entry added by the camera.
      Cursor cursor = queryImgDB(whichContentStore());
      numPics = cursor.getCount();
      cursor.close();
      Intent intent = null;
      // pauseable alone is enough to pick the in-app recorder for video. For example, intentType 0
      // with pauseable true and mediaType VIDEO opens VideoRecordActivity2.
      if(( intentType == CAMERA || pauseable) && mediaType == VIDEO) {
    	  intent = new Intent(apps.getContext(),  pauseable ? VideoRecordActivity2.class : VideoRecordActivity.class);
    	  if(videoEncodingBitRate > 0)
    		  intent.putExtra("android.intent.extra.videoEncodingBitRate", videoEncodingBitRate);
      } else if(intentType == CAMERA && mediaType == PICTURE) {
    	  intent = new Intent(apps.getContext(), PictureRecordActivity.class);
       	// The in-app picture activity receives the crop size directly, so returnType stays
       	// unchanged and no separate crop step follows.
       	if(cropWidth > 0 && cropHeight > 0){
       		intent.putExtra("android.intent.extra.cropWidth", cropWidth);
       		intent.putExtra("android.intent.extra.cropHeight", cropHeight);
       	} 
      } else if(mediaType == VIDEO) {
    	  intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      } else {
    	  // The system camera cannot crop, so a positive crop size changes returnType to 5.
    	  // onActivityResult then opens the crop activity when the capture returns.
    	  intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	  
    	  // crop the captured picture afterwards
    	  if(cropWidth > 0 && cropHeight > 0)
    		  returnType = 5;
      }
      
      // Limits and sizes are attached only for video, and each only when it has a meaningful
      // value. The shutter-sound extra is sent only to turn the sound off.
      if(mediaType == VIDEO){
        	if(limitDuration > 0)
        		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, limitDuration);
        	if(minDuration > 0)
        		intent.putExtra("Extra.MinDuration", minDuration);
        	if(limitSize > 0)
        		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, limitSize);
        	if(!enableShutterSound)
        		intent.putExtra("Camera.EnableShutterSound", enableShutterSound);
        	if(videoQuality > 0)
        		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
    		if(outputFormat >= 0)
    			intent.putExtra("android.intent.extra.videoFormat", outputFormat);
    		
    		if(targetWidth > 0){
    			intent.putExtra("android.intent.extra.videoWidth", targetWidth);
    		}
    		if(targetHeight > 0){
    			intent.putExtra("android.intent.extra.videoHeight", targetHeight);
    		}
           	if(cropWidth > 0 && cropHeight > 0){
           		intent.putExtra("android.intent.extra.cropWidth", cropWidth);
           		intent.putExtra("android.intent.extra.cropHeight", cropHeight);
           	}
      }
      
      // Assigns _imageUri to the temporary file so the result handler can find the capture even
      // when the returned intent has no data. If the encoding type is invalid, createCaptureFile
      // throws here and no activity starts.
      intent.putExtra(MediaStore.EXTRA_OUTPUT, _imageUri = Uri.fromFile(createCaptureFile()));
      // request code: (srcType + 1) in the high bits, (returnType + 1) in the low 4 bits
      startActivityForResult(intent, (CAMERA + 1) * 16 + returnType + 1);
  }

  /**
   * 列表中选择图片或视频类型
   */
  public void pickPicture(int srcType, int returnType) 
  {
	  // Picked media comes back through the intent's data, so a capture URI left from earlier must
	  // not be used.
	  this._imageUri = null;
	  if(mutiple){
		    Intent intent = new Intent(apps.getContext(), MultiplePicturePickActivity.class);
		    // returnType 3 marks the multi-select result, which reads a SELECTED_URIS array. With
		    // PHOTOLIBRARY the request code is (0+1)*16+3+1 = 20, and 20 & 0x0F gives 4, minus 1
		    // gives 3.
		    returnType = 3;
		    apps.startActivityForResult(this, intent, (srcType + 1) * 16 + returnType + 1);
	  } else {
		    Intent intent = new Intent();
		    String title = GET_PICTURE;
		    if (this.mediaType == PICTURE) 
		    {
		        intent.setType("image/*");
		        // Only single pictures can be routed to the crop step. Video and all-media picks
		        // keep the caller's return type.
		        if(cropWidth > 0 && cropHeight > 0)
		      	  returnType = 5;
		    } 
		    else if (this.mediaType == VIDEO) 
		    {
		        intent.setType("video/*");
		        title = GET_VIDEO;
		    }
		    else if (this.mediaType == ALLMEDIA)
		    {
		        intent.setType("*/*");
		        title = GET_All;
		    }
		    intent.setAction(Intent.ACTION_GET_CONTENT);
		    intent.addCategory(Intent.CATEGORY_OPENABLE);
		    // Uses the same packing as takePicture. For example, SAVEDPHOTOALBUM with FILE_URI
		    // gives (3<<4)+2 = 50, which decodes to source 2 and return type 1. The packing
		    // decodes correctly only while returnType+1 fits in four bits, that is for returnType
		    // 0 to 14.
		    apps.startActivityForResult( this,  Intent.createChooser(intent, title), (( srcType + 1) << 4) + returnType + 1);
	  }
  }
  
  /**
   * Handles the results of the capture, pick and crop activities.
   *
   * @param requestCode (srcType + 1) in the high bits, (returnType + 1) in the low 4 bits
   * @param intent An Intent, which can return result data to the caller(various data can be attached to Intent "extras").
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
	  Logger.i(TAG, "onActivityResult : requestCode = " + requestCode + ", resultCode=" + resultCode);
      // Every non-OK result ends the request with an error. Cancellation is reported with code 0
      // and any other result with code 1.
      if (resultCode != Activity.RESULT_OK) 
      {
          int errCode = 1;
          String errMsg = "Did not complete!";
          if (resultCode == Activity.RESULT_CANCELED) 
          {
        	  errCode = 0;
              errMsg = "Cancelled.";
          }
          this.callbackContext.error(errMsg, errCode);
      } 
      else {
		  // Recovers returnType from the low four bits. For example, a camera request with crop is
		  // 32+5+1 = 38, and 38 & 0x0F gives 6, minus 1 gives 5.
		  int returnType = (requestCode & 0x0F) - 1;
		  if(returnType == 3){
      	  Bundle extras = intent.getExtras();
      	  String [] uriA = null;
      	  if(extras != null){
      		 uriA = (String[]) extras.get("SELECTED_URIS");
      	  }
      	  if(uriA == null){
      		this.callbackContext.error( "No selected");
      	  } else {
      		  // The multi-select results are re-encoded only when both target dimensions are set.
      		  // Otherwise the picked URIs are returned as they are.
      		  boolean resave = (this.targetHeight > 0 && this.targetWidth > 0);
      		  if(resave){
              	  try {
                	  uriA =  ArrayUtils.toString(ImageUtils.compressImages(apps.getActivity(),uriA, null, this.targetWidth, this.targetHeight, 
        	                  correctOrientation, this.mQuality));
          	  } catch (Throwable e) {
        		e.printStackTrace();
        		failPicture( "Error " + e);
        		return;
          	  }
      		  }
      		this.callbackContext.success(uriA);
      	  }
		  } else if(returnType == 5){
			  Intent cropIntent = new Intent("com.android.camera.action.CROP");
			  Uri imageUri;
			  // A camera capture is read from its temporary file and a picked picture from the
			  // result intent.
			  if(this._imageUri != null)
				  imageUri = this._imageUri;
		      else 
		    	  imageUri = intent.getData();
			  if(imageUri != null && imageUri.toString().startsWith("content://")){
				  String uri = FileHelper.getContentUriRealPath(imageUri,getContext());
				  if(uri != null){
						File f = new File(uri);
						if(f.isFile())
							imageUri = Uri.fromFile(f);
				  }
			  }
		      
			  Logger.i(TAG, "裁剪图片 : " +imageUri);
	        cropIntent.setDataAndType(imageUri, "image/*");
	        cropIntent.putExtra("crop", "true");
	        // aspectX aspectY 是宽高的比例
	        cropIntent.putExtra("aspectX", aspectX);
	        cropIntent.putExtra("aspectY", aspectY);
	        // outputX outputY 是裁剪图片宽高
	        cropIntent.putExtra("outputX", cropWidth);
	        cropIntent.putExtra("outputY", cropHeight);
	        // The crop result is written to a new save file. The remembered URI is what the
	        // returnType 6 branch returns.
	        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, _cropedImageUri = Uri.fromFile(ImageUtils.getPhotoSaveFile(apps.getActivity(),  null, PICTURE, 0)));
	        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	        // Request code 7 decodes as 7 & 0x0F minus 1, which gives 6. That value routes the
	        // crop result to the branch below.
	        startActivityForResult(cropIntent, 7); // 启动裁剪程序
		  } else if(returnType == 6){
			  this.callbackContext.success(_cropedImageUri.toString());
		  } else {
	  		// High bits minus one give the source. For example, 34 >> 4 gives 2, minus 1 gives 1,
	  		// which is CAMERA.
	  		final int srcType = (requestCode >> 4) - 1;
	        if (srcType == CAMERA) {
	        	Uri imageUri;
	        	if(this._imageUri != null)
	        		imageUri = this._imageUri;
	            else 
	            	imageUri = intent.getData();
	        	
	        	Uri newUri;
	            // copy the capture unchanged when no resizing, quality change or orientation correction is needed
	              boolean uncompressedImage = mediaType == VIDEO || (this.targetHeight == -1 && this.targetWidth == -1  && this.mQuality == 100  && !correctOrientation );
	              if (this.saveToPhotoAlbum) {
	            	  // When the store refuses the insert this is null, and the branch below then
	            	  // returns the temporary capture URI itself.
	            	  newUri = getUriFromMediaStore();
	              }
	              else{            	
	            	  newUri = Uri.fromFile(ImageUtils.getPhotoSaveFile(apps.getActivity(),  null, mediaType, outputFormat));
	              }

	              if(uncompressedImage){
	            	  //写入最终新生成的图片
	            	  if(newUri != null){
	            		  try {
			                writeUncompressedImage(imageUri, newUri );
	            		  }  catch (Throwable e) {
		            		  e.printStackTrace();
		            		  failPicture(e.getMessage());
		            		  return;
		            		  
		            	  }
	            	  } else {
	            		  // With no destination available, the temporary capture file is what the
	            		  // caller receives.
	            		  newUri = imageUri;
	            	  }
	            	  this.callbackContext.success(newUri.toString());
	            	  return;
	              }
	              //修改最终新生成的图片参数
	              else{
		              try {
		            	  newUri =  ImageUtils.compressImage(apps.getActivity(), 
		            			  FileHelper.getRealPath(imageUri, apps.getActivity()),
		            			  null, newUri, this.targetWidth, this.targetHeight, 
				                  correctOrientation, this.mQuality);
		            	  // The temporary capture is deleted only when compression wrote to a
		            	  // different URI. cleanup also prunes a duplicate store entry and, when
		            	  // saving to the album, starts a gallery scan.
		            	  if(!newUri.equals(imageUri))
		            		  cleanup(FILE_URI, imageUri, newUri, null);
                  		  this.callbackContext.success(newUri.toString());
	            	  } catch (Throwable e) {
	            		  e.printStackTrace();
	            		  failPicture(e.getMessage());
	            	  }
	              }
	            	  
	            return;
	        } else if (srcType == PHOTOLIBRARY || srcType == SAVEDPHOTOALBUM) {

	          	// Video or all media types are returned as picked, without resizing
	        	Uri imageUri = intent.getData();
	        	Logger.i(TAG, "imageUri=" + imageUri + " ; Authority = " + imageUri.getAuthority());
	            	// Library picks are resized only for pictures with at least one target
	            	// dimension. The null destination leaves the output location to compressImage.
	            	if(mediaType == PICTURE && (targetHeight > 0 || targetWidth > 0)){
	            	  Uri newUri;
	            	  try {
		            	  newUri =  ImageUtils.compressImage(apps.getActivity(), FileHelper.getRealPath(imageUri, apps.getActivity()),
		            			    null, null, this.targetWidth, this.targetHeight,
				                  correctOrientation, this.mQuality);
		            	  this.callbackContext.success(newUri.toString());
		            	  
	            	  } catch (Throwable e) {
	            		  e.printStackTrace();
	            		  failPicture(e.getMessage());
	            	  }
	            	  
	            	  System.gc();
	                  return;
	            	}
	            	// Video, all-media, and pictures with no target size are returned as the URI
	            	// the chooser gave.
	            	this.callbackContext.success(imageUri.toString());
	        }
	        System.gc();
          }
      }
  }

  public void failPicture(String err)
  {
	  this.callbackContext.error(err);
  }


  private Uri whichContentStore()
  {
      // Uses the external image store only while external storage is mounted. Both the before and
      // after counts come from the same choice.
      if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) 
      {
          return android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
      } 
      else 
      {
          return android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI;
      }

  }

  /**
   * Creates a cursor that can be used to determine how many images we have.
   *
   * @return a cursor
   */
  private Cursor queryImgDB(Uri contentStore)
  {
      // The caller owns the returned cursor and must close it. Only _ID is fetched, because only
      // the count and the last id are read.
      return this.apps.getActivity().getContentResolver().query(
              contentStore,
              new String[] { MediaStore.Images.Media._ID },
              null,
              null,
              null);
  }

  private File createCaptureFile()
  {
	  File photo;
	  if(mediaType == VIDEO){
		  // The file name is fixed for each type, so every capture of that type reuses the same
		  // temporary file in the temporary directory.
		  photo = new File(ImageUtils.getPhotoTempDir(apps.getActivity()), ".Pic." + (outputFormat == 2 ? "mp4" : "3gp"));
	  }
	  else if (this.encodingType == JPEG) 
      {
		  photo = new File(ImageUtils.getPhotoTempDir(apps.getActivity()),  ".Pic.jpg");
          
      } 
      else if (this.encodingType == PNG)
      {
    	  photo = new File(ImageUtils.getPhotoTempDir(apps.getActivity()),  ".Pic.png");
      } 
      else
      {
          throw new IllegalArgumentException("Invalid Encoding Type: " + this.encodingType);
      }
      return photo;
  }
  
  String getCaptureFileSuffix(){
	  if(mediaType == VIDEO){
		  // Follows the same extension rules as createCaptureFile, but any encoding other than PNG
		  // falls back to jpg here instead of throwing.
		  return outputFormat == 2 ? "mp4" : "3gp";
	  }
	  else if (this.encodingType == PNG) {
		  return  "png";
	  }
	  else {
		  return "jpg";
	  }

  }

  /**
   * Used to find out if we are in a situation where the Camera Intent adds to images
   * to the content store, and deletes the duplicate entry if so.
   * @param type return type of the picture
   */
  private void checkForDuplicateImage(int type) {
      // Expects one new row per capture, or two when saving a file URI to the album. When exactly
      // that many were added, it deletes the last row's id, or that id minus one in the two-row
      // case. For example, a baseline of 10 images and a new count of 12 with diff 2 deletes the
      // id one below the last.
      int diff = 1;
      Uri contentStore = whichContentStore();
      Cursor cursor = queryImgDB(contentStore);

      int currentNumOfImages = cursor.getCount();
      if (type == FILE_URI && this.saveToPhotoAlbum) {
          diff = 2;
      }

      // If we have the correct number of pictures, then now check to see
      // if we are hitting a duplicate image
      if (currentNumOfImages - numPics == diff) {        
          cursor.moveToLast();
          int id = Integer.valueOf(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
          if (diff == 2) {
              id--;
          }
          Uri uri = Uri.parse(contentStore + "/" + id);
          this.apps.getActivity().getContentResolver().delete(uri, null, null);
      }
      cursor.close();
  }

  /**
   * Return a Uri that will be populated when inserted into the MediaStore
   * 
   * @return Uri
   */
  private Uri getUriFromMediaStore() 
  {
      // The MIME type follows the media type. Videos are always labelled video/mp4 here, whatever
      // outputFormat is.
      ContentValues values = new ContentValues();
      if(mediaType == VIDEO){
          values.put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4");
      }
      else{
          values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
      }
      
      Uri uri = null;
      try 
      {
      	if(mediaType == VIDEO)
      		uri = this.apps.getActivity().getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      	else
      		uri = this.apps.getActivity().getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      } 
      catch (UnsupportedOperationException e) 
      {
          try 
          {
          	// The fallback inserts into the internal image store for both media types. A second
          	// failure returns null, which makes the caller return the capture URI instead.
          	uri = this.apps.getActivity().getContentResolver().insert(android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
          } 
          catch (UnsupportedOperationException ex) 
          {
              return null;
          }        
      }	
      return uri;
  }

  /*
   * 将原始文件写入到目标文件(目标文件可为非图片文件)
   * */
  private void writeUncompressedImage(Uri src, Uri uri) throws IOException 
  {
      InputStream fis = null;
      OutputStream os = null;
      try 
      {
          // The source may be a file or content URI. The destination is opened through the content
          // resolver, so it can be a MediaStore entry or a file URI.
          fis    =  FileHelper.getInputStreamFromUriString(src.toString(), apps.getActivity());		  
          os =  apps.getActivity().getContentResolver().openOutputStream(uri);
          IOStreamUtils.copy(fis, os);
      } 
      finally 
      {
          // The output is closed before the input. An exception from either close propagates to
          // the caller, which reports it as a failed picture.
          if (os != null) 
          {
              os.close();
          }
          if (fis != null) 
          {
              fis.close();
          }
      }
  }

  /**
   * Cleans up after picture taking. Checking for duplicates and that kind of stuff.
   * @param newImage
   */
  private void cleanup(int imageType, Uri oldImage, Uri newImage, Bitmap bitmap) 
  {
      // Recycles the bitmap when one is given. The only shown caller passes null.
      if (bitmap != null) 
      {
          bitmap.recycle();
      }

      if (oldImage != null  && !oldImage.equals(newImage)) 
      {
          // Remove the original capture file
          File oldPath = new File(FileHelper.stripFileProtocol(oldImage.toString()));
          oldPath.delete();
      }
      
      // Runs even when no file was deleted, so the store is always checked against the baseline
      // from takePicture.
      checkForDuplicateImage(imageType);
      // Scan for the gallery to update pic refs in gallery
      if (this.saveToPhotoAlbum && newImage != null) 
      {
          scanForGallery(newImage);
      }
      System.gc();
  }

  /**
   * Add image to Android gallery.
   *
   * @param newImage
   */
  private void scanForGallery(Uri newImage) 
  {
	  // Stores the target before connecting, because onMediaScannerConnected reads scanMe. A
	  // connection still open from an earlier scan is closed first.
	  this.scanMe = newImage;
      if (this.conn != null) 
      {
          this.conn.disconnect();
      }
      this.conn = new MediaScannerConnection(this.apps.getActivity().getApplicationContext(), this);
      conn.connect();
  }

}
