/*
 * Registry of MediaDataSourcePrepare services for one player view. Services are added by instance
 * or by class, the first registered service that accepts a source handles it, and
 * generatePrepareId hands out the non-negative call ids that prepareMediaSource requires.
 */
package dortator.adr.media;

import android.util.Log;

import dortator.commons.util.ArrayUtils;

/**
 * 视频源准备管理
 */
public class MediaDataSourcePrepares {
	/**
	 * 注册数据源准备
	 * @param mediaDataSourcePrepare 
	 */
	public void registerMediaSourcePrepare(/*视频服务*/MediaDataSourcePrepare mediaDataSourcePrepare){
		if(mediaDataSourcePrepare!=null){
			// A null service is ignored.
			this.mediaSourcePrepares=ArrayUtils.addElement(MediaDataSourcePrepare.class, this.mediaSourcePrepares, mediaDataSourcePrepare,true);
		}
	}

	/**
	 * Destroys every registered service, then empties the registry.
	 */
	public void removeAllMediaSourceFactory() {
		if(this.mediaSourcePrepares!=null) {
			for(int i=0;i<this.mediaSourcePrepares.length;i++) {
				this.mediaSourcePrepares[i].destroy();
			}
		}
		this.mediaSourcePrepares=null;
	}
	/*注册的视频服务*/private MediaDataSourcePrepare[] mediaSourcePrepares;
	public MediaDataSourcePrepare[] getMediaDataSourcePrepares() {
		return mediaSourcePrepares;
	}
	private MediaDataSourcePrepare currentMediaDataSourcePrepare;
	/**
	 * 结束当前解析任务
	 */
	public void cancelCurrentPrepare() {
		// Only a prepare still in progress is cancelled; the reference is cleared either way.
		if(currentMediaDataSourcePrepare!=null
		&&currentMediaDataSourcePrepare.getState()==MediaDataSourcePrepare.STAT_PREPARING){
			currentMediaDataSourcePrepare.cancelPrepare();
		}
		currentMediaDataSourcePrepare=null;
	}
	/**
	 * 负责当前url的处理服务
	 * @param dataSource
	 * @return
	 */
	public MediaDataSourcePrepare lookupMediaDataSourcePrepare(MediaDataSource dataSource){
		// Services are tried in array order and the first that accepts wins; null when none does.
		if(dataSource!=null&&this.mediaSourcePrepares!=null){
			for(int i=0;i<this.mediaSourcePrepares.length;i++){
				if(this.mediaSourcePrepares[i].acceptMediaSource(dataSource))return this.mediaSourcePrepares[i];
			}
		}
		return null;
	}
	/** 注册流地址处理服务 */
	public void registerMediaDataSourcePrepare(Class<? extends MediaDataSourcePrepare> clazz){
		// At most one instance per exact class (getClass equality); the class needs a no-argument
		// constructor, and a failure is only logged.
		if(this.mediaSourcePrepares!=null){
			for(int i=0;i<this.mediaSourcePrepares.length;i++){
				if(this.mediaSourcePrepares[i].getClass()==clazz)return;
			}
		}
		Log.d(TAG, "New-MediaDataSourcePrepare : "+clazz+"/"+(this.mediaSourcePrepares==null?0:this.mediaSourcePrepares.length));
		try{
			this.registerMediaSourcePrepare(clazz.newInstance());
		}catch(Throwable ex){
			Log.e(TAG, "New-MediaDataSourcePrepare : "+clazz,ex);
			ex.printStackTrace();
		}
	}

	/**
	 * 准备线程序号
	 */
	private int _pid;
	public int generatePrepareId() {
		// The mask keeps ids non-negative after overflow: when _pid is Integer.MAX_VALUE the call
		// returns 0x7FFFFFFF and the next one returns 0.
		return _pid++&0x7FFFFFFF;//避免序号值为负数
	}
	final static String TAG="MediaDataSourcePrepares";
}
