package com.solvalor.plyr.mp3.black.thudakam;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;

import com.solvalor.plyr.mp3.black.IMediaPlaybackService;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;

/**
 * Plays the audio file or content URI of a view intent through the service, shows the
 * now-playing screen and finishes.
 */
public class A_openwith extends AppCompatActivity implements ServiceConnection {

    private Sangethasahayam.ServiceToken mToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToken = Sangethasahayam.bindToService(this, this);
        if (mToken == null) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Sangethasahayam.unbindFromService(mToken);
        super.onDestroy();
    }

    /**
     * A media-store content URI is played by its file path, so that the song keeps its tags;
     * other content URIs (a FileProvider's, say) go to the player as they are.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Uri uri = getIntent().getData();
        if (uri != null) {
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : abyutils.getRealPathFromURI(this, uri);
            try {
                IMediaPlaybackService playback = IMediaPlaybackService.Stub.asInterface(service);
                playback.openFile(path != null ? path : uri.toString());
                playback.play();
                startActivity(new Intent(this, MediaPlaybackActivity.class));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        finish();
    }
}
