/*
 * Plays the default notification sound once through a single shared MediaPlayer: startRing
 * releases any earlier player, then builds, prepares and starts a new one.
 */
package org.lanremex;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * 手机响铃
 * 
 */
public class Ring {
    private static MediaPlayer mediaPlayer = null;

    private static Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * 开始手机响铃
     * 
     * @param context
     */
    public static void startRing(Context context) {

        try {
            if (mediaPlayer != null) {
                System.out.println("mediaPlayer!=null");
                stopRing(mediaPlayer);
            }
            // Any failure from here on is printed and swallowed, and the field keeps the new,
            // possibly unprepared, player.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, ringToneUri);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the given player but does not clear the shared field, so the next startRing hands
     * that released player here again.
     */
    public static void stopRing(MediaPlayer mp) {
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException e) {
                // never prepared, so there is nothing to stop; it is still released
            }
            mp.release();
        }
    }
}
