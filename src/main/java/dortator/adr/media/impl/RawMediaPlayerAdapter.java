/*
 * Factory that makes the media layer build a RawMediaPlayer bound to the given context.
 */
package dortator.adr.media.impl;

import android.content.Context;

import dortator.adr.media.IMediaPlayer;
import dortator.adr.media.MediaPlayerAdapter;

public class RawMediaPlayerAdapter extends MediaPlayerAdapter {
    @Override
    public IMediaPlayer createMediaPlayer(Context ctx) {
        return new RawMediaPlayer(ctx);
    }
}
