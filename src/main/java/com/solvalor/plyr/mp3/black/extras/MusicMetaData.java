/*
 * Carries, in one immutable object, the new artist, album, title, track and year tags and an
 * album-art file, together with the path and media-store id of the song they belong to. The fields
 * are public and final, so they are set only by the constructor, in its argument order.
 */
package com.solvalor.plyr.mp3.black.extras;

import java.io.File;

/**
 * What abyutils.updateMusicMetadata writes into a song file: the new tags, or the new album art.
 */
public class MusicMetaData {
    public final String New_Artist_Name;
    public final String New_Album_Name;
    public final String New_Title;
    public final File Album_Art;
    public final String SongPath;
    public final long SongID;
    public final int track;
    public final int year;

    public MusicMetaData(String artist, String album, String title, File albumArt, String songPath, long id, int track, int year) {
        this.New_Artist_Name = artist;
        this.New_Album_Name = album;
        this.New_Title = title;
        this.Album_Art = albumArt;
        this.SongPath = songPath;
        this.SongID = id;
        this.track = track;
        this.year = year;
    }
}
