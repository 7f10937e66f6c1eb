/*
 * Hosts the library tabs: a ViewPager whose pager adapter creates one fragment per tab, linked to
 * a SlidingTabLayout strip. The strip's indicator color comes from the saved secondary-color
 * preference. It is applied again on each resume and on each change MainActivity reports; this
 * fragment registers for those reports when MainActivity hosts it. getCurrentPagerFragment finds
 * the page fragment now showing through the child fragment manager.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.widgets.SlidingTabLayout;

public class F_library extends Fragment  implements MainActivity.colorchangedListener{

    private  ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Reads the secondary color from the default shared preferences, falling back to #FF9800 when
     * unset. Any failure, such as a call before onCreateView sets tabLayout, is printed and
     * ignored.
     */
    private void applyIndicatorColor()
    {
        try {
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
            int mColor=prefs.getInt(getString(R.string.key_secondarycolor), Color.parseColor("#FF9800"));
            tabLayout.setSelectedIndicatorColors(mColor);


        }catch (Exception e){e.printStackTrace();}
    }

    public Fragment getCurrentPagerFragment()
    {

        if(viewPager!=null) {

            try {

                // FragmentPagerAdapter tags each page it adds as android:switcher:<pager view
                // id>:<position>, so this rebuilds the tag for the current page; the result is
                // null if that page was never added.
                return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());

            }catch (Exception e){e.printStackTrace();}
        }

        return null;

    }



    @Override
    public void onColorChanged() {

        applyIndicatorColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView=inflater.inflate(R.layout.fra_library,container,false);
        // The child fragment manager makes the page fragments belong to this fragment, which
        // getCurrentPagerFragment relies on.
        final LibraryPagerAdapter adapter=new LibraryPagerAdapter(getChildFragmentManager());
        viewPager=(ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        if(getActivity() instanceof MainActivity)
        ((MainActivity) getActivity()).setColorchangedListenr(this);

        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indi,android.R.id.text1);
        tabLayout.setViewPager(viewPager);


        return rootView;
    }

    private final class LibraryPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Tab titles in page order; their count of seven sets getCount, so getItem's cases 0 to 6
         * must stay in the same order.
         */
        private final String[] titles={getResources().getString(R.string.album),getResources().getString(R.string.songs),getResources().getString(R.string.artist),getResources().getString(R.string.recent),getResources().getString(R.string.directory),getResources().getString(R.string.genres),getResources().getString(R.string.mini_tracks)};
        public LibraryPagerAdapter (FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position)
            {

                case 0:

                    return  new F_lib_abm_grid();
                case 1:

                    return new F_lib_songs_list();

                case 2:

                    return new F_lib_atst_list();
                case 3:

                    return new F_recent_songs();
                case 4:

                    return new F_lib_fod_list();

                case 5:

                    return new F_lib_gen_list();
                case 6:

                    return new F_lib_mi_song_list();
                // Not reached while titles has seven entries; the album grid is the fallback.
                default:
                    return new F_lib_abm_grid();

            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume, so a color saved while this fragment was paused still shows.
        applyIndicatorColor();
    }
}
