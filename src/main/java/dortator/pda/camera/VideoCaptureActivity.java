/*
 * Shared base for video recording: initOnCreate reads format, size, crop, bit rate, limits and
 * output path from intent extras. prepareVideoRecorder unlocks the preview camera and binds it to
 * a MediaRecorder, and releaseMediaRecorder relocks it. stopRecord stops and releases the
 * recorder, shows a thumbnail and moves to a new status; onInfo calls it with status 3 when a
 * duration or size limit fires during status 1. While recording, UpdateRecordingThread posts
 * UpdateRecordingTimer to the UI thread about every updateTimerTime ms, until
 * updateRecordingThread no longer points at it.
 */
package dortator.pda.camera;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import dortator.adr.camera.CameraPreview;
import dortator.adr.logger.Logger;
import dortator.adr.util.FileHelper;
import dortator.pda.util.Utils;

abstract public class VideoCaptureActivity extends CameraCaptureActivity implements MediaRecorder.OnInfoListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
{
	static final String TAG = "VideoCapture";
	protected int videoQuality;
	protected int encodingBitRate;
	protected int limitDuration;// ms
	protected int limitSize;
	protected int minDuration;//ms

	protected long startRecordingTime;
	protected transient int recorderOrientationHint;
	protected MediaRecorder recorder;
	protected UpdateRecordingThread updateRecordingThread;

	protected int updateTimerTime = 500;
	protected final UpdateRecordingTimer updateRecordingTimer = new UpdateRecordingTimer();
	protected boolean isNeedSetCamerVideoSize = true;
	protected boolean useFFMpeg;

	/**
	 * Shortest time in ms between start and stop; stopRecord sleeps for whatever part of it is
	 * left.
	 */
	private final static int MinStopTime = 800; 

	protected void initOnCreate() {
		Bundle  bundle = getIntent().getExtras();
		outputFormat = bundle.getInt("android.intent.extra.videoFormat",MediaRecorder.OutputFormat.MPEG_4);
		outputWidth = bundle.getInt("android.intent.extra.videoWidth", 640);
		outputHeight = bundle.getInt("android.intent.extra.videoHeight", 480);
		
		cropWidth = bundle.getInt("android.intent.extra.cropWidth", 0);
		cropHeight =  bundle.getInt("android.intent.extra.cropHeight" , 0);
		encodingBitRate= bundle.getInt("android.intent.extra.videoEncodingBitRate" , 0);
		// True only when both crop sizes are positive, so a single crop value is ignored.
		useFFMpeg = (cropWidth > 0 && cropHeight > 0);
        
		listFlashMode = new String[] { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH };
		listFlashTitle = new String[] { "关", "开"};
		videoQuality =bundle.getInt( MediaStore.EXTRA_VIDEO_QUALITY,1); 
		// The extras are in seconds and are stored as ms, e.g. 15 becomes 15000; the default 0
		// reaches setMaxDuration, where zero means no limit.
		limitDuration =bundle.getInt(MediaStore.EXTRA_DURATION_LIMIT,0) * 1000; 
		minDuration =bundle.getInt ("Extra.MinDuration" ,0) * 1000; 
		limitSize= bundle.getInt(MediaStore.EXTRA_SIZE_LIMIT,0); 
		// The output can be missing, a Uri or a String; any other type throws. Without one, a
		// hidden temp file is named by format, .mp4 for MPEG_4 and .3gp otherwise.
		Object file = bundle.get( MediaStore.EXTRA_OUTPUT);
		if(file == null ){
			file = new File(FileHelper.getTempDirectoryPath(this), outputFormat == MediaRecorder.OutputFormat.MPEG_4 ? ".Pic.mp4" : ".Pic.3gp");
			outputFile = ((File)file).getAbsolutePath();
		}else if( file instanceof Uri){
			outputFile = FileHelper.getRealPath( ((Uri)file).toString(), this);
		}else if(file instanceof String){
			outputFile = (String) file;
		}else{
			throw new IllegalArgumentException("" + file);
		}
		Logger.i(TAG,"outputFormat="+outputFormat+";videoQuality="+videoQuality+",limitDuration="+limitDuration+",limitSize="+limitSize+",videoWidth="+outputWidth+",videoHeight="+outputHeight);
	}
	
	// 视频录制
	@SuppressLint("InlinedApi")
	protected boolean prepareVideoRecorder(String outputFile, int limitDuration, boolean setOrientationHint) 
	{
		// A null path means the field read by initOnCreate.
		if(outputFile == null){
			outputFile = this.outputFile;
		}
		// An existing recorder is reused, and the info listener is only attached when a new one is
		// made.
		if(recorder == null ){
			recorder = new MediaRecorder();
			recorder.setOnInfoListener(this);
		}
		boolean  result = false;
		Camera camera = cameraPreview.getCamera();
		{
			// The chosen flash mode is only applied when the camera supports torch.
			if(cameraPreview.isSupportedFlashMode(Camera.Parameters.FLASH_MODE_TORCH) ){
				cameraPreview.setFlashMode(flashMode);
			}
			// size may be null, and then the requested output size is used for both the frame and
			// the recorder.
			Camera.Size size = CameraPreview.getBestSize(outputWidth, outputHeight, camera, 1);
			if(size != null){
				Logger.i(TAG,"录制视频大小 ="+size.width +" X "+ size.height );
			}
			if(isNeedSetCamerVideoSize ){
				if(size == null){
					cameraPreview.setVideoFrameSize(outputWidth, outputHeight);
				}else{
					cameraPreview.setVideoFrameSize(size.width,size.height);
				}
			}
			
			// MediaRecorder can only use the camera once it is unlocked; releaseMediaRecorder
			// locks it again.
			camera.unlock();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			{
				// MPEG_4 gets an explicit format with AAC audio and H264 video; any other format
				// uses the QUALITY_HIGH profile instead.
				boolean setOutputFormat = (MediaRecorder.OutputFormat.MPEG_4 == outputFormat);
				recorder.setOutputFile(outputFile);
				if (setOutputFormat) {
					recorder.setOutputFormat(outputFormat);
				}
				if (setOutputFormat) {
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				}
				// The hint is computed only when the orientation listener has a reading of 0 or
				// more, and it is stored even when setOrientationHint is false.
				if ( oriListener != null && oriListener.orientation >= 0 ) {
					recorderOrientationHint = getOrientationHint();
					if (setOrientationHint) recorder.setOrientationHint(recorderOrientationHint);
				}
				if (!setOutputFormat) 
					recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH) );
				if (size == null) 
					recorder.setVideoSize(outputWidth, outputHeight);
				else{
					Logger.i(TAG,"设置 recorder.setVideoSize : size = "+size.width +" X "+ size.height+" ; "+ outputWidth+"x"+outputHeight);
					recorder.setVideoSize(size.width, size.height);
				}
				recorder.setMaxDuration(limitDuration);
				// limitSize comes straight from the extra in bytes; 0 means no size limit.
				recorder.setMaxFileSize(limitSize);
				if(encodingBitRate > 0 ){
					recorder.setVideoEncodingBitRate(encodingBitRate);
				}
				recorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
			}
			// If prepare fails, the recorder is released and the camera relocked, and false is
			// returned.
			try {
				recorder.prepare();
				result = true;
			} catch (IllegalStateException e) {
				Logger.d(TAG, "IllegalStateException preparing MediaRecorder: "+ e.getMessage());
				releaseMediaRecorder();
			} catch (IOException e) {
				Logger.d(TAG,"IOException preparing MediaRecorder: " + e.getMessage());
				releaseMediaRecorder();
			}
		}
		return result;
	}
	
	protected void releaseMediaRecorder() {
		if (recorder != null) {
			Camera camera = cameraPreview.getCamera();
			// After reset and release the field is nulled, so the next prepare builds a new
			// recorder.
			recorder.reset();
			recorder.release();
			recorder = null;
			camera.lock();
		}
	}
	
	protected boolean clearRecordingThread(){
		 // Statuses 1 and 2 keep the timer thread; any other status lets stopRecord clear it.
		 return (recordStatus != 1 && recordStatus != 2); 
	}
	
	protected void stopRecord(boolean finish , int toStatus){
		// For example, a stop 300 ms after start sleeps 500 ms, so the recorder has data before
		// stop.
		long t = System.currentTimeMillis()-startRecordingTime;
		if( t < MinStopTime ){
			try {
				Thread.sleep(MinStopTime-t);
			} catch (Throwable e) {
			
			}
		}
		// Errors from stop are only printed, so release, thumbnail and status change still run.
		try{
			recorder.stop();
		}catch (Throwable e) {
			e.printStackTrace();
		}
		releaseMediaRecorder();
		cameraPreview.getCamera().lock();
		createThumbnailBitmap();
		setRecordStatus(toStatus);
		// Nulling the field ends the thread's loop, and notifyAll wakes its wait so it exits now,
		// not after up to updateTimerTime.
		if( clearRecordingThread()){
			updateRecordingThread = null;
			synchronized (this) {
				try {
					notifyAll();
				} catch (Throwable e) {}
			}	
		}
		if( finish ){
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra)
	{
		Logger.i("onInfo", "what="+what+",recorder="+recorder+",isRecording="+recordStatus);
		// Acts only when a limit fires during status 1 with a live recorder; the activity stays
		// open at status 3.
		if ((what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
				&& recorder!=null && recordStatus == 1) {
			stopRecord(false,3);
		}
	}
	@Override
	protected void stop() { 
		// Clearing the field ends the timer loop at its next check.
		updateRecordingThread = null;
		releaseMediaRecorder();
		releaseCamera();
	}
	/**
	 * Loops while the activity's field still points at this thread; clearing it or swapping in a
	 * new thread stops this one.
	 */
	protected final class UpdateRecordingThread extends Thread {
		@Override public void run()
		{
			// Overwrites the time onClickRecord set, so the shown clock starts when the thread
			// starts.
			startRecordingTime = System.currentTimeMillis();
			while (updateRecordingThread == this) {
				runOnUiThread(updateRecordingTimer);
				synchronized (VideoCaptureActivity.this) {
					try {
						// wait gives up the activity monitor and returns after updateTimerTime or
						// on stopRecord's notifyAll.
						VideoCaptureActivity.this.wait(updateTimerTime);
					} catch (Throwable e) {
					
					}
				}
			}
		}
	}

	protected void onRecordingTimer() {
		long ts = System.currentTimeMillis() - startRecordingTime;
		// Whole seconds give hours, minutes and seconds: ts 3725400 gives 3725, so 1, 2 and 5.
		int time =(int)( ts/1000L);
		if (recordingView != null) {
			recordingView.setText(Utils.toStr2((time / 3600)) + ":" + Utils.toStr2((time / 60 % 60)) + ":" + Utils.toStr2(time % 60));
		}
		// The button swaps images every 500 ms: ts 0–249 gives j 0 (image 1), ts 250–749 gives j 1
		// (image 2).
		int j = ((int) ts + 250) / 500;
		if (recordBtn != null) {
			recordBtn.setImageDrawable((j & 1) == 0 ? recordbtnImg1 : recordbtnImg2);
		}
	}
	
	protected void createThumbnailBitmap(){
		if(imagePreview != null ){
			try{
				// Any error while making the thumbnail is swallowed and the preview image is left
				// as it was.
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(outputFile, MediaStore.Images.Thumbnails.MINI_KIND);
				imagePreview.setImageBitmap(bitmap);
				imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}catch (Throwable e) {
			}
		}
	}
	
	/**
	 * Runs onRecordingTimer on the UI thread when the recording thread posts it; one instance is
	 * reused for every tick.
	 */
	protected class UpdateRecordingTimer implements Runnable
	{
		@Override
		public void run()
		{
			onRecordingTimer();
		}
	}
}
