/*
 * Builds the drawer list from the fixed titles array, one row per title. A tapped row first closes
 * the drawer, then its position goes to the listener the host set with setDrawerListener. setUp
 * must run before any row is tapped, because closeDrawer uses the container view and DrawerLayout
 * that setUp stores. setUp also ties the toolbar's drawer toggle to the DrawerLayout.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.adapter.NavigationDrawerAdapter;
import com.solvalor.plyr.mp3.black.extras.ItemClickSupport;
import com.solvalor.plyr.mp3.black.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer: six rows in the order MainActivity.selectDrawerItem and the adapter's
 * icons expect (library, equalizer, now playing, playlists, sleep timer, exit), with the
 * settings link (txt_settings) at the foot.
 */
public class FragmentDrawer extends Fragment {
    /**
     * The array order is the position passed to onDrawerItemSelected, so inserting or reordering
     * an entry shifts every later position the host matches on.
     */
    private static final int[] titles = {R.string.library, R.string.nav_equalizer,
            R.string.nav_now_playing, R.string.playlist, R.string.nav_sleep_timer, R.string.nav_exit};
    private DrawerLayout drawerLayout;
    private View containerView;
    private FragmentDrawerListener drawerListener;

    /**
     * This may be left unset; taps then only close the drawer.
     */
    public void setDrawerListener(FragmentDrawerListener listener) {
        drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.drawer_list);
        List<NavDrawerItem> items = new ArrayList<>();
        for (int title : titles)
            items.add(new NavDrawerItem(getString(title)));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new NavigationDrawerAdapter(getActivity(), items));
        // The drawer closes on every tap, whether or not a listener is set.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((rv, position, v) -> {
            closeDrawer();
            if (drawerListener != null)
                drawerListener.onDrawerItemSelected(v, position);
        });
        return layout;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The panel is looked up in the activity, so setUp has to run after the activity's layout
        // contains fragmentId.
        containerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(),
                drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState is posted to the DrawerLayout's queue instead of being called directly, so it
        // runs after setUp returns and the toggle icon then matches the drawer's current state.
        drawerLayout.post(drawerToggle::syncState);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(containerView);
    }

    /**
     * The host implements this to react to a tapped row; position indexes titles.
     */
    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }
}
