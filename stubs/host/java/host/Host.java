/*
 * Stands in for the device the app runs on (Android's part, done by the system on a phone).
 * Why: under Robolectric the storage permission is denied, external storage is "removed", the media
 * store is Robolectric's FakeMediaProvider, nothing scans music and MediaPlayer knows no file. prepare()
 * sets up what a phone with some music on it has: the storage permissions granted, storage mounted,
 * the media store stand-in (host.MediaStoreStandIn) holding the sample music of stubs/host/music
 * copied to <external storage>/Music and scanned (host.MediaScan), a receiver for
 * ACTION_MEDIA_SCANNER_SCAN_FILE that scans the file it names, and MediaPlayer told each file's length
 * (also of files that appear later, read from the file itself). Each test has a new storage folder,
 * so it also clears the FileProvider's cached roots (a device's storage root never moves).
 */
package host;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private static Application preparedFor;
    private static List<File> music;

    private Host() {
    }

    /** Does the host's part once per test (application); returns the music files copied to external storage. */
    public static List<File> prepare() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == preparedFor) {
            return music;
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // FileProvider keeps its roots in a static cache; a device's storage root never moves, a test's does
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());

        // as on a phone, the Music folder is inside the storage root (Robolectric keeps the two apart)
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        folder.mkdirs();
        File[] samples = sampleFolder().listFiles((dir, name) -> name.endsWith(".mp3"));
        Arrays.sort(samples);
        List<File> copied = new ArrayList<>();
        try {
            for (File sample : samples) {
                File target = new File(folder, sample.getName());
                Files.copy(sample.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                copied.add(target);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot copy the sample music", e);
        }
        MediaScan.scanFolder(app, folder);

        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        for (File file : copied) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(MediaScan.lengthMs(file), 0));
        }

        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MediaScan.scanFile(context, new File(intent.getData().getPath()));
            }
        }, scan);

        preparedFor = app;
        music = copied;
        return copied;
    }

    /** stubs/host/music, found from the working directory (Maven runs in the project root) or above it. */
    private static File sampleFolder() {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/host/music");
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        throw new IllegalStateException("stubs/host/music not found above " + System.getProperty("user.dir"));
    }

    /**
     * The length of a source the app plays that prepare() did not register: a file path, or a content
     * URI (the media store's or the FileProvider's) read through the ContentResolver. Null (MediaPlayer
     * refuses the source) when there is no such audio.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        try {
            File file;
            if (name.startsWith("content:")) {
                file = File.createTempFile("play", ".mp3");
                try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                        .openInputStream(Uri.parse(name)); OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
            } else {
                file = new File(name.startsWith("file:") ? Uri.parse(name).getPath() : name);
            }
            int length = file.isFile() ? MediaScan.lengthMs(file) : 0;
            if (name.startsWith("content:")) {
                file.delete();
            }
            return length > 0 ? new ShadowMediaPlayer.MediaInfo(length, 0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
