/*
 * Exposes media actions to the web page through the AppPlugin base: audio playback, system sound
 * recording, video playback, picture viewing, video thumbnails and speech recognition. Each audio
 * player is kept in the players map under the id that playAudio returns. Every later audio call
 * looks the player up by that id and does nothing, or returns -1, when the id is unknown.
 * Telephone messages pause running players and resume them when the call ends. A recording result
 * arrives through onActivityResult and goes to the web view under the stored callback id, while
 * one shared speech recognizer is discarded on page finish, reset and destroy.
 */
package dortator.pda.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortator.adr.activity.PictureGalleryActivity;
import dortator.adr.activity.PictureListActivity;
import dortator.adr.app.AppInterface;
import dortator.adr.app.AppPlugin;
import dortator.adr.image.ImageUtils;
import dortator.adr.util.FileHelper;
import dortator.commons.util.ArrayUtils;
import dortator.pda.activity.PictureViewActivity;
import dortator.pda.media.AudioPlayer;
import dortator.pda.media.IflytekSpeechRecognizer;
import dortator.pda.media.MediaUtils;
import dortator.pda.util.Utils;

public class MediaPlugin extends AppPlugin {
	
	/**
	 * Single recognizer reused across speechRecognize calls; it is set to null whenever it is
	 * destroyed so the next call builds a new one.
	 */
	IflytekSpeechRecognizer iflytekSpeechRecognizer;
	/**
	 * Players keyed by the id handed back from playAudio; entries stay until releaseAudio,
	 * onDestroy or onReset removes them.
	 */
	final HashMap<String, AudioPlayer> players = new HashMap<String, AudioPlayer>();
	/**
	 * Players this plugin paused for a ringing or active call, resumed and then cleared when the
	 * phone returns to idle.
	 */
	final List<AudioPlayer> pausedForPhone =  new ArrayList<AudioPlayer>();
	public MediaPlugin(String name, AppInterface apps) {
		super(name, apps);
	}

	@Override
	protected String[] getActions() {
		// Each name here matches public methods of this class; the names in getAsynActions belong
		// to methods that take a callback id as their first argument.
		return new String[]{"stopAudio", "pauseAudio", "seekAudio", "releaseAudio", "getAudioDuration", "getAudioCurrentPosition", "playVideo",
							"viewPicture", "getMediaFileDuration", "stopSpeechRecognize", "createVideoThumbnail" };
	}

	@Override
	protected String[] getAsynActions() {
		return new String[]{"playAudio" , "recordAudio", "speechRecognize"};
	}

	public String playAudio(String file){
		return playAudio(null, file);
	}
	
	/**
	 * The callback id doubles as the player id, so calling again with the same id restarts the
	 * existing player instead of adding a second one; with no callback id a fresh id is generated
	 * and a new player is created.
	 */
	public String playAudio(String callbackId, final String file){
		String id = callbackId;
		if(id==null || id.length()==0)
			id = Utils.createUIID();
		// Only a non-null file is checked for existence; a null file goes to startPlaying as is,
		// the same way onMessage resumes players.
		if(file !=null)
			FileHelper.checkFileExists(file, apps.getActivity(), "播放文件不存在");
		AudioPlayer audio = players.get(id);
		if(audio == null){
			audio = new AudioPlayer(this, id, file, callbackId);
			players.put(id, audio);
		}
		audio.startPlaying(file);
		// The returned id is the key that pauseAudio, stopAudio, seekAudio, the getters and
		// releaseAudio expect.
		return id;
	}
	
	public void pauseAudio(String audioID){
		AudioPlayer audio = players.get(audioID);
		if(audio!=null)
			audio.pausePlaying();
	}

	public void stopAudio(String audioID){
		AudioPlayer audio = players.get(audioID);
		if(audio!=null)
			audio.stopPlaying();
	}

	public void seekAudio(String audioID, int milliseconds){
		AudioPlayer audio = players.get(audioID);
		if(audio!=null)
			audio.seekToPlaying(milliseconds);
	}
	
	public int getAudioCurrentPosition(String audioID){
		AudioPlayer audio = players.get(audioID);
		if(audio!=null)
			return audio.getCurrentPosition();
		// -1 marks an unknown id, keeping it apart from a real position of 0.
		return -1;
	}

	public int getAudioDuration(String audioID){
		AudioPlayer audio = players.get(audioID);
		if(audio!=null)
			return audio.getDuration();
		return -1;
	}

	/**
	 * Returns true only if a player existed for the id.
	 */
	public boolean releaseAudio(String audioID){
		boolean result = false;
		if(players.containsKey(audioID)){
			result = true;
			AudioPlayer audio = players.get(audioID);
			players.remove(audioID);
			// Removing it here keeps a released player from being restarted by a later idle
			// telephone message.
			pausedForPhone.remove(audio);
			audio.destroy();
		}
		
		return result;
	}

	private static final int AUDIO_RECORD_REQUEST_CODE = 1;
	/**
	 * Holds only the latest recording request's callback id, so a second recordAudio before the
	 * first result arrives sends that result to the newer callback.
	 */
	String recordAudioCallbackId;

	public void recordAudio(String callbackId){
		recordAudio(callbackId, null);
	}
	
	public void recordAudio(String callbackId, Map options){
		this.recordAudioCallbackId = callbackId;
		Intent intent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		startActivityForResult(intent, AUDIO_RECORD_REQUEST_CODE);
	}

	public void onFailRecordAudio(String err){
		if(recordAudioCallbackId != null){
			apps.getWebView().sendPluginResult(false, err, recordAudioCallbackId, 0);
		}
	}

	public void onSuccessRecordAudio(String value){
		if(recordAudioCallbackId != null){
			apps.getWebView().sendPluginResult(true, value, recordAudioCallbackId, 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes are ignored; RESULT_OK sends the recording's URI string, or null
		// when the intent has no data, and every other result code reports the same failure.
		if (requestCode == AUDIO_RECORD_REQUEST_CODE){
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = intent.getData();
				onSuccessRecordAudio(uri==null ? null : uri.toString());
			} else if (resultCode == Activity.RESULT_CANCELED) {
				onFailRecordAudio("Did not complete!");
			} else {
				onFailRecordAudio("Did not complete!");
		    }
		}
	}

	public void playVideo(String url){
		playVideo(url, null);
	}
	
	public void playVideo(String url, Map options){
		if(url.startsWith("content://localfile.")){
			String localFilePrfix = "content://localfile."+apps.getActivity().getPackageName()+"/";
			if(url.startsWith(localFilePrfix)){
				url = new File(url.substring(localFilePrfix.length()-1)).toURI().toString();
			}
		}
		FileHelper.checkFileExists(url, apps.getActivity(), "播放文件不存在");
		Intent intent = new Intent(Intent.ACTION_VIEW);
        if(url !=null)
        	intent.setDataAndType(Uri.parse(url), "video/*");
        else
        	intent.setType("video/*");
        apps.getContext().startActivity(intent);  
	}
	
	public void viewPicture(Object url){
		viewPicture(url, null);
	}
	
	/**
	 * A string goes to viewPictureUrl, an array is converted to strings and shown as a set, and
	 * any other type, null included, throws.
	 */
	public void viewPicture(Object url, Map options){
		if(url instanceof String)
			viewPictureUrl((String)url, options);
		else if(url instanceof Object[])
			viewPictures(ArrayUtils.toTypeArray((Object[])url, String.class), options);
		else
			throw new IllegalArgumentException("无效URL :" + url);
	}

	private void viewPictureUrl(String url, Map options) {
		String[] urlA = null;
        // Treated as local when there is no scheme, when it contains file:/, or when it is a
        // content URI; other URLs such as http go straight to MediaUtils.
        if(url.indexOf("://")<0 || url.indexOf("file:/")>=0 || url.startsWith("content://")){//file路径
            String filePath = FileHelper.getRealPath(url, apps.getActivity());
            File file = new File(filePath);
            // A directory is expanded into file URIs of its entries and shown as a set; a local
            // path that is neither directory nor file throws.
            if(file.isDirectory()){
                File[] files = file.listFiles();
                urlA = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    urlA[i] = Uri.fromFile(files[i]).toString();
				}
            }else if(!file.isFile())
                throw new IllegalArgumentException("图片文件不存在");
        }
        
        if(urlA == null)
    		MediaUtils.viewPicture(Uri.parse(url), apps.getContext());
        else
    		viewPictures(urlA, options);
	}
	
	private void viewPictures(String[] urlA, Map options) {
		if(urlA != null){
			for (int i = 0; i < urlA.length; i++) {
				// A null entry throws before any activity is started.
				if(urlA[i] == null)
					throw new IllegalArgumentException("图片地址不能为空");
				FileHelper.checkFileExists(urlA[i], apps.getActivity(), "图片文件不存在");
			}
		    // ViewMode 2 opens PictureViewActivity, 1 the gallery, anything else the list; the
		    // default 0 becomes 1 when there is exactly one picture, so a single image opens in
		    // the gallery.
		    int viewMode = Utils.getInt(options, "ViewMode", 0);
	        if(viewMode==0 && urlA.length==1)
	            viewMode = 1;
	        Intent intent;
	        if(viewMode == 2) {
                intent = new Intent (apps.getActivity(), PictureViewActivity.class);
            }else if(viewMode == 1) {
                intent = new Intent (apps.getActivity(), PictureGalleryActivity.class);
            }else {
                intent = new Intent (apps.getActivity(), PictureListActivity.class);
            }
	        intent.putExtra("ImageURLS", urlA);
	        // SelectedIdx is passed only to the gallery and only when above 0, so an index of 0
	        // adds no extra.
	        if(viewMode == 1){
	        	int selectedIdx = Utils.getInt(options, "SelectedIdx", 0);
	        	if(selectedIdx>0)
	        		intent.putExtra("SelectedIdx", selectedIdx);
	        }
	        apps.getContext().startActivity(intent);
		}
	}

	/**
	 * Only telephone messages are handled, and null is returned for every message.
	 */
	@Override
	public Object onMessage(String id, Object data) {
		if(id.equals("telephone")){
			if ("ringing".equals(data) || "offhook".equals(data)) {
	            for (AudioPlayer audio : players.values()) {
	                // Only players running at that moment are paused and remembered, so ones
	                // already paused stay paused after the call.
	                if (audio.getState() == AudioPlayer.STATE.MEDIA_RUNNING.ordinal()) {
	                	pausedForPhone.add(audio);
	                    audio.pausePlaying();
	                }
	            }
	        } else if ("idle".equals(data)) {
	    		for (AudioPlayer audio : pausedForPhone) {
					audio.startPlaying(null);
				}
	            // Clearing after the resume loop means a repeated idle message restarts nothing.
	            pausedForPhone.clear();
	        }
		}
		return null;
	}

	/**
	 * Destroys every player and the recognizer and empties both collections; onReset runs this
	 * same teardown.
	 */
	@Override
	public void onDestroy() {
		for (AudioPlayer audio : players.values()) {
			audio.destroy();
		}
		players.clear();
		pausedForPhone.clear();
		if(iflytekSpeechRecognizer != null){
			iflytekSpeechRecognizer.destroy();
			iflytekSpeechRecognizer = null;
		}
	}
	
	/**
	 * Only the recognizer is dropped when a page finishes; audio players and their ids survive
	 * page loads.
	 */
	@Override
	protected void onPageFinished(){
		if(iflytekSpeechRecognizer != null){
			iflytekSpeechRecognizer.destroy();
			iflytekSpeechRecognizer = null;
		}
	}
	
	@Override
	public void onReset() {
		onDestroy();
	}
	
	public void speechRecognize(String callbackID, String apiid, boolean showDialog){
		speechRecognize(callbackID, apiid, showDialog, null);
	}
	
	/**
	 * System.gc runs first, and a recognizer whose login status is -1 is destroyed so a new one is
	 * built. Creation and start happen on the UI thread after stopping any running recognition; an
	 * existing recognizer is reused, so apiid takes effect only when a new one is created.
	 */
	public void speechRecognize(final String callbackID, final String apiid, final boolean showDialog, final Map<String,Object> options){
		System.gc();
		if(iflytekSpeechRecognizer!=null && iflytekSpeechRecognizer.getLoginStatus()==-1){
			iflytekSpeechRecognizer.destroy();
			iflytekSpeechRecognizer = null;
		}
		Runnable run = new Runnable() {

			@Override
			public void run() {
				stopSpeechRecognize();
				if(iflytekSpeechRecognizer == null)
					iflytekSpeechRecognizer = new IflytekSpeechRecognizer(apiid, apps);
				iflytekSpeechRecognizer.startRecognizer(callbackID, showDialog, options);
			}
		};
		apps.getActivity().runOnUiThread(run);
	}
	
	public void stopSpeechRecognize(){
		if(iflytekSpeechRecognizer != null)
			iflytekSpeechRecognizer.stopRecognizer();
	}

	/**
	 * Drops the reference without calling destroy, so the next speechRecognize creates a new
	 * recognizer.
	 */
	public void clearIflytekSpeechRecognizer(){
		iflytekSpeechRecognizer = null;
	}
	
	public long getMediaFileDuration(String filePath){
		return ImageUtils.getMediaDuration(apps.getActivity(), filePath);
	}
	
	public String createVideoThumbnail(String srcFile)throws IOException{
		return createVideoThumbnail(srcFile, 20);
	}
	
	/**
	 * Writes the thumbnail to the resolved source path with .thumbnail.jpg appended, so
	 * /data/v.mp4 yields /data/v.mp4.thumbnail.jpg, replacing any earlier file; the one-argument
	 * form uses quality 20.
	 */
	public String createVideoThumbnail(String srcFile, int quality)throws IOException{
		srcFile = FileHelper.getRealPath(srcFile, apps.getActivity());
        String targetFile = srcFile + ".thumbnail.jpg";
        FileOutputStream os = new FileOutputStream(targetFile);
        // The stream is closed in finally even when thumbnail creation throws, and that exception
        // still propagates.
        try{
        	ImageUtils.createVideoThumbnail(srcFile, quality, os);
        }finally{
        	os.close();
        }
		return targetFile;
	}
}
