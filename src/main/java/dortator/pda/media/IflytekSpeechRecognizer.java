package dortator.pda.media;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Map;

import dortator.adr.app.AppInterface;
import dortator.pda.util.Utils;

/**
 * Speech recognition for MediaPlugin.speechRecognize. The iFlytek SDK cannot be had, so this
 * recognises through the platform's android.speech.SpeechRecognizer (apiid is kept, not used).
 * The recognised text, or the error, is answered once through the callback of startRecognizer.
 */
public class IflytekSpeechRecognizer implements RecognitionListener {
	final String apiid;
	final AppInterface apps;
	SpeechRecognizer recognizer;
	String callbackId;
	ProgressDialog dialog;

	public IflytekSpeechRecognizer(String apiid, AppInterface apps) {
		this.apiid = apiid;
		this.apps = apps;
	}

	/**
	 * @return -1 when the device offers no speech recognition, else 1
	 */
	public int getLoginStatus() {
		return SpeechRecognizer.isRecognitionAvailable(apps.getContext()) ? 1 : -1;
	}

	/**
	 * Must run on the UI thread. options: "language" (e.g. "zh-CN").
	 */
	public void startRecognizer(String callbackId, final boolean showDialog, Map<String, Object> options) {
		this.callbackId = callbackId;
		if (getLoginStatus() == -1) {
			answer(false, "语音识别不可用", SpeechRecognizer.ERROR_CLIENT);
			return;
		}
		final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, apps.getContext().getPackageName());
		String language = Utils.getString(options, "language", null);
		if (language != null) {
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
		}
		// The platform recogniser needs the microphone permission of the app.
		apps.runOnRequestPermissions(4, new String[] { Manifest.permission.RECORD_AUDIO }, new Runnable() {
			@Override
			public void run() {
				listen(intent, showDialog);
			}
		});
	}

	void listen(Intent intent, boolean showDialog) {
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createSpeechRecognizer(apps.getContext());
			recognizer.setRecognitionListener(this);
		}
		if (showDialog) {
			dialog = ProgressDialog.show(apps.getActivity(), null, "请说话…", true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (recognizer != null) {
						recognizer.cancel();
					}
					answer(false, "取消", SpeechRecognizer.ERROR_CLIENT);
				}
			});
		}
		recognizer.startListening(intent);
	}

	/**
	 * Stops listening; what was heard so far is still recognised and answered.
	 */
	public void stopRecognizer() {
		if (recognizer != null) {
			recognizer.stopListening();
		}
	}

	public void destroy() {
		dismissDialog();
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
	}

	void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	void answer(boolean ok, Object value, int cstatus) {
		dismissDialog();
		if (callbackId != null) {
			apps.getWebView().sendPluginResult(ok, value, callbackId, cstatus);
			callbackId = null;
		}
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		answer(true, texts == null || texts.isEmpty() ? "" : texts.get(0), 0);
	}

	@Override
	public void onError(int error) {
		answer(false, "语音识别错误:" + error, error);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
