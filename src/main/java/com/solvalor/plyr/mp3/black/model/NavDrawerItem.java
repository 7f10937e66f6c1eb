package com.solvalor.plyr.mp3.black.model;

/**
 * A drawer row: its title. NavigationDrawerAdapter picks the icon by position.
 */
public class NavDrawerItem {
    private final String title;

    public NavDrawerItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
