/*
 * Picture-taking screen built on PictureCaptureActivity that limits flash to off and torch and
 * sends button clicks to the capture, reset, facing and flash actions. createRootView runs
 * initOnCreate first, builds the layout through createRootView1 with false and starts at status 0.
 * The record button calls tackPicture, and the save button returns RESULT_OK only once status is
 * 3. Clicks, touches and list picks all keep the flash dropdown and its pointer at the same
 * visibility.
 */
package dortator.pda.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class PictureRecordActivity extends PictureCaptureActivity {
	@Override
	protected void initOnCreate() {
		super.initOnCreate();
		// Modes and titles are parallel arrays: a row id of 0 or 1 picks the same index in both.
		listFlashMode = new String[] { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH };
		listFlashTitle = new String[] { "关", "开"};
		// Margins are set here so they already hold when createRootView1 lays out the preview.
		previewTopMargin = 50;
		previewBottomMargin = 60;
	}
	
	@Override
	public void onClick(View v) {
		// Any click except the flash button closes the dropdown, and the pointer copies its
		// visibility so both hide together.
		if (listCameraFlash != null && v != cameraFlashBtn) {
			listCameraFlash.setVisibility(View.INVISIBLE);
			pointerFlasgBtn.setVisibility(listCameraFlash.getVisibility());
		}
		if( v == recordBtn){ 
			onClickRecord();
		}else if( v == saveBtn){
			// Save does nothing until status 3; earlier clicks are ignored.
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
	
	@Override
	protected void setRecordStatus(int recordStatus) {
		// Both parent setters run only on a real change, so setting the same status again does
		// nothing.
		if( this.recordStatus != recordStatus){
			super.setRecordStatus(recordStatus);
			super.setRecordStatus1(recordStatus);
		}
	}
	
	public void onClickRecord() {
		tackPicture();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if( cameraPreview == v &&  listCameraFlash != null){
			listCameraFlash.setVisibility(View.INVISIBLE);
			pointerFlasgBtn.setVisibility(listCameraFlash.getVisibility());
		}
		// Returning false leaves the touch unconsumed, so the preview still gets it.
		return false;
	}
	
	@Override
	protected  void createRootView(Bundle savedInstanceState) {
		// initOnCreate must come before createRootView1 so the flash arrays and margins exist when
		// the views are built.
		initOnCreate();
		hideFlashBtnIfDisabled = true;
		super.createRootView1(savedInstanceState, false);
		setRecordStatus( 0);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (parent == listCameraFlash && id >= 0) {
				// The header row's id is -1; the flash rows' ids 0 and 1 index listFlashMode.
				setCamerFlashMode(listFlashMode[(int) id]);
			}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Unlike onItemSelected, a click also moves the selection and closes the dropdown after
		// applying the mode.
		if(parent == listCameraFlash && id >= 0){
			listCameraFlash.setSelection((int) id);
			setCamerFlashMode(listFlashMode[(int) id]);
			listCameraFlash.setVisibility(View.INVISIBLE);
			pointerFlasgBtn.setVisibility(listCameraFlash.getVisibility());
		}
	}
}
