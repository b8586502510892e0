package dortator.adr.media;

import dortator.adr.image.ImageData;

/**
 * 视频帧数据缓冲池
 */
public class VideoDataBuffer implements VideoDataSource, VideoDataTarget{
	/**
	 * This is a ring of 16 slots, and indexes wrap with the mask 15.
	 */
	final int BufferSizeBits=4;
	final int MaxBufferSize=1<<BufferSizeBits;
	final int MaxBufferSizeM=MaxBufferSize-1;
	final ImageData[] buffers=new ImageData[MaxBufferSize];
	int startPos,endPos;
	/* 清理缓冲 */
	public void clear() {
		synchronized(this) {
			startPos=endPos=0;
			for(int i=0;i<buffers.length;i++) {
				buffers[i]=null;
			}
		}
	}
	/*
	 * 投入帧数据
	 */
	@Override
	public void putVideoImage(ImageData imageData) {
		if(imageData!=null) {
			synchronized(this) {
				// When full, the oldest frame is dropped, so putVideoImage never blocks.
				if(startPos==endPos&&buffers[startPos]!=null) {
					startPos=(startPos+1)&MaxBufferSizeM;
				}
				buffers[endPos]=imageData;
				endPos=(endPos+1)&MaxBufferSizeM;
				try{
					this.notifyAll();
				}catch(Throwable ex) {}
			}
		}
	}
	/**
	 * 获得下一帧
	 */
	@Override
	public ImageData nextVideoImage() {
		// Blocks until a frame arrives. An interrupt ends the wait with null, the end of frames,
		// and stays set on the thread.
		synchronized(this) {
			ImageData imageData;
			for(;;) {
				if((imageData=buffers[startPos])!=null) {
					buffers[startPos]=null;
					startPos=(startPos+1)&MaxBufferSizeM;
					return imageData;
				}else {
					try{
						this.wait();
					}catch(InterruptedException ex) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}
	}

}
