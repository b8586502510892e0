/*
 * Base class for services that turn a media source into a playable one, chosen by the URL's
 * protocol prefix. The public prepareMediaSource records the listener and call id, then either
 * runs the protected hook directly (mode 0), runs it on the current thread and leaves delivery to
 * the subclass (mode 2), or runs it in an AsyncTask (any other mode). Results pass through
 * postPreparedMediaSource, which delivers only for the latest call id and clears the listener so
 * it fires once. The fields state, prepareMediaSourceListener, prepareMediaSourceCallid and
 * _currentPrepareTask are shared between the request and its later callbacks.
 */
package dortator.adr.media;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import dortator.adr.api.ActivityAware;
import dortator.commons.util.ArrayUtils;

/**
 * 视频播放准备
 */
abstract public class MediaDataSourcePrepare {
	protected int state;
	protected OnMediaSourcePrepared prepareMediaSourceListener;
	/**
	 * -1 means no pending request; real ids must be zero or more.
	 */
	protected int prepareMediaSourceCallid=-1;
	final/*是否异步准备*/protected int asynPrepare;
	final/*当前支持处理的协议前缀("://"之前字符串)*/protected String[] acceptProtocols;
	protected MediaDataSourcePrepare(/*是否异步准备*/int asynPrepare, String/*当前支持处理的协议前缀("://"之前字符串)*/acceptProtocols){
		this.asynPrepare=asynPrepare;
		this.acceptProtocols=new String[]{acceptProtocols};
	}
	protected MediaDataSourcePrepare(/*是否异步准备*/int asynPrepare, String/*当前支持处理的协议前缀("://"之前字符串)*/[] acceptProtocols){
		this.asynPrepare=asynPrepare;
		this.acceptProtocols=acceptProtocols;
	}
	/**
	 * Task of the newest threaded request; onPostExecute compares against it to drop results from
	 * superseded tasks.
	 */
	private PrepareMediaSourceTask _currentPrepareTask;
	/**
	 * 取消异步准备
	 */
	public void/*取消异步准备*/cancelPrepare() {
		// Clearing the listener and call id makes any later post for the old request a no-op.
		state=STAT_IDLE;
		prepareMediaSourceListener=null;
		prepareMediaSourceCallid=-1;
		if(_currentPrepareTask!=null) {
			_currentPrepareTask.cancel(true);
			_currentPrepareTask=null;
		}
	}
	/**
	 * 获取准备状态
	 * @return STAT_*
	 */
	public int getState() {
		return state;
	}
	/**
	 * 准备数据源
	 * @param dataSource
	 * @return
	 * @throws Throwable
	 */
	protected MediaDataSource prepareMediaSource(MediaDataSource dataSource) throws Throwable {
		// Default hook returns null, which postPreparedMediaSource reports as error 8001.
		return null;
	}
	/**
	 * 判断是否异步生成流媒体地址， 默认0
	 * @return 0=否 1=分配线程异步 2=当前线程异步
	 */
	public int isAsynPrepare() {
		return asynPrepare;
	}
	protected void postPreparedMediaSource(MediaDataSource dataSource, int callid){
		final OnMediaSourcePrepared prepareMediaSourceListener=this.prepareMediaSourceListener;
		// A result for an older call id is ignored; the listener is cleared before it is called,
		// so a second post for the same id does nothing.
		if(prepareMediaSourceListener!=null&&callid==this.prepareMediaSourceCallid){
			this.prepareMediaSourceListener=null;
			// A null result or a null or empty URL is error 8001; a type-1 frame source has no
			// URL, so it also lands here.
			if(dataSource==null||dataSource.getUrl()==null||dataSource.getUrl().isEmpty()){
				prepareMediaSourceListener.onMediaSourcePrepareError(callid,8001, 0);
			}else{
				state=STAT_PREPARED;
				prepareMediaSourceListener.onMediaSourcePrepared(callid, dataSource);
			}
			// STAT_PREPARED holds only while the listener runs; afterwards the state is back to
			// idle.
			state=STAT_IDLE;
		}
	}
	/**
	 * 准备数据源转有效URL
	 * @param dataSource 传递数据
	 * @param prepareMediaSourceListener 回调
	 * @param callid 唯一回调id
	 */
	public final void prepareMediaSource(MediaDataSource dataSource/*准备数据源*/,
			OnMediaSourcePrepared prepareMediaSourceListener/*低配回调*/,
			int callid/*唯一回调id*/) {
		// Negative ids are reserved because -1 marks no pending request.
		if(callid<0){//id<0保留
			throw new AssertionError();
		}
		// Dropping the old task reference makes its onPostExecute skip delivery, so only this
		// request can answer.
		this._currentPrepareTask=null;
		this.prepareMediaSourceCallid=callid;
		state=STAT_PREPARING;
		this.prepareMediaSourceListener=prepareMediaSourceListener;
		if(asynPrepare==0){//直接返回数据
			MediaDataSource _newDataSource=null;
			try {
				_newDataSource = prepareMediaSource(dataSource);
			}catch(Throwable ex){ex.printStackTrace();}
			postPreparedMediaSource(_newDataSource,callid);
		}else{
			if(asynPrepare==2){//当前线程异步
				try {
					// Mode 2: the return value is discarded, so a result reaches the listener only
					// if the subclass calls postPreparedMediaSource itself; a throw is reported
					// with code 0.
					prepareMediaSource(dataSource);
				}catch(Throwable ex){onMediaPrepareError(null, ex);}
			}else{//分配线程异步
				PrepareMediaSourceTask task=new PrepareMediaSourceTask(callid);
				this._currentPrepareTask=task;//开启任务线程转换
				task.execute(dataSource);
			}
		}
	}
	public void stopPlayService() {};
	/**
	 * With no Activity the listener is called on the current thread; otherwise on the UI thread,
	 * where the fields are read at run time, so a cancelPrepare in between suppresses the call.
	 */
	protected void onMediaPrepareError(Activity ctx, Throwable ex) {
		ex.printStackTrace();
		if(ctx==null) {
			if(prepareMediaSourceListener!=null) {
				final OnMediaSourcePrepared prepareMediaSourceListener=this.prepareMediaSourceListener;
				prepareMediaSourceListener.onMediaSourcePrepareError(
						prepareMediaSourceCallid,0, 0);
			}
		}else {
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(prepareMediaSourceListener!=null){
						prepareMediaSourceListener.onMediaSourcePrepareError(
								prepareMediaSourceCallid,0, 0);
					}
				}});
		}
	}
	public void destroy() {}
	/**
	 * 异步准备状态
	 */
	public static final int STAT_IDLE=0, STAT_PREPARING=1, STAT_PREPARED=2,
			STAT_CANCELED=-1;
	public static interface OnMediaSourcePrepared{
		void onMediaSourcePrepared(int callid, MediaDataSource dataSource);
		void onMediaInfo(int callid, int what, int extra);
		void onMediaSourcePrepareError(int callid, int what, int extra);
	}
	/**
	 * Runs the hook in doInBackground and delivers in onPostExecute, keeping the call id it was
	 * created with.
	 */
	class PrepareMediaSourceTask extends AsyncTask<MediaDataSource, Object, MediaDataSource>{
		final int callid;
		PrepareMediaSourceTask(int callid){
			this.callid=callid;
		}
		@Override
		protected MediaDataSource doInBackground(MediaDataSource... dataSources) {
			// A missing argument or an exception yields null, reported as error 8001.
			if(dataSources!=null&&dataSources.length!=0&&dataSources[0]!=null){
				try {
					return prepareMediaSource(dataSources[0]);
				}catch(Throwable ex){ex.printStackTrace();}
			}
			return null;
		}
		@Override
		protected void onPostExecute(MediaDataSource result) {
			// Delivers only if no newer request or cancel has replaced this task.
			if(_currentPrepareTask==this){
				postPreparedMediaSource(result, callid);
				_currentPrepareTask=null;
			}
		}
	}

	/**
	 * 判断数据源URL的协议是否为当前支持处理的协议
	 * @param dataSource 数据源
	 * @return true为当前服务实现类实现处理
	 */
	public boolean acceptMediaSource(MediaDataSource dataSource) {
		// Takes the text before "://" as the protocol and compares it case-sensitively with each
		// accepted prefix; a URL needs a non-empty scheme followed by "//".
		if(acceptProtocols!=null){
			final String url=dataSource==null?null:dataSource.getUrl();
			int p;
			if(url!=null&&(p=url.indexOf(':'))>0&&p<url.length()-2
			&&url.charAt(p+1)=='/'&&url.charAt(p+2)=='/'){
				int i=acceptProtocols.length;
				while(i-->0){
					String acceptProtocol=acceptProtocols[i];
					if(p==acceptProtocol.length()
					&&url.regionMatches(false, 0, acceptProtocols[i], 0, p)){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 析取URL主机名和路径，如protocol://host:port/path.. -> host:port/path..
	 * @param url
	 * @return
	 */
	protected static String extraceUrlHostAndPath(String url){
		if(url.contains("://")){
			final int p=url.indexOf('?');
			return p>0?url.substring(0, p).split("://",2)[1]:
				url.split("://",2)[1];
		}
		return "";
	}

	/**
	 * Keeps an instance of clazz bound to ctx in msFactories: returns when one exists, destroys
	 * any instance of clazz bound to another Activity, then builds one through clazz's public
	 * constructor taking an Activity. clazz must implement ActivityAware; reflection failures are
	 * rethrown as RuntimeException.
	 */
	protected static void init(Activity ctx, MediaDataSourcePrepares msFactories, Class<? extends MediaDataSourcePrepare> clazz) {
		MediaDataSourcePrepare[] mediaSourceFactories= msFactories.getMediaDataSourcePrepares();
		if(mediaSourceFactories!=null) {
			for(int i=0;i<mediaSourceFactories.length;i++) {
				if(mediaSourceFactories[i].getClass()==clazz){
					if(((ActivityAware)(mediaSourceFactories[i])).getActivity()==ctx){
						return;
					}else{
						mediaSourceFactories[i].destroy();
						mediaSourceFactories= ArrayUtils.removeElement(MediaDataSourcePrepare.class,mediaSourceFactories,mediaSourceFactories[i]);
					}
				}
			}
		}
		try{
			Constructor<?> constructor = clazz.getConstructor(new Class[]{Activity.class});
			Log.d("MediaDataSourcePrepare","新注册 "+clazz+"...");
			msFactories.registerMediaSourcePrepare((MediaDataSourcePrepare) constructor.newInstance(new Object[]{ctx}));
		}catch(NoSuchMethodException|SecurityException|InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException ex){
			throw new RuntimeException(ex);
		}
	}
}
