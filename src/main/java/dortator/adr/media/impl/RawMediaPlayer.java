/*
 * Plays frames supplied by the program instead of decoding media: it keeps the VideoDataSource
 * from the MediaDataSource and the SurfaceHolder from setDisplay. Most playback hooks do nothing
 * or return fixed values: zero size, not playing, position 0 and duration -1. loopVideoDataSource
 * pulls ImageData frames from the video source and paints each onto the surface's canvas. It stops
 * when the source returns null, the canvas can't be locked, or either field or the _drawing flag
 * is cleared. setDisplay and _setDataSource must both have run first, since the loop ends at once
 * when either field is null.
 */
package dortator.adr.media.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import dortator.adr.image.ImageData;
import dortator.adr.image.ImageUtils;
import dortator.adr.logger.Logger;
import dortator.adr.media.IMediaPlayer;
import dortator.adr.media.MediaDataSource;
import dortator.adr.media.VideoDataSource;

public class RawMediaPlayer extends IMediaPlayer {
    /**
     * Frame source read by loopVideoDataSource; it is null when the data source was null or
     * carried no video source, which ends the loop immediately.
     */
    VideoDataSource videoDataSource;
    /**
     * Set only through setDisplay; the loop locks and posts canvases on this holder.
     */
    SurfaceHolder surfaceHolder;

    public RawMediaPlayer(Context ctx){
        super(ctx);
    }

    @Override
    public String getMediaPlayerType() {
        return "raw";
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        surfaceHolder = sh;
    }

    @Override
    protected void _setDataSource(MediaDataSource dataSource) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Only the videoDataSource part of the media source is kept; the URL and headers are
        // ignored by this player.
        videoDataSource = dataSource == null ? null : dataSource.videoDataSource;
    }

    @Override
    protected void _prepare() throws IOException {

    }

    @Override
    protected void _prepareAsync() {

    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {

    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public boolean _isPlaying() {
        return false;
    }

    @Override
    protected void _start() {

    }

    @Override
    protected void _stop() {
    }

    @Override
    protected void _pause() {

    }

    @Override
    public int _getDuration() {
        // Returns -1, the value the platform MediaPlayer uses when no duration is available,
        // rather than 0.
        return -1;
    }

    @Override
    protected int _getCurrentPosition() {
        return 0;
    }

    @Override
    protected void _seekTo(int msec) {

    }

    @Override
    protected void _release() {

    }

    @Override
    protected void _reset() {

    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {

    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Checked before every frame, so clearing it stops drawing after the frame in progress.
     */
    private boolean _drawing;
    /**
     * Runs on the calling thread until a stop condition is met, drawing one frame per iteration.
     */
    void loopVideoDataSource(){
        // One buffer with 64 KiB initial capacity is reset and reused for every frame, so it grows
        // to fit the largest JPEG instead of being reallocated.
        ByteArrayOutputStream encodedJpgStream = new ByteArrayOutputStream(64*1024);
        while(_drawing && videoDataSource != null && surfaceHolder != null){
            ImageData imgData = videoDataSource.nextVideoImage();
            // A null frame means the source has no more images and ends the loop.
            if (imgData == null)
                break;
            //TODO: consider the runtime throw
            Canvas canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas(null);
                // A null canvas means the surface can't be drawn on; the loop ends, and since
                // canvas stays null the finally block posts nothing.
                if (canvas == null)
                    break;
                // Drawing holds the holder's monitor, so other code synchronizing on the same
                // holder can't interleave with a frame.
                synchronized (surfaceHolder) {
                    int imgFormat = imgData.getImageFormat();
                    // Canvas cannot draw YUV data, so the frame is encoded to JPEG at quality 100,
                    // cropped to the part of it inside the surface frame's bounds, and then decoded
                    // back into a Bitmap.
                    if (imgFormat == ImageFormat.NV21 || imgFormat == ImageFormat.YUY2 || imgFormat == ImageFormat.NV16) {
                        // TODO: USE ndk get jpeg stream
                        int orientation = imgData.getOrientation();
                        // The crop is the overlap of surface and frame: a 1080x1920 surface with a
                        // 640x480 frame keeps (0,0,640,480), the whole frame, while a 320x240
                        // surface keeps only the frame's top-left 320x240.
                        Rect rect = new Rect(surfaceHolder.getSurfaceFrame());
                        rect.intersect(0, 0, imgData.getWidth(), imgData.getHeight());
                        encodedJpgStream.reset();
                        imgData.toYuvImage().compressToJpeg(rect, 100, encodedJpgStream);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(encodedJpgStream.toByteArray(), 0, encodedJpgStream.size());
                        // A non-zero orientation rotates the decoded bitmap before it is drawn at
                        // the canvas origin without scaling.
                        if (orientation != 0)
                            bitmap = ImageUtils.getRotatedBitmap(orientation, bitmap, null);
                        canvas.drawBitmap(bitmap, 0, 0, new Paint());
                        // The bitmap's pixel memory is freed right after drawing rather than
                        // waiting for garbage collection, since a new bitmap is made each frame.
                        bitmap.recycle();
                    } else if (imgFormat == ImageFormat.RGB_565) {
                        // TODO: USE ndk draw
                        Logger.i("VideoPalyView", " RGB_565 format");
                    }
                }
            }
            catch(Throwable ex){
                // skip this frame and go on with the next one
            }
            finally {
                // Every canvas that was locked is posted, even when drawing threw, so the surface
                // is unlocked for the next frame.
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
