package dortator.adr.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dortator.adr.logger.Logger;
import dortator.adr.util.ExifHelper;
import dortator.adr.util.FileHelper;
import dortator.commons.io.IOStreamUtils;
import dortator.commons.util.http.HttpConnection;

public class ImageUtils {
	/**
	 * Static Logger.TAG for logging purposes
	 */
	static final String TAG = "ImageUtils";

	/**
	 * Returns a scaled bitmap.
	 * 
	 * @param dstWidth bitmap width
	 * @param dstHeight bitmap height
	 * @return Bitmap scaled bitmap
	 * @throws IOException 
	 */
	public static Bitmap getScaledBitmap(Activity activity, String imageUrl, int dstWidth, int dstHeight)
			throws IOException {
		Bitmap bitmap = null;
		// With no positive target size the image is decoded at full size without a bounds pass.
		if (dstWidth <= 0 && dstHeight <= 0) {
			try (InputStream is = FileHelper.getInputStreamFromUriString(imageUrl, activity)) {
				bitmap = BitmapFactory.decodeStream(is);
			}
		}
		else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Each decode opens a fresh stream because the bounds pass consumes the first one.
			try (InputStream is = FileHelper.getInputStreamFromUriString(imageUrl, activity)) {
				BitmapFactory.decodeStream(is, null, options);
			}
	
			// A zero bound means the bounds pass could not read an image, and null is returned.
			if (options.outWidth == 0 || options.outHeight == 0) {
				// If height or width are 0, the stream is not a decodable image
			}
			else {
				int[] newSizes = ImageUtils.calculateAspectRatio(options.outWidth, options.outHeight, dstWidth, dstHeight);
	
				options.inJustDecodeBounds = false;
				// The sample size only reduces the decode roughly, and the decoder rounds it down
				// to a power of two. createScaledBitmap then yields the exact size. For 4000x3000
				// into 800x600 the sample is 5, rounded to 4, so the decode is 1000x750 and the
				// result 800x600.
				options.inSampleSize = ImageUtils.calculateSampleSize(options.outWidth, options.outHeight, newSizes[0], newSizes[1]);
				Bitmap unscaledBitmap;
				try (InputStream is = FileHelper.getInputStreamFromUriString(imageUrl, activity)) {
					unscaledBitmap = BitmapFactory.decodeStream(is, null, options);
				}
	
				if (unscaledBitmap != null) {
					bitmap = Bitmap.createScaledBitmap(unscaledBitmap, newSizes[0], newSizes[1], true);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Rotate the bitmap based on the specified orientation
	 * @param orientation one of 0,90,180,270
	 * @param bitmap
	 * @param exif exif helper used for resetting orientation after bitmap rotated. can be null
	 * @return rotated bitmap
	 */
	public static Bitmap getRotatedBitmap(int orientation, Bitmap bitmap, ExifHelper exif) 
	{
		Matrix m = new Matrix();

		// For 180 degrees the rotation is done around the origin,
		// otherwise around the center of the bitmap.
		if (orientation == 180) {
			m.setRotate(orientation);
		} else {
			// For 90 and 270 the output has width and height swapped.
			m.setRotate(orientation, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2);
		}

		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		// The pixels are now upright, so the stored orientation is cleared so that viewers do not
		// rotate the image again.
		if (exif != null) exif.resetOrientation();
		
		return bitmap;
	}

	/**
	 * Returns the current rotation of the output image
	 * 
	 * @param imageUri
	 *            the image to find the rotation of
	 * @return the amount of rotation
	 */
	public static int getImageOrientation(Context ctx, Uri imageUri) {
		String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
		// Only the first column of the first row is read. Without a cursor, 0 is returned.
		Cursor cur = ctx.getContentResolver().query(imageUri, orientationColumn, null, null, null);
		int orientation = 0;
		if (cur != null) {
			cur.moveToPosition(0);
			orientation = cur.getInt(0);
			cur.close();
		}
		return orientation;
	}

	/**
	 * Rotates an image by the given orientation and writes it as JPEG.
	 * 
	 * @param fromUri source image
	 * @param toUrl target image
	 * @param orientation rotation in degrees
	 * @throws IOException 
	 */
	public static void rotateImage(Context ctx, Uri fromUri, Uri toUrl, int orientation) throws IOException {
		// An orientation of 0 writes nothing, and the target is left untouched.
		if (orientation != 0) {
			Bitmap bitmap = BitmapFactory.decodeFile(FileHelper.stripFileProtocol(fromUri.toString()));
			bitmap = getRotatedBitmap(orientation, bitmap, null);
			OutputStream os = ctx.getContentResolver().openOutputStream(toUrl);
			try {
				bitmap.compress(CompressFormat.JPEG, 100, os);
			} finally {
				os.close();
			}
			System.gc();
		}
	}

	/**
	 * Calculate the bounds for a scaled bitmap based on desired output
	 * dimensions. We always keep the aspect ratio.
	 * 
	 * Logic: If neither height or width are specified, the original size is
	 * returned. If desired height OR width are specified, the other one is
	 * derived from the aspect ratio of the original image. If both are
	 * specified, the image is fitted entirely within the bounds specified
	 * while keeping its aspect ratio.
	 * 
	 * @param origWidth
	 *            width of the original bitmap
	 * @param origHeight
	 *            height of the original bitmap
	 * @param newWidth
	 *            desired new width
	 * @param newHeight
	 *            desired new height
	 * @return calculated width and height
	 */
	public static int[] calculateAspectRatio(int origWidth, int origHeight, int newWidth, int newHeight) {
		// If no new width or height were specified, return the original size
		if (newWidth <= 0 && newHeight <= 0) {
			newWidth = origWidth;
			newHeight = origHeight;
		}
		// Only the width was specified
		else if (newWidth > 0 && newHeight <= 0) {
			// The product is taken before dividing so integer truncation happens only once. A
			// width of 800 on 4000x3000 gives 600.
			newHeight = newWidth * origHeight / origWidth;
		}
		// only the height was specified
		else if (newWidth <= 0 && newHeight > 0) {
			newWidth = newHeight * origWidth / origHeight;
		}
		// If both width and height were specified
		else {
			double newRatio = (double) newWidth / (double) newHeight;
			double origRatio = (double) origWidth / (double) origHeight;

			// Maintain original image aspect ratio while fitting into the new
			// bounds provided
			if (origRatio > newRatio) {
				// keep the width, reduce the height
				newHeight = newWidth * origHeight / origWidth;
			}
			else if (origRatio < newRatio) {
				// keep the height, reduce the width
				newWidth = newHeight * origWidth / origHeight;
			}
		}

		return new int[] { newWidth, newHeight };
	}

	/**
	 * Creates a folder to hold all the photos
	 * 
	 * @return the photos directory inside the temp directory
	 */
	public static File getPhotoTempDir(Context ctx)
	{
		return getPhotoTempDir(ctx, true);
	}

	/**
	 * Creates a folder to hold all the photos
	 * 
	 * @param autocreate if to create dir.
	 * @return the photos directory inside the temp directory
	 */
	public static File getPhotoTempDir(Context ctx, boolean autocreate)
	{
		File path = new File(FileHelper.getTempDirectoryPath(ctx), "photos");
		if (autocreate && !path.isDirectory())
		{
			path.mkdirs();
		}
		return path;
	}

	public static File getPhotoSaveFile(Context ctx, String dirPath, int mediaType, int videoMode)
	{
		// a timestamped name, numbered until no such file exists
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		for (int i=0; true; i++)
		{
			// The clock is read on each attempt, and a counter suffix is added only after a name
			// is taken. Media type 1 gives .mp4 when videoMode is 2 and .3gp otherwise; any other
			// type gives .jpg.
			String fileName = sdf.format(new Date())+(i==0?"":"-"+i)+
				(mediaType==1?(videoMode==2?".mp4":".3gp"):".jpg");
			// A null dirPath uses the photo temp directory, creating it if needed.
			File file = new File(dirPath==null?getPhotoTempDir(ctx):new File(dirPath), fileName);
			// Only a name is chosen here; the file itself is not created.
			if (!file.isFile()) return file;
		}
	}
    /**
     * Compress images into JPEG files in the given directory
     * 
     * @param sourceFiles source image urls
     * @param newFileDir target directory, or null for the photo temp directory
     * @param maxwidth
     * @param maxheight
     * @param convertOrientation if to rotate the images according to their exif orientation
     * @param compressQuality from 0 to 100
     * @return uris of the new files
     * @throws IOException
     */
    public static Uri[] compressImages(Activity activity, String[] sourceFiles, String newFileDir, int maxwidth, int maxheight, boolean convertOrientation, int compressQuality)
    throws IOException
    {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    	if (newFileDir==null) newFileDir = getPhotoTempDir(activity).getAbsolutePath();
    	String prefix = sdf.format(new Date());
        
        Uri[] newFiles = new Uri[sourceFiles.length];
        for (int i=0; i<sourceFiles.length; i++) {
            String readPath = FileHelper.getRealPath(sourceFiles[i], activity);
        	// All files in one call share a single timestamp prefix and are told apart by their
        	// index, for example prefix_0.jpg and prefix_1.jpg.
        	newFiles[i] = Uri.fromFile(new File(newFileDir, prefix+"_"+i+".jpg"));
            // An unresolvable source aborts the whole call, and files already written for earlier
            // entries are left in place.
            if (readPath==null) throw new NullPointerException();

            ExifHelper exif = new ExifHelper();
			int orientation = 0;
            if (convertOrientation) {
	            exif.createInFile(readPath);
	            exif.readExifData();
	            // Get the current orientation of the image
	            orientation = exif.getOrientation();
            }

            Bitmap bitmap = getScaledBitmap(activity, FileHelper.stripFileProtocol(readPath), maxwidth, maxheight);
			
            // If the orientation is not zero
			if (orientation != 0) {
				// Passing exif here clears its orientation before it is copied to the output file.
				bitmap = getRotatedBitmap(orientation, bitmap, exif);
			}

			OutputStream os = activity.getContentResolver().openOutputStream(newFiles[i]);
            try {
               	bitmap.compress(CompressFormat.JPEG, compressQuality, os);
            } 
            finally {
            	os.close();
            }

			// Exif data is written after the stream is closed, because compress rewrites the whole
			// file without the source's tags.
			exif.createOutFile(FileHelper.getRealPath(newFiles[i].toString(), activity));
			exif.writeExifData();
        }
        return newFiles;
    }

    public static Uri compressImage(Activity activity, String sourceFile, String newFileDir, Uri newFile, int maxwidth, int maxheight, boolean convertOrientation, int compressQuality) throws IOException
    {
        File destFile;

        if (newFile!=null) {
        	destFile = new File(FileHelper.getRealPath(newFile.toString(), activity));
        }
        else destFile = getPhotoSaveFile(activity, newFileDir, 0, 0);

        // Creates the target's parent directories before openOutputStream writes into them.
        if (destFile!=null) destFile.getParentFile().mkdirs();
        
    	ExifHelper exif = new ExifHelper();
		int orientation = 0;
        if (convertOrientation) {
            exif.createInFile(sourceFile);
            exif.readExifData();
            // Get the current orientation of the image
            orientation = exif.getOrientation();
        }
        
        Bitmap bitmap = getScaledBitmap(activity, sourceFile, maxwidth, maxheight);
		
        // If the orientation is not zero
		if (orientation != 0) {
			bitmap = getRotatedBitmap(orientation, bitmap, exif);
		}

		if (newFile==null) newFile = Uri.fromFile(destFile);
        
        OutputStream os = activity.getContentResolver().openOutputStream(newFile);
        try {
           	bitmap.compress(CompressFormat.JPEG, compressQuality, os); 
        } 
        finally {
        	os.close();
            // The bitmap is recycled once written, so it cannot be used after this returns.
            if (bitmap!=null) try{bitmap.recycle();}catch(Throwable e){}
        }
		
        return newFile;
    }

	/**
	 * Figure out the sample size for decoding the source image into the
	 * destination size, based on the side that limits the scaling.
	 * 
	 * @param srcWidth
	 *            source image width
	 * @param srcHeight
	 *            source image height
	 * @param dstWidth
	 *            destination width
	 * @param dstHeight
	 *            destination height
	 * @return sample size
	 */
	private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		float srcAspect = (float) srcWidth / (float) srcHeight;
		float dstAspect = (float) dstWidth / (float) dstHeight;

		// Divides along the side that limits the fit, using integer division. A result below 1
		// occurs when the target is larger than the source, and the decoder treats it as 1.
		if (srcAspect > dstAspect) {
			return srcWidth / dstWidth;
		}
		else {
			return srcHeight / dstHeight;
		}
	}

	@SuppressWarnings("deprecation")
	public static String createVideoThumbnailFile (Activity context, Uri sourceFileUri, boolean undoIfExists) throws IOException {
		String srcFile = FileHelper.getRealPath(sourceFileUri.toString(), context);

		// The thumbnail lives next to the source under the source name plus ".thumbnail.jpg".
		Uri ruri = Uri.parse(sourceFileUri.toString() + ".thumbnail.jpg");
		String thumbnailFile = FileHelper.getRealPath(ruri.toString(), context);
		
		// When undoIfExists is true, an existing thumbnail file is returned without being
		// regenerated.
		if (!undoIfExists || !new File(thumbnailFile).isFile()) {
			OutputStream os = context.getContentResolver().openOutputStream(ruri);

			boolean deleteThumnail = true;
			try {
				Bitmap bmp = ThumbnailUtils.createVideoThumbnail(srcFile, MediaStore.Images.Thumbnails.MINI_KIND);
				deleteThumnail = (bmp==null);		
				if (bmp!=null) {
			   		// Thumbnails are written at JPEG quality 20.
			   		bmp.compress(CompressFormat.JPEG, 20, os);
			   		try{bmp.recycle();}catch(Throwable e){}
				}
			} 
			catch (Throwable e) {
		   		os.close();
		   		if (deleteThumnail) {
		   			if (thumbnailFile==null) return null;
		   			try{new File(thumbnailFile).delete(); return null;}catch(Throwable e1){}
		   		}
		   		throw e;
			}
	   		os.close();
	   		// No frame was obtained, so the empty output file is removed and null is returned.
	   		if (deleteThumnail) {
	   			if (thumbnailFile!=null) {
	   				try{new File(thumbnailFile).delete();}catch(Throwable e){return thumbnailFile;}
	   			}
	   			thumbnailFile = null;
	   		}
		}
		
		return thumbnailFile;
	}

	@SuppressWarnings("deprecation")
	public static boolean createVideoThumbnail(String srcFile, int quality, OutputStream os) {
		// Returns false when no frame could be extracted. The stream belongs to the caller and is
		// not closed here.
		Bitmap bmp = ThumbnailUtils.createVideoThumbnail(srcFile, MediaStore.Images.Thumbnails.MINI_KIND);
		boolean deleteThumnail = (bmp==null);		
		if (bmp!=null) {
			try {
		   		bmp.compress(CompressFormat.JPEG, quality, os);
			}
			finally {
		   		try{bmp.recycle();}catch(Throwable e){}
			}
		}
		
		return !deleteThumnail;
	}

	/**
	 * return duration of video in milliseconds
	 * @param filePath
	 * @return milliseconds
	 */
	public static long getMediaDuration(Activity context, String filePath){
		filePath = FileHelper.getRealPath(filePath, context);
		return getMediaDuration(context, filePath==null?null:new File(filePath));
	}

	/**
	 * return duration of video in milliseconds
	 * @param file
	 * @return milliseconds
	 */
	@SuppressLint("NewApi")
	public static long getMediaDuration(Activity context, File file){
		// -1 is returned when the file does not exist, the path cannot be resolved, the file has
		// no duration metadata, or the platform is below API 10.
		long duration = -1;
		
		if (file!=null && file.isFile()) {
			// MediaMetadataRetriever is public only from API level 10.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) { // 10
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(file.getAbsolutePath());   
				// Duration metadata is a decimal string in milliseconds.
				String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (time != null)
					duration = Long.parseLong(time);
			}
		}
	
		return duration;
	}

	public static Bitmap loadUrlBitmap(Activity activity, String url) throws IOException {
		Bitmap bitmap;
		if (url.startsWith("file:")||url.startsWith("content://")) {
			// get path

			BitmapFactory.Options opt = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeFile(FileHelper.getRealPath(url, activity), opt);
		}
		else if (url.startsWith("http://")) {
			
			HttpConnection con = new HttpConnection(url, "GET");
			InputStream is = con.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} 
			finally {
				try{is.close();}catch(Throwable t){}
			}
			
		} else throw new IllegalArgumentException(url);

		return bitmap;
	}
	
	/**
	 * 
	 * @param file  {@link File}  
	 * @param data  byte array or null, if file not null
	 * @param options
	 * @return decoded bitmap
	 */
	private static Bitmap loadBitmap(File file, byte[] data, BitmapFactory.Options options)
	{
		Bitmap bm;
		// A non-null file takes precedence over data. With both null an AssertionError is thrown.
		if (file!=null)  bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		else if (data!=null) bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		else throw new AssertionError();
		return bm;
	}

	/**
	 * 
	 * @param url 
	 * @param width int
	 * @param height int
	 * @param fillScreen if the image must fill the size and be cropped (true) or fit in (false) 
	 * @return scaled bitmap
	 * @throws IOException 
	 */
	public static Bitmap extractThumbNail (Activity activity, String url, final int width, final int height, final boolean fillScreen) throws IOException {
		// The URL must be non-empty and both target sides positive.
		if (url==null||url.length()==0||height<=0||width<=0) throw new AssertionError();

		Bitmap bm;
		BitmapFactory.Options options = new BitmapFactory.Options();

		File file = null;
		byte[] data = null;
		if (url.startsWith("file:")||url.startsWith("content://")) {
			file = new File(FileHelper.getRealPath(url, activity));
		}
		else if (url.startsWith("http://")) {
			
			// The HTTP body is buffered into bytes because it is decoded twice, once for bounds
			// and once for pixels, and a network stream cannot be read again.
			HttpConnection con = new HttpConnection(url, "GET");
			InputStream is = con.getInputStream();
			try {
				data = IOStreamUtils.toByteArray(is);
			} 
			finally {
				try{is.close();}catch(Throwable e){}
			}
			
		}
		else {
			throw new IllegalArgumentException(url);
		}

		try {
			// do scale
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled in, so no pixel
			// memory is spent before the sample size is known.
			Bitmap tmp = loadBitmap(file, data, options);
			if (tmp!=null) tmp.recycle();
			final double beY = options.outHeight*1./height;  
			final double beX = options.outWidth*1./width;  
			// Fill mode takes the smaller ratio so the decoded image still covers both target
			// sides; fit mode takes the larger so it fits inside both. For 4000x3000 into 400x400,
			// beY is 7.5 and beX is 10, giving 7 for fill and 10 for fit.
			options.inSampleSize = (int) (fillScreen?(beY>beX?beX:beY):(beY<beX?beX:beY));
			if (options.inSampleSize<=1) options.inSampleSize = 1;
			// Raises the sample size while the pixel count divided by it exceeds
			// MAX_DECODE_PICTURE_SIZE. For 4000x3000 at 7, 12,000,000 / 7 is about 1.7 million,
			// under the limit, so no step is taken.
			while (options.outHeight*options.outWidth/options.inSampleSize>MAX_DECODE_PICTURE_SIZE) {
				options.inSampleSize++;
			}

			int newHeight = height, newWidth = width;
			// For 4000x3000 into 400x400, fill gives 533x400, which is then centre-cropped from
			// x=66 to 400x400. Fit gives 400x300.
			if (fillScreen) {
				if (beY>beX) newHeight = (int) (newWidth*1.*options.outHeight/options.outWidth); 
				else newWidth = (int) (newHeight*1.*options.outWidth/options.outHeight); 
			}
			else {
				if (beY<beX) newHeight = (int) (newWidth*1.*options.outHeight/options.outWidth); 
				else newWidth = (int) (newHeight*1.*options.outWidth/options.outHeight); 
			}

			// decode real bitmap with scale factor
			options.inJustDecodeBounds = false;
			Logger.i(TAG, "bitmap required size="+newWidth+"x"+newHeight+", orig="+options.outWidth+"x"+options.outHeight+", sample="+options.inSampleSize);
			bm = loadBitmap(file, data, options);
			if (bm==null) {
				Logger.e(TAG, "bitmap decode failed");
				return null;
			} else {
				Logger.i(TAG, "bitmap decoded size="+bm.getWidth()+"x"+bm.getHeight());
			}
			Bitmap scale;
			if ((scale = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true))!=null && scale!=bm) {
				bm.recycle();
				bm = scale;
			}
			if (fillScreen) {
				Bitmap bcroped;
				// crop
				if ((bcroped = Bitmap.createBitmap(bm, (bm.getWidth()-width)>>1, (bm.getHeight()-height)>>1, width, height))!=null && bcroped!=bm) {
					bm.recycle();
					bm = bcroped;
					Logger.i(TAG, "bitmap croped size="+bm.getWidth()+"x"+bm.getHeight());
				}
			}
		}
		catch (OutOfMemoryError e) {
			Logger.e(TAG, "decode bitmap failed: "+e.getMessage());
			return null;
		}
		
		return bm;
	}
	
	/**
	 * 1920 * 1440 = 2,764,800 pixels.
	 */
	private static final int MAX_DECODE_PICTURE_SIZE = 1920 * 1440;
	
	public static Bitmap getAppIcon(Context ctx, final int width, final int height, final boolean croped){
		String fileName = "ic_launcher.png";
		Bitmap bitmap = null;
		try {
			AssetFileDescriptor fd = ctx.getAssets().openFd(fileName);
			bitmap = BitmapFactory.decodeStream(fd.createInputStream());
			// The icon is scaled only when larger than the target, and then to exactly width x
			// height without keeping its aspect ratio. Smaller icons are returned unchanged.
			if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
				Logger.i(TAG, "bitmap decoded size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
				Bitmap scale;
				if ((scale = Bitmap.createScaledBitmap(bitmap, width, height, true)) != null) {
					bitmap.recycle();
					bitmap = scale;
				}
				if (croped) {
					Bitmap bcroped;
					// crop
					if ((bcroped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) >> 1, (bitmap.getHeight() - height) >> 1, width, height)) != null) {
						bitmap.recycle();
						bitmap = bcroped;
						Logger.i(TAG, "bitmap croped size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
					}
				}
			}
		} catch (IOException e) {
			bitmap = null;
			e.printStackTrace();
		}
		return bitmap;
	}
}
