/*
 * Stands in for the device's media scanner (part of the system's MediaProvider).
 * Why: on a device the scanner reads each audio file's tags and length into the media store when a
 * file appears or an app asks for it (MediaScannerConnection.scanFile, ACTION_MEDIA_SCANNER_SCAN_FILE);
 * under Robolectric nothing does: ShadowMediaScannerConnection.scanFile only records the paths.
 * This one reads the tags (title, artist, album, genre, year, track), the length and an embedded
 * cover with jaudiotagger and writes them into the store (host.MediaStoreStandIn) through the
 * ContentResolver. A file without tags gets its file name as title and "<unknown>" artist and album.
 */
package host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaScan {

    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final List<String> AUDIO_TYPES = Arrays.asList("mp3", "m4a", "ogg", "flac", "wav", "wma", "aac");
    private static final Logger JAUDIOTAGGER = Logger.getLogger("org.jaudiotagger");

    static {
        JAUDIOTAGGER.setLevel(Level.OFF);
    }

    private MediaScan() {
    }

    /** Scans every audio file in the folder and its subfolders; returns their store URIs. */
    public static List<Uri> scanFolder(Context context, File folder) {
        List<Uri> uris = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) {
            return uris;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                uris.addAll(scanFolder(context, file));
            } else if (AUDIO_TYPES.contains(extension(file.getName()))) {
                uris.add(scanFile(context, file));
            }
        }
        return uris;
    }

    /**
     * Scans one file as the device's scanner does: adds or updates its row (found by _data), or removes
     * the row when the file is gone (then returns null).
     */
    public static Uri scanFile(Context context, File file) {
        ContentResolver resolver = context.getContentResolver();
        String path = file.getAbsolutePath();
        Long id = null;
        try (Cursor c = resolver.query(AUDIO, new String[]{"_id"}, "_data = ?", new String[]{path}, null)) {
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
            }
        }
        if (!file.isFile()) {
            resolver.delete(AUDIO, "_data = ?", new String[]{path});
            return null;
        }
        ContentValues values = new ContentValues();
        Artwork art = read(file, values);
        Uri uri;
        if (id == null) {
            uri = resolver.insert(AUDIO, values);
        } else {
            uri = ContentUris.withAppendedId(AUDIO, id);
            resolver.update(uri, values, null, null);
        }
        if (art != null && art.getBinaryData() != null) {
            saveArt(context, uri, art.getBinaryData());
        }
        return uri;
    }

    /** Scans the paths the app handed to MediaScannerConnection.scanFile (recorded by Robolectric) and forgets them. */
    public static List<Uri> scanRequested(Context context) {
        List<Uri> uris = new ArrayList<>();
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            uris.add(scanFile(context, new File(path)));
        }
        ShadowMediaScannerConnection.reset();
        return uris;
    }

    /** The file's length in milliseconds, 0 when it can't be read. */
    public static int lengthMs(File file) {
        try {
            return (int) Math.round(AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Fills the row's values from the file; returns its embedded cover, if any. */
    private static Artwork read(File file, ContentValues v) {
        String name = file.getName();
        String title = null, artist = null, album = null, genre = null, year = null, track = null;
        Artwork art = null;
        int duration = 0;
        try {
            AudioFile audio = AudioFileIO.read(file);
            duration = (int) Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = tag.getFirst(FieldKey.TITLE);
                artist = tag.getFirst(FieldKey.ARTIST);
                album = tag.getFirst(FieldKey.ALBUM);
                genre = tag.getFirst(FieldKey.GENRE);
                year = tag.getFirst(FieldKey.YEAR);
                track = tag.getFirst(FieldKey.TRACK);
                art = tag.getFirstArtwork();
            }
        } catch (Exception e) {
            // not readable: the file name and "<unknown>" stand for its tags, as on a device
        }
        v.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Audio.Media.SIZE, file.length());
        v.put(MediaStore.Audio.Media.MIME_TYPE, mimeType(name));
        v.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(MediaStore.Audio.Media.DURATION, duration);
        v.put(MediaStore.Audio.Media.TITLE, empty(title) ? name.replaceFirst("\\.[^.]*$", "") : title);
        v.put(MediaStore.Audio.Media.ARTIST, empty(artist) ? MediaStore.UNKNOWN_STRING : artist);
        v.put(MediaStore.Audio.Media.ALBUM, empty(album) ? MediaStore.UNKNOWN_STRING : album);
        v.put(MediaStore.Audio.Media.GENRE, empty(genre) ? null : genreName(genre));
        v.put(MediaStore.Audio.Media.YEAR, number(year));
        v.put(MediaStore.Audio.Media.TRACK, number(track));
        return art;
    }

    /** ID3v1 genres come as "(13)" or "13": the scanner shows their names. */
    private static String genreName(String genre) {
        Matcher m = Pattern.compile("^\\(?(\\d+)\\)?(.*)$").matcher(genre.trim());
        if (m.matches()) {
            if (!m.group(2).trim().isEmpty()) {
                return m.group(2).trim();
            }
            String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(m.group(1)));
            return name != null ? name : genre;
        }
        return genre;
    }

    /** The leading number of "2015-03-01" or "3/12", or null. */
    private static Integer number(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(text);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    /** Writes the cover into the app's cache and enters it as the album's art unless the album has art. */
    private static void saveArt(Context context, Uri song, byte[] data) {
        ContentResolver resolver = context.getContentResolver();
        long albumId;
        try (Cursor c = resolver.query(song, new String[]{"album_id"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return;
            }
            albumId = c.getLong(0);
        }
        Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        try (Cursor c = resolver.query(art, null, null, null, null)) {
            if (c != null && c.getCount() > 0) {
                return;
            }
        }
        File file = new File(new File(context.getCacheDir(), "albumthumbs"), String.valueOf(albumId));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (Exception e) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("album_id", albumId);
        v.put("_data", file.getAbsolutePath());
        resolver.insert(Uri.parse("content://media/external/audio/albumart"), v);
    }

    private static String mimeType(String name) {
        switch (extension(name)) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "ogg": return "audio/ogg";
            case "flac": return "audio/flac";
            case "wav": return "audio/x-wav";
            default: return "audio/*";
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
