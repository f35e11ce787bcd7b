// Stand-in for the com.yhd media player helper: one shared android.media.MediaPlayer. The app
// calls it by short names: p() the instance, q() the player, B(context, name) play the raw
// resource of that base name ("sos.mp3" -> res/raw/sos) or else the asset file, C() stop.
package com.yhd.mediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class MediaPlayerHelper {
    private static final MediaPlayerHelper INSTANCE = new MediaPlayerHelper();
    private final MediaPlayer player = new MediaPlayer();

    public static MediaPlayerHelper p() {
        return INSTANCE;
    }

    public MediaPlayer q() {
        return player;
    }

    public boolean B(Context context, String assetName) {
        int raw = context.getResources().getIdentifier(assetName.replaceFirst("\\.[^.]*$", ""), "raw", context.getPackageName());
        try (AssetFileDescriptor fd = raw != 0 ? context.getResources().openRawResourceFd(raw) : context.getAssets().openFd(assetName)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            player.reset();
            return false;
        }
    }

    public void C() {
        try {
            player.stop();
        } catch (IllegalStateException ignored) {
        }
        player.reset();
    }
}
