package com.solvalor.plyr.mp3.black;

interface IMediaPlaybackService
{
    void open(in long [] list, int position);
    void openFile(String path);
    void openCurrent();
    int getQueuePosition();
    void setQueuePosition(int index);
    long [] getQueue();
    int removeTrack(long id);
    void enqueue(in long [] list, int action);
    boolean isPlaying();
    void pause();
    void play();
    void prev();
    void next();
    long duration();
    long position();
    long seek(long pos);
    String getTrackName();
    String getAlbumName();
    long getAlbumId();
    String getArtistName();
    long getAudioId();
    String getPath();
    int getAudioSessionId();
    void setSleepTimer(long millis);
    void cancelSleepTimer();
    void initEqualizerHelper();
    void releaseequalizerHelper();
    void setEnableAllEffects(boolean enabled);
    boolean isEqualizerEffectsAlreadyApplied();
    void setEqualizerEffectsAlreadyApplied(boolean applied);
    boolean isEqnull();
    int getNumberOfBands();
    int [] getBandLevelRange();
    int getBandLevel(int band);
    void setBandLevel(int band, int level);
    int getNumberOfPresets();
    String getPresetName(int preset);
    void usePreset(int preset);
    void setBBStrength(int strength);
    void setVirtualizerStrength(int strength);
    void trebleAdjusted(boolean adjusted);
    boolean getTrebleAdjusted();
}
