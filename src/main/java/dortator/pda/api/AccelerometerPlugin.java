/*
 * Lets the web layer listen to the accelerometer and be told when the device is shaken. start
 * reads options, creates a CallbackContext for the caller and registers this object as the sensor
 * listener. onSensorChanged then sends raw readings as "sensorChanged" and runs a three-state
 * shake detector. That detector sends "shaked" and can play a raw sound through a SoundPool. A
 * two-second timer reports an error if no reading arrives, and stop, onReset and onDestroy
 * unregister the listener.
 */
package dortator.pda.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortator.adr.api.CallbackContext;
import dortator.adr.app.AppInterface;
import dortator.pda.util.Utils;

@SuppressLint("NewApi")
public class AccelerometerPlugin extends dortator.adr.app.AppPlugin implements SensorEventListener{  
	public static final String TAG = "AccelerometerPlugin";
	public static int STOPPED = 0;
	public static int STARTING = 1;
	public static int RUNNING = 2;
	public static int ERROR_FAILED_TO_START = 3;
	private int status;
	/**
	 * Readings are ignored until onAccuracyChanged reports at least SENSOR_STATUS_ACCURACY_MEDIUM.
	 * _stop resets this, so every restart waits for a fresh accuracy report.
	 */
	private int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
	private float x,y,z,xyz;
	private long timestamp;
	private SensorManager sensorManager;
	private Sensor mSensor;
	
	double motionDelta;
	int motionInterval;
	String motionSound;
	int motionVoiceOn;
	int shakeInterval;
	int stopShakeInterval;
	int motionVoiceInterval;
	boolean listSensorChanged;
	
	CallbackContext callbackContext;
    public AccelerometerPlugin(String name, AppInterface apps) {
		super(name, apps);
	}

	@Override
	protected String[] getActions() {
		return new String[] {"stop"};
	}

	@Override
	protected String[] getAsynActions() {
		return new String[] {"start"};
	}
	
    public void start(String callbackId){
    	start(callbackId, null);
    }
	@SuppressWarnings("rawtypes")
	public int start(String callbackId, Map opts){
		// Missing options mean no motion threshold and shake detection off (shakeInterval 0). A
		// shake then ends after 500 ms of quiet, and sound plays for at most 3000 ms.
		motionDelta =  opts == null? 0: Utils.obj2double(opts.get("motionDelta"), 0);
		motionInterval = opts == null? 0: Utils.obj2int(opts.get("motionInterval"), 0);
		shakeInterval = opts == null? 0: Utils.obj2int(opts.get("shakeInterval"), 0);
		stopShakeInterval = opts == null? 500: Utils.obj2int(opts.get("stopShakeInterval"), 500);
		motionVoiceInterval = opts == null? 3000: Utils.obj2int(opts.get("motionVoiceInterval"), 3000);
		motionSound = opts == null? null: (String)opts.get("motionSound");
		motionVoiceOn = opts == null? 0: Utils.obj2int(opts.get("motionVoiceOn"), 0);
		shakeState = 0;
		startShakeTime = 0;
		timestamp = 0L;
		{
			// Without an explicit flag, raw readings are streamed only when no motion threshold
			// was given.
			Object o = opts == null? null: opts.get("listSensorChanged");
			if(o != null){
				listSensorChanged = Utils.obj2bool(o);
			}else{
				listSensorChanged = motionDelta == 0;
			}
		}
		{
			// A volumnRatio switches playback to a fixed volume; when it is absent, valumnType and
			// volumnRatio keep what an earlier start set.
			Object o = opts == null? null: opts.get("volumnRatio");
			if(o != null){
				valumnType = 1;
				volumnRatio = (float)Utils.obj2double(o, 0.5);
			}
		}
		callbackContext = new CallbackContext(callbackId, apps.getWebView());
		return _start();
	}
	public void stop(){
		if(status != STOPPED){
			_stop();
		}
		// With the context cleared, later fire and error calls send nothing.
		callbackContext = null;
	}
	  @Override
	  public void onSensorChanged(SensorEvent event) {
	    if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || this.status == STOPPED) {
	      return;
	    }
	    // Any reading, even an inaccurate one, moves the status to RUNNING, which keeps timeout
	    // from reporting a failure.
	    this.setStatus(AccelerometerPlugin.RUNNING);
	    if (this.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
	      this.timestamp = System.currentTimeMillis();
	      this.x = event.values[0];
	      this.y = event.values[1];
	      this.z = event.values[2];
	      // TYPE_ACCELEROMETER includes gravity, so at rest this is near 9.8 m/s²; motionDelta
	      // must exceed that for a resting phone to count as quiet.
	      this.xyz = (float) Math.sqrt(x * x + y * y + z * z);
	      if(listSensorChanged)this.fireSensorChanged();
	      // shakeState is 0 when idle, 1 while shaking and 2 after a shake was reported. Take
	      // shakeInterval 1000 and stopShakeInterval 500, with motion from t=0 to t=1200. A quiet
	      // reading at t=1800 comes 600 ms after the last motion, and the shake lasted 1200 ms. So
	      // the state becomes 2, sound starts and "shaked" is sent. Had motion ended at t=800, the
	      // shake would be cancelled back to 0.
	      if(shakeInterval > 0 && stopShakeInterval > 0){
	    	  if(xyz > motionDelta){
	    		  if(shakeState != 1){//进无摇结束状态
	    			  this.stopPlayMotionVoice();
	    			  shakeState = 0;
		    	  }
	    		  if(shakeState == 0){//进摇环状态
	    			  shakeState = 1;
	    			  startShakeTime = timestamp;
	    			  shakeMotionCnt = 1;
	    		  }else if(shakeState == 1){//平滑数据
	    			  shakeMotionCnt ++;
	    		  }
	    		  lastMotionTime = timestamp;
		      }else{
		    	  if(shakeState == 1 && timestamp - lastMotionTime > stopShakeInterval){//摇晃结束
		    		  if(lastMotionTime - startShakeTime > shakeInterval){//进摇结束状态
		    			  shakeState = 2;
		    			  this.startPlayMotionVoice();
				    	  this.fireShaked();
		    		  }else{//取消摇晃
		    			  this.stopPlayMotionVoice();
		    			  shakeState = 0;
		    		  }
		    	  }
		      }
		      // Sound started by a shake stops and the detector resets after motionVoiceInterval.
		      // While nothing plays, startVoiceTime is 0, which skips this.
		      if(startVoiceTime > 0 && timestamp - startVoiceTime > motionVoiceInterval){
		    	  shakeState = 0;
		    	  this.stopPlayMotionVoice();
		      }
	      }
	    }
	  }
	    private long lastMotionTime;
		int shakeState;
		long startShakeTime;
		int shakeMotionCnt;

	  @Override
	  public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    if(sensor.getType() != Sensor.TYPE_ACCELEROMETER || this.status == STOPPED){
	      return;
	    }
	    this.accuracy = accuracy;
	  }
    @SuppressWarnings("rawtypes")
	Map toJson(){
    	Map retVal = new HashMap();
    	retVal.put("x", x);
    	retVal.put("y", y);
    	retVal.put("z", z);
    	retVal.put("xyz", xyz);
    	retVal.put("timestamp", timestamp);
    	return retVal;
    }
	private void fireSensorChanged(){
		if(callbackContext != null){
			callbackContext.sendPluginResult("sensorChanged", this.toJson(), 0);
		}
	}
	void fireMotioned(){
		if(callbackContext != null){
			callbackContext.sendPluginResult("motioned", this.toJson(), 0);
		}
	}
	void fireShaked(){
		if(callbackContext != null){
			callbackContext.sendPluginResult("shaked", this.toJson(), 0);
		}
	}
	  @Override
	  public void onDestroy() {
	    this._stop();
	  }
	  private void setStatus(int status) {
		    this.status = status;
		}
	  public int getStatus() {
		    return this.status;
		}
	  private int _start(){
		    // The sensor manager is fetched once and reused on restarts; initMotionSound runs on
		    // every start but builds the pool only once.
		    if (this.sensorManager == null) {
		      this.sensorManager = (SensorManager) apps.getActivity().getSystemService(Context.SENSOR_SERVICE);
		    }
		    this.initMotionSound();
		    // If already starting or running, then return
		    if((this.status == RUNNING) || (this.status == STARTING)) {
		      return this.status;
		    }

		    this.setStatus(AccelerometerPlugin.STARTING);
		    // Get accelerometer from sensor manager
		    @SuppressWarnings("deprecation")
			List<Sensor> list = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		    // If found, then register as listener
		    if (list != null && list.size() > 0) {
		      this.mSensor = list.get(0);
		      this.sensorManager.registerListener(this, this.mSensor, SensorManager.SENSOR_DELAY_UI);
		      this.setStatus(AccelerometerPlugin.STARTING);
		      {
				// Posted to the main looper so timeout runs two seconds later on the UI thread; it
				// acts only if the status is still STARTING.
				Handler handler = (new Handler(Looper.getMainLooper()));
				handler.postDelayed(new Runnable() {
				    public void run() {
				      timeout();
				    }
				}, 2000);
			}
		      return this.status;
			}else{
			      this.setStatus(AccelerometerPlugin.ERROR_FAILED_TO_START);
			      this.error(ERROR_FAILED_TO_START, "No sensors found to register accelerometer listening to.");
			      return this.status;
			}
	  }
	    @Override
		public void onReset() {
			if (this.status != STOPPED) {
				_stop();
			}
		}
	  private void _stop(){
			if (this.status != STOPPED) {
				this.sensorManager.unregisterListener(this);
			}
			this.setStatus(STOPPED);
			this.accuracy = android.hardware.SensorManager.SENSOR_STATUS_UNRELIABLE;
			if(soundPool != null){
				if(motionSoundPlayingID >= 0){
					soundPool.stop(motionSoundPlayingID);
				}
			}
	  }
	  private void timeout() {
		    // Stopping before the timer fires leaves the status STOPPED, so no error is sent.
		    if (this.status == AccelerometerPlugin.STARTING) {
		      this.setStatus(AccelerometerPlugin.ERROR_FAILED_TO_START);
		      this.error(ERROR_FAILED_TO_START, "Accelerometer could not be started.");
		    }
	  }
		SoundPool soundPool;
		int valumnType;
		float volumnRatio;
		int motionSoundId = -1;
		int motionSoundPlayingID;
		final int StreamType = AudioManager.STREAM_MUSIC;
		void initMotionSound(){
			if(soundPool == null && motionSound != null){
				// At most two streams play at once on the music stream; the resource is looked up
				// by the motionSound name among raw resources.
				soundPool = new SoundPool(2, StreamType, 0);
				int soundID = apps.getActivity().getResources().getIdentifier(motionSound, "raw", apps.getActivity().getPackageName());
				motionSoundId = soundPool.load(apps.getActivity(), soundID, 1);
			}
		}
	    protected synchronized void startPlayMotionVoice(){
	    	// A playing ID of 0 means nothing plays, which is also what SoundPool.play returns on
	    	// failure. An explicit ratio of 0 keeps the sound from starting.
	    	if(motionSoundPlayingID == 0 && (volumnRatio > 0 || valumnType != 1)){
	    		playMotionVoice();
			}
		}
	    private long startVoiceTime;
	    protected synchronized void stopPlayMotionVoice(){
			if(motionSoundPlayingID != 0){
				soundPool.stop(motionSoundPlayingID);
				motionSoundPlayingID = 0;
			}
			// Clearing startVoiceTime also turns off the auto-stop check in onSensorChanged.
			startVoiceTime = 0;
		}
		private void playMotionVoice() {
			if(motionSound != null){
				initMotionSound();
				startVoiceTime = System.currentTimeMillis();
				float leftVolumn =  1f;
				float rightVolumn = 1f;
				if(valumnType == 1){
					leftVolumn = rightVolumn = volumnRatio;
				}else{
					// Without a fixed ratio the volume follows the system stream; level 5 of 7
					// gives 5/7, about 0.71 on both channels.
					AudioManager am = (AudioManager) apps.getActivity().getSystemService(Context.AUDIO_SERVICE);
				    float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
				    float  audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
				    leftVolumn = rightVolumn = audioCurrentVolumn/audioMaxVolumn;
				}
				// Priority 1, no loop, normal rate; the returned stream ID is what
				// stopPlayMotionVoice stops later.
				motionSoundPlayingID = soundPool.play(motionSoundId, leftVolumn, rightVolumn, 1, 0, 1.0f);
			}
		}
	    void error(int type, String errMsg){
	    	if(callbackContext != null)callbackContext.error(type, errMsg);
	    }
}
