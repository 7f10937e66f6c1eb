/*
 * Runs the app's main screen, which binds to the playback service, swaps pages in a shared
 * container and shows a details list of songs over that container. Drawer taps go through
 * selectDrawerItem, which either builds a new support fragment for showFragment or starts another
 * screen, dialog or action. Pages call fillDetaildata to put a song cursor in the details list;
 * taps there play songs and long presses build a multi-selection in selectedItems, which toolbar
 * actions then apply. The fields currentPage, screenTitle, inSelectionMode and
 * pendingNowPlayingClick are shared by the drawer, the back key and the intent handling, so each
 * path must keep them in step. A broadcast receiver registered between onResume and onPause keeps
 * the now-playing bar current.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.solvalor.plyr.mp3.black.IMediaPlaybackService;
import com.solvalor.plyr.mp3.black.MyApplication;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.adapter.adapter_details_recyclerview;
import com.solvalor.plyr.mp3.black.extras.ItemClickSupport;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.extras.animatedPopUp;
import com.solvalor.plyr.mp3.black.extras.colorUtils;
import com.solvalor.plyr.mp3.black.extras.connectionDetector;
import com.solvalor.plyr.mp3.black.extras.parasyamSahayam;
import com.solvalor.plyr.mp3.black.sangethamTune.A_sangthamTune;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own ServiceConnection for the playback binder, as the row-menu callback for the
 * details adapter and as the drawer's selection listener, so all three callbacks arrive on this
 * one activity.
 */
public class MainActivity extends AppCompatActivity implements
        ServiceConnection, adapter_details_recyclerview.menuClick, Sangethasahayam.Defs, FragmentDrawer.FragmentDrawerListener {

    /**
     * Request code for the system equalizer panel; onActivityResult matches it to count cancelled
     * attempts.
     */
    public static final int CAL_EQ = 234;
    public static final int ALBUMART_CHANGE = 112;
    /**
     * Decides whether settings open in place as a framework preference fragment (true) or as a
     * separate PreferencesActivity (false).
     */
    public static final boolean isApi11 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    private static String logTag = MainActivity.class.getSimpleName();
    private View shuffleAllHolder;
    private SharedPreferences preferences;
    private colorchangedListener colorChangedListener;
    /**
     * Adapter positions chosen in selection mode; created in onCreate, handed to the details
     * adapter when it is built, and cleared whenever a new cursor is loaded or the selection ends.
     */
    ArrayList<Integer> selectedItems;
    RecyclerView detailsRecyclerView;
    private adapter_details_recyclerview detailsAdapter;
    private View detailsBody;
    private View containerBody;
    private View nowPlayingView;
    private AdView adView;
    /**
     * Drawer positions arrive in onDrawerItemSelected as these values: 0 library, 1 equalizer, 2
     * now playing, 3 playlist, 4 more, 5 exit.
     */
    private final int menuLibrary = 0;
    int menuEqualizer = 1;
    int menuNowPlaying = 2;
    private final int menuPlaylist = 3;
    private final int menuMore = 4;
    private final int menuExit = 5;
    private FragmentDrawer navDrawer;
    private Sangethasahayam.ServiceToken serviceToken;
    private SystemBarTintManager tintManager;
    /**
     * Page currently in the container: -1 before the first selection, 0 for the library, 3 for
     * settings and 4 for playlists. The guards compare against it so that picking the page already
     * on show builds nothing new.
     */
    private int currentPage = -1;
    /**
     * Title of the container page, set before showFragment and restored whenever the details list
     * is hidden.
     */
    private String screenTitle;
    /**
     * Null until onServiceConnected hands over the binder, and null again after a disconnect.
     */
    public IMediaPlaybackService mService = null;
    /**
     * Set by the first long press in the details list and reset only through clearSelection.
     */
    boolean inSelectionMode = false;
    /**
     * Also called with a null view from handleIntentExtras and the options menu; the view argument
     * is not read.
     */
    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override

        public final void onClick(View v) {
            // Hides the details list first so the settings are not covered by it.
            setDetailsVisible(false);
            if (isApi11) {
                // Skips the swap when settings are already on show, so a second tap does not stack
                // another preference fragment.
                if (currentPage != 3) {
                    // The platform FragmentManager is needed because replace() here takes a
                    // framework fragment, while every other page goes through the support manager;
                    // that page is removed so it isn't drawn under the settings.
                    getSupportFragmentManager().executePendingTransactions();
                    Fragment page = getSupportFragmentManager().findFragmentById(R.id.container_body);
                    if (page != null) getSupportFragmentManager().beginTransaction().remove(page).commit();
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container_body, new PreferencesActivity.PrefsFragment()).commit();
                    getSupportActionBar().setTitle(
                            getResources().getString(R.string.settings));
                    currentPage = 3;
                }
            } else {
                // Below API 11 settings open as their own activity, and currentPage stays on the
                // page underneath.
                Intent intent = new Intent(MainActivity.this,
                        PreferencesActivity.class);
                startActivity(intent);
            }
            navDrawer.closeDrawer();
            // Expands the app bar so the new page's top is visible even if the bar was scrolled
            // away.
            abyutils.expandAppbar(MainActivity.this, R.id.toolbar_appbar, R.id.coordinator_whole);

        }
    };
    /**
     * Looks up detailsBody again if it is still null, then hides the details list only when it is
     * showing.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            if (detailsBody == null)
                detailsBody = findViewById(R.id.details_body);
            if (detailsBody.getVisibility() == View.VISIBLE) {
                setDetailsVisible(false);
            }

        }
    };
    /**
     * Any of the three actions registered in onResume triggers a now-playing refresh; the context
     * and intent are not read, which lets onResume call it directly with nulls.
     */
    private final BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            Sangethasahayam.updateNowPlaying(MainActivity.this);

        }
    };
    private final View.OnClickListener nowPlayingClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            // Clears the flag so the next back press navigates normally instead of reopening this
            // screen.
            pendingNowPlayingClick = false;
            Intent i = new Intent(MainActivity.this, MediaPlaybackActivity.class);
            startActivity(i);
        }
    };
    /**
     * Set when an intent opens settings or playlists; the next back press then opens the
     * now-playing screen through nowPlayingView instead of navigating.
     */
    private boolean pendingNowPlayingClick = false;
    /**
     * Keeps the rating dialog to at most one setup per activity instance.
     */
    private boolean ratingShown = false;
    /**
     * Armed by the first back press at the library and cleared 2000 ms later; a second press
     * inside that window finishes.
     */
    private boolean backPressedOnce = false;

    /**
     * Leaves selection mode, empties the selection, redraws the list and drops the collapsing
     * toolbar effect. Invalidating the options menu rebuilds the main menu in place of the
     * selection menu that the long press inflated into the toolbar.
     */
    final void clearSelection() {
        inSelectionMode = false;
        if (detailsRecyclerView != null) {

            if (selectedItems != null) {
                selectedItems.clear();
                detailsRecyclerView.getAdapter().notifyDataSetChanged();
                abyutils.setCollapsingToolbarEffect((Toolbar) findViewById(R.id.toolbar), false);

            }
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Implements the double-press exit. For example, presses at 0 s and 1.5 s finish the activity,
     * while a press at 0 s followed by one at 2.5 s only arms the window again. On the first
     * press, when online, it also prepares the rating dialog once.
     */
    private void finishWithRating() {
        if (backPressedOnce) {
            finish();
        } else {
            connectionDetector conDet = new connectionDetector(
                    this);
            if (conDet.isConnectingToInternet()) {
                if (!ratingShown) {
                    LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = li.inflate(R.layout.rating_diaglog, null);
                    RatingBar rationgbar = (RatingBar) v
                            .findViewById(R.id.ratingBar);
                    // Starts the bar at 5 stars.
                    rationgbar.setRating(5f);
                    rationgbar
                            .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                @Override
                                public final void onRatingChanged(
                                        RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                                    // Ratings above 2 (3, 4 or 5 stars) open the store page and
                                    // cancel the library's own dialog; 1 or 2 stars are recorded
                                    // with setRatedStar and nothing is opened.
                                    if (rating > 2.0f) {
                                        String appPackageName = getPackageName();
                                        // Tries the market: scheme first; if no app handles it,
                                        // the web page for the same package is opened instead.
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appPackageName)));

                                        } catch (ActivityNotFoundException anfe) {

                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

                                        }
                                        AppRate.with(MainActivity.this).setAgreeShowDialog(false).cancelDialog();
                                    } else {
                                        AppRate.with(MainActivity.this).setRatedStar((int) rating);
                                    }

                                }


                            });
                    // Hands the custom view to AppRate, which decides from the conditions set in
                    // onCreate whether the dialog appears at all.
                    AppRate.with(this).setView(v).monitor();
                    AppRate.showRateDialogIfMeetsConditions(this);
                    ratingShown = true;
                }

            }
            // Armed whether or not the device is online, so the double-press exit works offline
            // too.
            backPressedOnce = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public final void run() {
                    backPressedOnce = false;
                }


            }, 2000);

        }
    }

    /**
     * Turns a drawer position into an action. Only the library and playlist cases build a
     * fragment; the others start an activity, show a dialog or finish, and leave the container
     * untouched because showFragment ignores null.
     */
    private void selectDrawerItem(int position) {
        Intent intent;
        Fragment fragment = null;
        switch (position) {
            case menuLibrary:
                if (currentPage != menuLibrary) {
                    fragment = new F_library();
                    screenTitle = getString(R.string.library);
                    currentPage = menuLibrary;
                }
                break;
            // Position 2 opens the track screen with the now_play_bottom playlist extra rather
            // than changing pages.
            case 2:

                intent = new Intent(this, ActivityTrack.class).setAction(
                        Intent.ACTION_EDIT).putExtra("playlist",
                        "now_play_bottom");
                startActivity(intent);
                break;
            case 1:
                // Below Gingerbread the equalizer entry does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                    // With the system equalizer preference off (the default), the in-app
                    // A_sangthamTune screen opens. With it on, the platform effect panel is used
                    // only if some activity resolves it.
                    if (preferences.getBoolean(
                            getString(R.string.key_systemeq), false)) {
                        try {
                            intent = new Intent(
                                    AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                            if (getPackageManager().resolveActivity(intent, 0) == null) {
                                startActivity(new Intent(this,
                                        A_sangthamTune.class));
                            } else {
                                intent.putExtra(
                                        AudioEffect.EXTRA_PACKAGE_NAME,
                                        getPackageName());
                                // Passes the service's audio session so the panel acts on the
                                // music being played.
                                intent.putExtra(
                                        AudioEffect.EXTRA_AUDIO_SESSION,
                                        mService.getAudioSessionId());
                                startActivityForResult(intent, CAL_EQ);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent a_sangthamTune = new Intent(this,
                                    A_sangthamTune.class);
                            startActivity(a_sangthamTune);
                        }
                    } else {
                        startActivity(new Intent(this, A_sangthamTune.class));
                    }

                }
                break;
            case menuMore:
                FragmentManager fm = getSupportFragmentManager();
                // Shows F_tmr as a dialog over the current page; currentPage and the container are
                // unchanged.
                F_tmr dialog = new F_tmr();
                dialog.show(fm, "");


                break;
            case menuPlaylist:
                // page id 3 belongs to the settings screen, so the playlist page uses 4
                if (currentPage != 4) {
                    fragment = new F_playKurip();
                    screenTitle = getString(R.string.playlist);
                    currentPage = 4;
                }
                break;

            case menuExit:
                // Pauses playback before finishing, so leaving through this entry stops the music.
                Sangethasahayam.pause();
                finish();
                break;
            default:
                break;
        }
        // A null fragment is ignored by showFragment, and the details list stays as it was unless
        // a new page was actually built.
        showFragment(fragment);
        if (fragment != null) {
            setDetailsVisible(false);
        }
    }

    /**
     * Places a new support fragment in container_body, sets the title from screenTitle and expands
     * the app bar; null is a no-op. Callers must set screenTitle and currentPage themselves.
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            // The settings page is a framework fragment in the same container.
            android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.container_body);
            // The support transaction below cannot see the framework settings fragment, so it is
            // removed explicitly or it would stay drawn under the new page.
            if (settings != null) getFragmentManager().beginTransaction().remove(settings).commit();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.replace(R.id.container_body,
                    fragment);
            fragmentTransaction.commit();

            getSupportActionBar().setTitle(screenTitle);
            abyutils.expandAppbar(MainActivity.this, R.id.toolbar_appbar, R.id.coordinator_whole);


        }
    }

    /**
     * Swaps between the details list and the container page using INVISIBLE, so both keep their
     * layout. Hiding also restores the page title, detaches the cursor from the adapter and ends
     * any selection. Requires detailsBody and containerBody from onCreate.
     */
    private void setDetailsVisible(boolean visible) {

        if (visible) {
            detailsBody.setVisibility(View.VISIBLE);
            containerBody.setVisibility(View.INVISIBLE);
        } else {
            getSupportActionBar().setTitle(screenTitle);
            detailsBody.setVisibility(View.INVISIBLE);
            containerBody.setVisibility(View.VISIBLE);
            if (detailsAdapter != null) {
                detailsAdapter.changeCursor(null);
            }
            if (inSelectionMode) {
                clearSelection();
            }

        }

    }


    /**
     * Reads the "openkey" extra to choose the starting page; it runs at the end of onCreate and
     * again for each new intent. Because onCreate has already selected the library, currentPage is
     * 0 and the library calls here build nothing new. An unknown key does nothing.
     */
    private void handleIntentExtras() {
        final Intent intent = getIntent();
        if (intent == null || intent.getExtras() == null) {
            selectDrawerItem(menuLibrary);
            return;
        }
        final String key = intent.getExtras().getString("openkey");


        if (key != null) {
            switch (key) {
                case "openLib":
                    selectDrawerItem(menuLibrary);
                    break;
                case "openSettings":
                    if (settingsClickListener != null) {
                        // After an intent opens settings or playlists, the first back press
                        // returns to the now-playing screen.
                        pendingNowPlayingClick = true;
                        settingsClickListener.onClick(null);
                    }
                    break;
                case "openPlaylist":
                    pendingNowPlayingClick = true;
                    selectDrawerItem(menuPlaylist);
                    break;

            }
        } else {
            selectDrawerItem(menuLibrary);
        }


    }

    /**
     * Shows a song cursor in the details list, building the adapter on first use and swapping the
     * cursor after that, with the old selection cleared. The title changes only when the cursor
     * has rows; an empty or null cursor still brings up the details list. Nothing happens if the
     * RecyclerView is missing.
     */
    public void fillDetaildata(Cursor cursor, String screenTitle) {


        if (detailsRecyclerView != null) {
            if (detailsAdapter == null) {
                detailsAdapter = new adapter_details_recyclerview(this, cursor, selectedItems);
                detailsAdapter.setMmenuClick(this);
                detailsAdapter.setFolderColor(MyApplication.getSecColor());
                detailsRecyclerView.setAdapter(detailsAdapter);
            } else {
                selectedItems.clear();
                detailsAdapter.changeCursor(cursor);
            }
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    getSupportActionBar().setTitle(screenTitle);
                }


            }
            setDetailsVisible(true);
            abyutils.expandAppbar(MainActivity.this, R.id.toolbar_appbar, R.id.coordinator_whole);

        }
    }


    /**
     * Returns the live selection list itself, so callers see later changes and their own changes
     * affect the selection.
     */
    public List<Integer> getSelectedItems() {

        return selectedItems;

    }

    public IMediaPlaybackService getService() {
        return mService;
    }

    /**
     * Opens the row's overflow popup. The order of items must match the case numbers in the click
     * switch (0 play through 10 details), so adding an entry means renumbering both.
     */
    @Override
    public void menuClicked(View v, final int position) {
        final String items[] = {getResources().getString(R.string.play),
                getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue),
                getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist),
                getResources().getString(R.string.send),
                getResources().getString(R.string.delete),
                getResources().getString(R.string.cut),
                getResources().getString(R.string.search_hint),
                getResources().getString(R.string.setasringtone),
                getResources().getString(R.string.details)};

        // Reads the cursor back from the adapter rather than keeping one here, so the popup acts
        // on whatever fillDetaildata loaded last.
        final Cursor cursor = ((adapter_details_recyclerview) detailsRecyclerView.getAdapter()).getCursor();
        // With no cursor or no rows, no popup is shown.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                cursor.moveToPosition(position);
            } catch (Exception e) {
                e.printStackTrace();
                // If moving to the row fails, the method returns without a popup.
                return;
            }
            final String title = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.TITLE));
            final long songId = cursor.getLong(cursor
                    .getColumnIndex(MediaStore.Audio.Media._ID));

            // Anchors the popup on the row's img_menu view, so the row layout must contain that
            // id.
            animatedPopUp popup = new animatedPopUp(this, v.findViewById(R.id.img_menu), items);

            popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                @Override
                public void onPopUpClicked(View v, int index) {
                    switch (index) {
                        case 0:

                            // Posting defers reading every id from the cursor to a later message;
                            // playback then starts at the tapped position.
                            new Handler().post(new Runnable() {
                                public void run() {
                                    Sangethasahayam.playAll(MainActivity.this, Sangethasahayam.getSongsIdsFromCursor(MainActivity.this, cursor), position);
                                }
                            });


                            break;
                        case 1:

                            Sangethasahayam.addToCurrentPlaylist(MainActivity.this, new long[]{songId}, MediaPlaybackService.NEXT);
                            break;
                        case 2:
                            // Cases 2 and 3 pass the same mode value 3: case 2 for this one song,
                            // case 3 for every song in the cursor.
                            Sangethasahayam.addToCurrentPlaylist(MainActivity.this, new long[]{songId}, 3);

                            break;
                        case 3:

                            new Handler().post(new Runnable() {
                                public void run() {
                                    Sangethasahayam.addToCurrentPlaylist(MainActivity.this, Sangethasahayam.getSongsIdsFromCursor(MainActivity.this, cursor), 3);
                                }
                            });


                            break;
                        case 4:
                            Sangethasahayam.addToPlaylist(MainActivity.this, new long[]{songId});

                            break;
                        case 5:
                            Sangethasahayam.sendSongbyId(MainActivity.this, new long[]{songId});

                            break;
                        case 6:
                            Sangethasahayam.deleteSongsByIds(MainActivity.this, new long[]{songId});

                            break;
                        case 7:
                            Sangethasahayam.cutSong(MainActivity.this, songId);
                            break;
                        case 8:
                            Sangethasahayam.songThirayukaIntentil(MainActivity.this, songId);

                            break;
                        case 9:
                            Sangethasahayam.setRingtone(MainActivity.this, songId, title);
                            break;
                        case 10:
                            Sangethasahayam.getSongDetailsFrmId(MainActivity.this, songId);

                            break;
                    }


                }
            });
            popup.showPopUp();
        }


    }

    /**
     * Results for ALBUMART_CHANGE are ignored. A cancelled equalizer panel arms a 2000
     * ms window. A second cancel inside it shows eq_error and turns the system equalizer
     * preference off. For example, cancels at 0 s and 1 s disable it, while a lone cancel is
     * forgotten at 2 s.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != ALBUMART_CHANGE) {
            if (requestCode == CAL_EQ) {
                if (resultCode == RESULT_CANCELED) {
                    if (systemEqAttempted) {
                        Toast.makeText(this, R.string.eq_error, Toast.LENGTH_LONG).show();
                        if (preferences != null) {
                            preferences.edit().putBoolean("key_systemeq", false).apply();

                        }
                    } else {
                        systemEqAttempted = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    systemEqAttempted = false;
                                }
                            }
                        }, 2000);

                    }
                }
            } else if (requestCode == Sangethasahayam.DELETE_REQUEST && resultCode == RESULT_OK) {
                // After a confirmed delete, the visible library tab reloads, but only while the
                // library page is on show and the details list is hidden.
                try {
                    if (currentPage == menuLibrary && containerBody.getVisibility() == View.VISIBLE) {
                        Fragment curentActFrag = getSupportFragmentManager().findFragmentById(R.id.container_body);
                        if (curentActFrag != null && curentActFrag instanceof F_library) {
                            F_library libfrag = (F_library) curentActFrag;
                            Fragment pagerFrag = libfrag.getCurrentPagerFragment();
                            if (pagerFrag != null && pagerFrag.isVisible()) {
                                // Each known tab type has its own refreshAsynchTask; a tab of any
                                // other type is left as it is.
                                if (pagerFrag instanceof F_lib_abm_grid) {
                                    ((F_lib_abm_grid) pagerFrag).refreshAsynchTask();
                                } else if (pagerFrag instanceof F_lib_songs_list) {
                                    ((F_lib_songs_list) pagerFrag).refreshAsynchTask();
                                } else if (pagerFrag instanceof F_lib_atst_list) {
                                    ((F_lib_atst_list) pagerFrag).refreshAsynchTask();
                                } else if (pagerFrag instanceof F_recent_songs) {
                                    ((F_recent_songs) pagerFrag).refreshAsynchTask();
                                } else if (pagerFrag instanceof F_lib_fod_list) {
                                    ((F_lib_fod_list) pagerFrag).refreshAsynchTask();
                                } else if (pagerFrag instanceof F_lib_gen_list) {
                                    ((F_lib_gen_list) pagerFrag).refreshAsynchTask();
                                } else if (pagerFrag instanceof F_lib_mi_song_list) {
                                    ((F_lib_mi_song_list) pagerFrag).refreshAsynchTask();
                                }

                            }
                        }

                    }
                } catch (Exception e) {
                    // A failure during the refresh is printed and otherwise ignored, so the result
                    // never reaches the caller.
                    e.printStackTrace();
                }
            }
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the banner for the new configuration and keeps whatever view the loader returns.
        adView = parasyamSahayam.loadad(MainActivity.this, adView);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // When the permission check fails, none of the setup below runs, so preferences, the
        // views, navDrawer and serviceToken stay null.
        if (abyutils.checkPermissionMarshmallow(this)) {
            // The binder arrives later in onServiceConnected, so mService is still null for the
            // rest of onCreate.
            serviceToken = Sangethasahayam.bindToService(this, this);

            setContentView(R.layout.act_main);

            findViewById(R.id.txt_back).setOnClickListener(backClickListener);
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            screenTitle = getResources().getString(R.string.app_name);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            navDrawer = (FragmentDrawer) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_navigation_drawer);
            navDrawer.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(
                    R.id.drawer_layout), toolbar);
            navDrawer.setDrawerListener(MainActivity.this);
            TextView t_settings = (TextView) findViewById(R.id.txt_settings);
            if (t_settings != null) {
                t_settings.setOnClickListener(settingsClickListener);
            }
            selectedItems = new ArrayList<>();
            detailsBody = findViewById(R.id.details_body);
            containerBody = findViewById(R.id.container_body);
            shuffleAllHolder = findViewById(R.id.shuffle_all_holder);

            // From KitKat on, the status bar is made translucent and tinted, and the content is
            // padded by the bar insets so it is not drawn underneath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    );
                    tintManager = new SystemBarTintManager(this);
                    tintManager.setStatusBarTintEnabled(true);
                    tintManager.setNavigationBarTintEnabled(true);
                    SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
                    findViewById(android.R.id.content).setPadding(0, config.getPixelInsetTop(false), config
                            .getPixelInsetRight(), config.getPixelInsetBottom());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Must run after tintManager and shuffleAllHolder are set, since it colors both; it
            // also wires the now-playing view.
            setColors();


            detailsRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_details);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            detailsRecyclerView.setLayoutManager(mLayoutManager);
            // A tap toggles the row while in selection mode; otherwise it plays every song in the
            // cursor starting at the tapped row.
            ItemClickSupport.addTo(detailsRecyclerView)
                    .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public final void onItemClicked(
                                final RecyclerView recyclerView, final int position,
                                final View v) {
                            if (inSelectionMode) {
                                if (selectedItems.contains(position)) {
                                    // The Integer cast makes this remove(Object) rather than
                                    // remove(int index). For example, with [2, 5] and position 5,
                                    // remove(5) by index would be out of range, while the cast
                                    // removes the value 5.
                                    selectedItems.remove(((Integer) position));
                                    // Removing the last selected row ends selection mode.
                                    if (selectedItems.size() <= 0) {
                                        clearSelection();

                                    }
                                } else {
                                    selectedItems.add(position);
                                }


                                ((adapter_details_recyclerview) detailsRecyclerView
                                        .getAdapter()).refreshPos(position);


                            } else {
                                final Cursor cursor = ((adapter_details_recyclerview) detailsRecyclerView
                                        .getAdapter()).getCursor();
                                if (cursor != null) {

                                    new Handler().post(new Runnable() {
                                        public void run() {
                                            Sangethasahayam.playAll(MainActivity.this, Sangethasahayam.getSongsIdsFromCursor(MainActivity.this, cursor), position);
                                        }
                                    });

                                }
                            }

                        }
                    });
            // A long press enters selection mode and swaps the toolbar menu for the selection
            // actions, then toggles the row the same way a tap does in that mode. Returning true
            // consumes the press so no tap follows.
            ItemClickSupport.addTo(detailsRecyclerView).setOnItemLongClickListener(
                    new ItemClickSupport.OnItemLongClickListener() {
                        @Override
                        public final boolean onItemLongClicked(RecyclerView recyclerView,
                                                               final int position, View v) {


                            if (!inSelectionMode) {
                                inSelectionMode = true;

                                Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
                                if (mToolbar != null) {
                                    mToolbar.getMenu().clear();
                                    mToolbar.inflateMenu(R.menu.action_mode_menu_for_activity);
                                }
                            }

                            if (selectedItems != null) {
                                if (selectedItems.contains(position)) {
                                    selectedItems.remove(((Integer) position));
                                    if (selectedItems.size() <= 0) {

                                        clearSelection();

                                    }

                                } else {
                                    selectedItems.add(position);
                                }
                                ((adapter_details_recyclerview) detailsRecyclerView.getAdapter()).refreshPos(position);

                                // A size of 1 after the toggle means the first row was just
                                // chosen, so the collapsing effect is switched on once.
                                if (selectedItems.size() == 1) {
                                    abyutils.setCollapsingToolbarEffect((Toolbar) findViewById(R.id.toolbar), true);
                                }
                            }
                            return true;
                        }
                    }
            );
            // Loads the library before the intent is read, so a page is showing even when the
            // intent has no extras.
            selectDrawerItem(menuLibrary);

            // The install-days and launch-times thresholds are set to 0 and a remind interval of 2
            // is used. monitor() counts this launch for the rating dialog that finishWithRating
            // may show.
            AppRate.with(MainActivity.this)
                    .setInstallDays(0)
                    .setLaunchTimes(0)
                    .setRemindInterval(2)
                    .setShowLaterButton(false)
                    .setDebug(false)
                    .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                        @Override
                        public final void onClickButton(int which) {
                        }

                    })
                    .monitor();

            handleIntentExtras();

            adView = parasyamSahayam.loadad(MainActivity.this, adView);

        }

    }

    /**
     * Inflates the main menu and wires search suggestions. A clicked suggestion hands its
     * intent-data column to Sangethasahayam.handleSearchClick instead of starting the default
     * search intent.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar .
        getMenuInflater().inflate(R.menu.men_main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView
                .setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        // Returning false keeps the default handling for a suggestion that is only
                        // highlighted.
                        return false;
                    }

                    @Override
                    public final boolean onSuggestionClick(int position) {
                        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                        String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
                        Sangethasahayam.handleSearchClick(query, MainActivity.this);
                        searchView.clearFocus();

                        return true;
                    }
                });
        // Connects the SearchView to this activity's searchable configuration, which supplies the
        // suggestions read above.
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public void onDestroy() {
        // Unbinds only if binding happened, which it does not when the permission check failed.
        if (serviceToken != null)
            Sangethasahayam.unbindFromService(serviceToken);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        selectDrawerItem(position);
    }

    /**
     * The back key steps down in order: pending now-playing, open details, a non-library page back
     * to the library, folder navigation in the folder tab, then the double-press exit. Any
     * exception falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                try {

                    if (pendingNowPlayingClick) {
                        pendingNowPlayingClick = false;
                        if (nowPlayingView != null) {
                            nowPlayingView.performClick();
                        }
                        return true;
                    } else if (detailsBody.getVisibility() == View.VISIBLE) {
                        setDetailsVisible(false);

                        return true;
                    } else if (currentPage != menuLibrary) {
                        screenTitle = getString(R.string.library);
                        showFragment(new F_library());
                        currentPage = menuLibrary;

                        return true;

                    } else if (currentPage == menuLibrary) {
                        Fragment currentActiviyFragment = getSupportFragmentManager().findFragmentById(R.id.container_body);
                        if (currentActiviyFragment == null) {
                            finishWithRating();
                            return true;
                        }
                        Fragment pagerFrag;
                        if (currentActiviyFragment instanceof F_library) {
                            F_library libfrag = (F_library) currentActiviyFragment;
                            pagerFrag = libfrag.getCurrentPagerFragment();
                        } else {
                            finishWithRating();
                            return true;
                        }

                        if (pagerFrag != null) {
                            // Only a visible folder tab gets the chance to consume back.
                            if (pagerFrag != null && pagerFrag.isVisible()) {
                                if (pagerFrag instanceof F_lib_fod_list) {
                                    // At the top folder back goes on to the double-press exit.
                                    if (((F_lib_fod_list) pagerFrag).onBack())
                                        return true;

                                }
                            } else {
                                // on back pressed as usual

                            }
                        }
                        finishWithRating();
                        return true;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // now getIntent() should always return the last received intent
        handleIntentExtras();
    }


    /**
     * The selection actions send the cursor ids at the selected positions to
     * Sangethasahayam.actionmodePressed, and the selection is cleared when it reports completion.
     * Other items share the app, play a shuffled list or open settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.acti_action_playselecd:
            case R.id.acti_action_playnextc:
            case R.id.acti_action_delete:
            case R.id.acti_action_shareslctd:
            case R.id.acti_action_addtoqueue:
            case R.id.acti_action_addtoplaylist:
                // Without the details list the item is still reported as handled.
                if (detailsRecyclerView == null) {
                    return true;
                }
                Cursor cursor = ((adapter_details_recyclerview) detailsRecyclerView
                        .getAdapter()).getCursor();
                if (cursor != null) {
                    Sangethasahayam.actionmodePressed(this,
                            Sangethasahayam.getSongsIdsFromCursorAtPostions(MainActivity.this, cursor,
                                    getSelectedItems()), item.getItemId(),
                            new Sangethasahayam.actionmodeCompleted() {

                                @Override
                                public final void oncomplete() {
                                    clearSelection();

                                }
                            });
                }
                handled = true;


                break;
            case R.id.acti_action_modecancel:
                clearSelection();
                handled = true;
                break;

            case R.id.action_settings:
                if (settingsClickListener != null) {
                    settingsClickListener.onClick(null);
                }
                handled = true;
                break;
            case R.id.action_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                StringBuilder sb = new StringBuilder();
                sb.append(getResources().getString(R.string.app_name));
                sb.append("https://play.google.com/store/apps/details?id=");
                sb.append(getPackageName());
                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.action_shuffle:

                // Posting defers loading every song id; playback then starts at a random index,
                // and a null list is ignored.
                new Handler().post(new Runnable() {
                    public void run() {

                        long[] songIds = Sangethasahayam.getAllSongs(MainActivity.this);

                        if (songIds != null) {

                            Sangethasahayam.playAll(MainActivity.this, songIds,
                                    abyutils.randInt(songIds.length));

                        }
                    }
                });

                handled = true;
                break;
            case R.id.action_search:

                // Reported as handled so the search action view expands instead of falling
                // through.
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver is registered only while this
        // screen is in front.
        unregisterReceiver(metaChangedReceiver);
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged_aby");
        iF.addAction("com.android.music.queuechanged");
        iF.addAction("com.android.music.playstatechanged_aby");

        registerReceiver(metaChangedReceiver, iF);
        // Refreshes at once, since any change broadcast while paused was missed.
        metaChangedReceiver.onReceive(null, null);
        Sangethasahayam.setSpinnerState(this);
        if (adView != null) {
            adView.resume();
        }


    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder in the AIDL interface that the equalizer session id and other calls go
        // through.
        mService = IMediaPlaybackService.Stub.asInterface(service);
        // Refreshes the now-playing bar after 500 ms, and skips the refresh if the activity is
        // already finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    Sangethasahayam.updateNowPlaying(MainActivity.this);

            }
        }, 500);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        // Losing the service finishes this screen.
        finish();
    }

    /**
     * The listener is called at the end of each setColors run.
     */
    public void setColorchangedListenr(colorchangedListener cl) {
        colorChangedListener = cl;
    }

    /**
     * Set by a first cancelled equalizer result and cleared 2000 ms later.
     */
    private boolean systemEqAttempted = false;

    /**
     * Reads the primary and secondary colors, falling back to resource colors, and stores them in
     * MyApplication. It colors the action bar, the status tint (darkened by 0.2) and the shuffle
     * bar (lightened by 0.1). The now-playing view is looked up and given its click listener on
     * the first call only.
     */
    public void setColors() {

        int primColor = preferences.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.windowBackground));
        int secColor = preferences.getInt(getString(R.string.key_secondarycolor), getResources().getColor(R.color.textColorPrimary));
        MyApplication.setPrimColor(primColor);
        MyApplication.setSecColor(secColor);
        ColorDrawable colorDrawable = new ColorDrawable(primColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);

        }

        if (tintManager != null) {

            tintManager.setTintColor(colorUtils.darken(primColor, 0.2));

        }
        shuffleAllHolder.setBackgroundColor(colorUtils.lighten(primColor, 0.1));
        if (nowPlayingView == null) {
            nowPlayingView = findViewById(R.id.nowplaying);
            nowPlayingView.setOnClickListener(nowPlayingClickListener);

        }

        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged();
        }

    }


    /**
     * Callback for a page that wants to redraw after setColors applies new colors.
     */
    public interface colorchangedListener {
        void onColorChanged();

    }

}
