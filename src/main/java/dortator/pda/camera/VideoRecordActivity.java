/*
 * Video screen on VideoCaptureActivity where one record button starts and stops recording.
 * createRootView reads the extras, builds the layout with createRootView1 and true, and sets
 * status 0. Status 0 prepares and starts the recorder, sets status 1 and starts the timer thread.
 * Any status above 0 turns the flash off and stops at status 3, which save needs before it returns
 * RESULT_OK.
 */
package dortator.pda.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class VideoRecordActivity extends VideoCaptureActivity {

	static final String TAG = "VideoRecord";

	
	@Override
	protected  void createRootView(Bundle savedInstanceState) {
		// The extras must be read before createRootView1 builds the views.
		initOnCreate();
		hideFlashBtnIfDisabled = true;
		super.createRootView1(savedInstanceState, true);
		setRecordStatus( 0);
	}
	@Override
	protected void setRecordStatus(int recordStatus) {
		// The parent setters run only when the status really changes.
		if( this.recordStatus != recordStatus){
			super.setRecordStatus(recordStatus);
			super.setRecordStatus1(recordStatus);
		}
	}
	@Override
	public void onClick(View v) {
		// Any click except the flash button closes the dropdown and its pointer.
		if (listCameraFlash != null && v != cameraFlashBtn) {
			listCameraFlash.setVisibility(View.INVISIBLE);
			pointerFlasgBtn.setVisibility(listCameraFlash.getVisibility());
		}
		if( v == recordBtn){
			onClickRecord();
		}else if( v == saveBtn){
			// Save is ignored until a recording has stopped at status 3.
			if(recordStatus== 3){
				setResult(RESULT_OK);
				finish();
			}
		}else if( v == deleteBtn){
			resetCamera();
		}else if( v == cameraFacingBtn){
			toggleCameraFacing();
		}else if( v == cameraFlashBtn && listCameraFlash != null){
			if (listCameraFlash.getVisibility() == View.VISIBLE) {
				listCameraFlash.setVisibility(View.INVISIBLE);
			} else {
				listCameraFlash.setVisibility(View.VISIBLE);
			}
			pointerFlasgBtn.setVisibility(listCameraFlash.getVisibility());
		}
	}
	
	protected void onClickRecord(){
		// Above 0 means recording, so the click stops and stays on screen; a negative status does
		// nothing.
		if( recordStatus > 0 ){
			cameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			stopRecord(false,3);
		}else if(recordStatus == 0 ){
			// null selects the field path, and true applies the orientation hint.
			if( prepareVideoRecorder(null,limitDuration,true)){
				recorder.start();	
				startRecordingTime = System.currentTimeMillis();
				setRecordStatus(1);
				// The field is set before start because the thread's loop only runs while the
				// field equals that thread.
				updateRecordingThread = new UpdateRecordingThread();
				updateRecordingThread.setPriority(Thread.MIN_PRIORITY);
				updateRecordingThread.start();
			}else{
				// On failure the recorder is released and status stays 0, so another click can try
				// again.
				releaseMediaRecorder();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (parent == listCameraFlash && id >= 0) {
				setCamerFlashMode(listFlashMode[(int) id]);
			}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if( cameraPreview == v &&  listCameraFlash != null){
			listCameraFlash.setVisibility(View.INVISIBLE);
			pointerFlasgBtn.setVisibility(listCameraFlash.getVisibility());
		}
		// Returning false leaves the touch unconsumed for the preview.
		return false;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent == listCameraFlash && id >= 0){
			listCameraFlash.setSelection((int) id);
			// The header row's id is -1; the flash rows' ids 0 and 1 index listFlashMode.
			setCamerFlashMode(listFlashMode[(int) id]);
			// After a pick the dropdown and pointer hide together.
			listCameraFlash.setVisibility(View.INVISIBLE);
			pointerFlasgBtn.setVisibility(listCameraFlash.getVisibility());
		}
	}
}
