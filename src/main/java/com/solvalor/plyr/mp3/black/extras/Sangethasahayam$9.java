package com.solvalor.plyr.mp3.black.extras;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Runs the action picked from one song's item menu. Each action gets a one-element array holding
 * songId.
 */
final class Sangethasahayam$9 implements DialogInterface.OnClickListener {
    final Context context;
    final long songId;
    final String name;

    Sangethasahayam$9(Context context, long songId, String name) {
        this.context = context;
        this.songId = songId;
        this.name = name;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The indexes must match the order of the menu items. Cases 3 to 6 and unknown indexes
        // return without dismissing the dialog here.
        switch (which) {
            case 0:
                // Posting makes playback run after this click returns. new Handler() needs a
                // Looper on the calling thread.
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        Sangethasahayam.playAll(context, new long[]{songId}, 0);
                    }
                });
                break;
            case 1:
                Sangethasahayam.addToCurrentPlaylist(this.context, new long[]{songId}, 2);
                break;
            case 2:
                Sangethasahayam.addToCurrentPlaylist(this.context, new long[]{songId}, 3);
                break;
            case 3:
                // Cases 3 and 5 require the context to be an Activity.
                Sangethasahayam.addToPlaylist((Activity) this.context, new long[]{songId});
                return;
            case 4:
                Sangethasahayam.sendSongbyId(this.context, new long[]{songId});
                return;
            case 5:
                Sangethasahayam.deleteSongsByIds((Activity) this.context, new long[]{songId});
                return;
            case 6:
                Sangethasahayam.cutSong(this.context, songId);
                return;
            case 7:
                Sangethasahayam.setRingtone(this.context, songId, name);
                break;
            case 8:
                Sangethasahayam.getSongDetailsFrmId(this.context, songId);
                break;
            default:
                return;
        }
        dialog.dismiss();
    }
}
