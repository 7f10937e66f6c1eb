/*
 * Stands in for Android's media store (the system's MediaProvider, authority "media").
 * Why: on a device the system provides it; under Robolectric only FakeMediaProvider is there, with
 * one files table and no albums, artists, genres, playlist members or album art, which the app reads.
 * This one keeps the store in an in-memory SQLite database and answers the URIs and columns of
 * android.provider.MediaStore that the app uses: audio media (+/id), albums and artists (views over
 * the audio rows), genres and their members, playlists (+/id) and their members, albumart/<album id>,
 * images (the gallery pick of the art editor), the search suggestions of res/xml/searchable.xml and
 * the media scanner's state (MediaStore.getMediaScannerUri()).
 * Every volume name (external, external_primary, internal) is the same store. Like the store of the
 * older Android versions the app was written for, deleting a row leaves the file alone.
 * Registered by host.Host.prepare() with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
package host;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Keeps a media store in one SQLite database built by onCreate, where albums, artists, genres and
 * playlist members are views over the audio table rather than tables of their own. query, update
 * and delete pass each URI through MATCHER and where(), which picks the table and puts the ids
 * from the path ahead of the caller's selection; query then swaps in the view for album, artist,
 * genre and member URIs. Inserts and updates of audio rows run fixup, which gives rows with the
 * same album, artist or genre name the same id from the names table, so the views group them.
 * Writes are synchronized, and those that change rows notify observers of the "external" path as
 * well as of the URI itself.
 */
public class MediaStoreStandIn extends ContentProvider {

    /** The columns of an audio row (besides _id). */
    static final String[] AUDIO_COLUMNS = {
            "_data TEXT", "_display_name TEXT", "_size INTEGER", "mime_type TEXT",
            "title TEXT", "title_key TEXT", "artist TEXT", "artist_id INTEGER", "artist_key TEXT",
            "album TEXT", "album_id INTEGER", "album_key TEXT", "album_artist TEXT", "composer TEXT",
            "genre TEXT", "genre_id INTEGER", "genre_key TEXT", "duration INTEGER", "track INTEGER",
            "year INTEGER", "date_added INTEGER", "date_modified INTEGER", "bookmark INTEGER",
            "is_music INTEGER DEFAULT 1", "is_podcast INTEGER DEFAULT 0", "is_ringtone INTEGER DEFAULT 0",
            "is_alarm INTEGER DEFAULT 0", "is_notification INTEGER DEFAULT 0"};

    private static final int AUDIO = 1, AUDIO_ID = 2, AUDIO_ID_GENRES = 3, ALBUMS = 4, ALBUMS_ID = 5,
            ARTISTS = 6, ARTISTS_ID = 7, GENRES = 8, GENRES_ID = 9, GENRE_MEMBERS = 10, PLAYLISTS = 11,
            PLAYLISTS_ID = 12, PLAYLIST_MEMBERS = 13, PLAYLIST_MEMBERS_ID = 14, ALBUMART = 15,
            ALBUMART_ID = 16, SEARCH = 17, IMAGES = 18, IMAGES_ID = 19, MEDIA_SCANNER = 20;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/media/#", "audio/media/#/genres", "audio/albums",
                "audio/albums/#", "audio/artists", "audio/artists/#", "audio/genres", "audio/genres/#",
                "audio/genres/#/members", "audio/playlists", "audio/playlists/#",
                "audio/playlists/#/members", "audio/playlists/#/members/#", "audio/albumart",
                "audio/albumart/#", "audio/search/" + SearchManager.SUGGEST_URI_PATH_QUERY, "images/media",
                "images/media/#"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + paths[i], i + 1);
        }
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/media_scanner", MEDIA_SCANNER);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder audio = new StringBuilder("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        StringBuilder members = new StringBuilder("CREATE VIEW playlist_audio AS SELECT m._id AS _id, "
                + "m.audio_id AS audio_id, m.playlist_id AS playlist_id, m.play_order AS play_order");
        for (String column : AUDIO_COLUMNS) {
            String name = column.substring(0, column.indexOf(' '));
            audio.append(", ").append(column);
            members.append(", a.").append(name).append(" AS ").append(name);
        }
        db.execSQL(audio.append(")").toString());
        db.execSQL(members.append(" FROM playlist_members m JOIN audio a ON a._id = m.audio_id").toString());
        db.execSQL("CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE (kind, name))");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, "
                + "date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, "
                + "playlist_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, "
                + "title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT a.album_id AS _id, a.album_id AS album_id, a.album AS album, "
                + "a.album_key AS album_key, MAX(a.artist) AS artist, MAX(a.artist_id) AS artist_id, "
                + "MAX(a.artist_key) AS artist_key, COUNT(*) AS numsongs, MIN(a.year) AS minyear, "
                + "MAX(a.year) AS maxyear, MAX(art._data) AS album_art FROM audio a "
                + "LEFT JOIN album_art art ON art.album_id = a.album_id WHERE a.is_music = 1 GROUP BY a.album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, "
                + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
                + "FROM audio WHERE is_music = 1 GROUP BY artist_id");
        db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio "
                + "WHERE genre_id IS NOT NULL GROUP BY genre_id");
        db.execSQL("CREATE VIEW genre_audio AS SELECT *, _id AS audio_id FROM audio WHERE genre_id IS NOT NULL");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == SEARCH) {
            return search(uri, selectionArgs);
        }
        if (match == MEDIA_SCANNER) {
            // MediaStore.getMediaScannerUri(): one row with the volume while a scan runs; scans here finish at once
            return new MatrixCursor(new String[]{MediaStore.MEDIA_SCANNER_VOLUME});
        }
        Where w = where(uri, match, selection, selectionArgs);
        String table = w.table;
        switch (match) {
            case AUDIO_ID_GENRES: table = "genres"; break;
            case ALBUMS: case ALBUMS_ID: table = "albums"; break;
            case ARTISTS: case ARTISTS_ID: table = "artists"; break;
            case GENRES: case GENRES_ID: table = "genres"; break;
            case GENRE_MEMBERS: table = "genre_audio"; break;
            case PLAYLIST_MEMBERS: case PLAYLIST_MEMBERS_ID:
                table = "playlist_audio";
                if (sortOrder == null) sortOrder = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
                break;
        }
        Cursor c = db.query(table, projection, w.selection, w.args, null, null, sortOrder, limit(uri));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Suggestions for the search view: the typed text comes as selectionArgs[0] (searchable.xml has a selection) or as the last path segment. */
    private Cursor search(Uri uri, String[] selectionArgs) {
        String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0]
                : uri.getPathSegments().size() > 4 ? uri.getLastPathSegment() : null;
        String[] columns = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA};
        if (text == null || text.trim().isEmpty()) {
            return new MatrixCursor(columns);
        }
        String like = "%" + text.trim() + "%";
        return db.query("audio", new String[]{"_id", "title AS " + columns[1], "artist AS " + columns[2],
                        "CAST(_id AS TEXT) AS " + columns[3]},
                "is_music = 1 AND (title LIKE ? OR artist LIKE ? OR album LIKE ?)", new String[]{like, like, like},
                null, null, "title_key", limit(uri));
    }

    private static String limit(Uri uri) {
        String limit = uri.getQueryParameter("limit");
        return limit == null ? null : String.valueOf(Integer.parseInt(limit));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues v = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        long id;
        switch (match) {
            case AUDIO:
                audioDefaults(v, now);
                id = db.insert("audio", null, v);
                fixup("_id = ?", new String[]{String.valueOf(id)});
                break;
            case PLAYLISTS:
                if (!v.containsKey("date_added")) v.put("date_added", now);
                if (!v.containsKey("date_modified")) v.put("date_modified", now);
                id = db.insert("playlists", null, v);
                break;
            case PLAYLIST_MEMBERS:
                String playlist = uri.getPathSegments().get(3);
                v.put("playlist_id", playlist);
                if (!v.containsKey("play_order")) {
                    v.put("play_order", DatabaseUtils.longForQuery(db,
                            "SELECT IFNULL(MAX(play_order) + 1, 0) FROM playlist_members WHERE playlist_id = ?",
                            new String[]{playlist}));
                }
                id = db.insert("playlist_members", null, v);
                break;
            case ALBUMART:
                db.insertWithOnConflict("album_art", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                id = v.getAsLong("album_id");
                break;
            case IMAGES:
                if (!v.containsKey("date_added")) v.put("date_added", now);
                id = db.insert("images", null, v);
                break;
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(uri, id);
        notifyChange(result);
        return result;
    }

    /** What the device's store fills in for a new audio row that the values leave out. */
    private static void audioDefaults(ContentValues v, long now) {
        String path = v.getAsString("_data");
        File file = path == null ? null : new File(path);
        if (file != null && !v.containsKey("_display_name")) v.put("_display_name", file.getName());
        if (file != null && !v.containsKey("title")) v.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        if (file != null && !v.containsKey("_size")) v.put("_size", file.length());
        if (file != null && !v.containsKey("duration") && file.isFile()) v.put("duration", MediaScan.lengthMs(file));
        if (!v.containsKey("artist")) v.put("artist", MediaStore.UNKNOWN_STRING);
        if (!v.containsKey("album")) v.put("album", MediaStore.UNKNOWN_STRING);
        if (!v.containsKey("date_added")) v.put("date_added", now);
        if (!v.containsKey("date_modified")) v.put("date_modified", now);
    }

    /** Sets the keys and the album, artist and genre ids of the audio rows from their names. */
    private void fixup(String selection, String[] args) {
        try (Cursor c = db.query("audio", new String[]{"_id", "title", "artist", "album", "genre"},
                selection, args, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                v.put("title_key", MediaStore.Audio.keyFor(c.getString(1)));
                v.put("artist_key", MediaStore.Audio.keyFor(c.getString(2)));
                v.put("album_key", MediaStore.Audio.keyFor(c.getString(3)));
                v.put("artist_id", nameId("artist", c.getString(2)));
                v.put("album_id", nameId("album", c.getString(3)));
                String genre = c.getString(4);
                v.put("genre_key", genre == null ? null : MediaStore.Audio.keyFor(genre));
                v.put("genre_id", genre == null || genre.isEmpty() ? null : nameId("genre", genre));
                db.update("audio", v, "_id = ?", new String[]{c.getString(0)});
            }
        }
    }

    private long nameId(String kind, String name) {
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("name", name == null ? MediaStore.UNKNOWN_STRING : name);
        db.insertWithOnConflict("names", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM names WHERE kind = ? AND name = ?",
                new String[]{kind, v.getAsString("name")});
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        Where w = where(uri, match, selection, selectionArgs);
        ContentValues v = new ContentValues(values);
        switch (match) {
            case AUDIO: case AUDIO_ID: case IMAGES: case IMAGES_ID: case PLAYLIST_MEMBERS: case PLAYLIST_MEMBERS_ID:
                break;
            case PLAYLISTS: case PLAYLISTS_ID:
                if (!v.containsKey("date_modified")) v.put("date_modified", System.currentTimeMillis() / 1000);
                break;
            default:
                throw new UnsupportedOperationException("Update not supported on " + uri);
        }
        int count = db.update(w.table, v, w.selection, w.args);
        if (w.table.equals("audio")) {
            fixup(null, null);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        Where w = where(uri, match, selection, selectionArgs);
        switch (match) {
            case AUDIO: case AUDIO_ID: case PLAYLISTS: case PLAYLISTS_ID: case PLAYLIST_MEMBERS:
            case PLAYLIST_MEMBERS_ID: case ALBUMART: case ALBUMART_ID: case IMAGES: case IMAGES_ID:
                break;
            default:
                throw new UnsupportedOperationException("Delete not supported on " + uri);
        }
        int count = db.delete(w.table, w.selection, w.args);
        // members of deleted songs and playlists go with them
        db.execSQL("DELETE FROM playlist_members WHERE audio_id NOT IN (SELECT _id FROM audio) "
                + "OR playlist_id NOT IN (SELECT _id FROM playlists)");
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO: return MediaStore.Audio.Media.CONTENT_TYPE;
            case AUDIO_ID:
                return DatabaseUtils.stringForQuery(db, "SELECT IFNULL(MAX(mime_type), '') FROM audio WHERE _id = ?",
                        new String[]{uri.getLastPathSegment()});
            case ALBUMART_ID: return "image/*";
            default: return null;
        }
    }

    /** The image of albumart/<album id>, or the file of audio/media/<id> (and images/media/<id>). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String sql;
        switch (MATCHER.match(uri)) {
            case ALBUMART_ID: sql = "SELECT MAX(_data) FROM album_art WHERE album_id = ?"; break;
            case AUDIO_ID: sql = "SELECT MAX(_data) FROM audio WHERE _id = ?"; break;
            case IMAGES_ID: sql = "SELECT MAX(_data) FROM images WHERE _id = ?"; break;
            default: throw new FileNotFoundException("No files supported for " + uri);
        }
        String path = DatabaseUtils.stringForQuery(db, sql, new String[]{uri.getLastPathSegment()});
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** MediaStore.scanFile (what MediaScannerConnection's instance scanFile calls) and scanVolume. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM, MediaScan.scanFile(getContext(), new File(arg)));
        } else if ("scan_volume".equals(method)) {
            // The volume name in arg is ignored: any scan_volume call scans the external storage
            // directory, whereas the device's store scans the volume it is given.
            MediaScan.scanFolder(getContext(), android.os.Environment.getExternalStorageDirectory());
        }
        return out;
    }

    /** The table and the selection a URI stands for: the ids in its path become parameters before the caller's own. */
    private static Where where(Uri uri, int match, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        Where w = new Where();
        String own = null;
        String[] ownArgs = {};
        switch (match) {
            case AUDIO: w.table = "audio"; break;
            case AUDIO_ID: w.table = "audio"; own = "_id = ?"; ownArgs = new String[]{seg.get(3)}; break;
            case AUDIO_ID_GENRES:
                own = "_id IN (SELECT genre_id FROM audio WHERE _id = ?)"; ownArgs = new String[]{seg.get(3)}; break;
            case ALBUMS: case ARTISTS: case GENRES: break;
            case ALBUMS_ID: case ARTISTS_ID: case GENRES_ID: own = "_id = ?"; ownArgs = new String[]{seg.get(3)}; break;
            case GENRE_MEMBERS: own = "genre_id = ?"; ownArgs = new String[]{seg.get(3)}; break;
            case PLAYLISTS: w.table = "playlists"; break;
            case PLAYLISTS_ID: w.table = "playlists"; own = "_id = ?"; ownArgs = new String[]{seg.get(3)}; break;
            case PLAYLIST_MEMBERS:
                w.table = "playlist_members"; own = "playlist_id = ?"; ownArgs = new String[]{seg.get(3)}; break;
            case PLAYLIST_MEMBERS_ID:
                w.table = "playlist_members"; own = "playlist_id = ? AND _id = ?";
                ownArgs = new String[]{seg.get(3), seg.get(5)}; break;
            case ALBUMART: w.table = "album_art"; break;
            case ALBUMART_ID: w.table = "album_art"; own = "album_id = ?"; ownArgs = new String[]{seg.get(3)}; break;
            case IMAGES: w.table = "images"; break;
            case IMAGES_ID: w.table = "images"; own = "_id = ?"; ownArgs = new String[]{seg.get(3)}; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        w.selection = DatabaseUtils.concatenateWhere(own, selection);
        w.args = selectionArgs == null ? ownArgs : DatabaseUtils.appendSelectionArgs(ownArgs, selectionArgs);
        return w;
    }

    private static final class Where {
        String table = "";
        String selection;
        String[] args;
    }

    /** Tells the observers of the URI and of the same URI on the "external" volume. */
    private void notifyChange(Uri uri) {
        List<String> seg = uri.getPathSegments();
        Uri.Builder external = uri.buildUpon().path("external");
        for (int i = 1; i < seg.size(); i++) {
            external.appendPath(seg.get(i));
        }
        getContext().getContentResolver().notifyChange(external.build(), null);
        if (!"external".equals(seg.get(0))) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
