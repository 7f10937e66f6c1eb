package com.solvalor.plyr.mp3.black.extras;

/**
 * One entry of the playlists page: the media store's playlist id and its name.
 */
public class playlistobj {
    private long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setname(String name) {
        this.name = name;
    }
}
