/*
 * Binds the navigation drawer rows from a list of NavDrawerItem and draws the titles on
 * alternating shaded backgrounds. The icon is chosen by position, not by the item: positions 0
 * through 5 map to fixed drawables, so the list order has to match that icon order. The drawable
 * lookup splits on API level because the getDrawable overload that takes a theme exists only from
 * Lollipop.
 */
package com.solvalor.plyr.mp3.black.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.model.NavDrawerItem;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.NavDrawerViewHolder>{

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * The list is stored by reference. delete removes entries from it directly, so the caller's
     * list shrinks as well.
     */
    public NavigationDrawerAdapter(Context context, List<NavDrawerItem> data){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = data;
    }

    /**
     * Besides the removal animation, every row from position to the end is rebound, because both
     * the icon and the stripe shade depend on position. With 6 items, delete(2) leaves 5 and
     * rebinds positions 2 to 4.
     */
    public void delete(int position){
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size() - position);
    }

    @SuppressLint("NewApi")
	final class NavDrawerViewHolder extends RecyclerView.ViewHolder{
        final TextView title;
        final ImageView icon;
        final View background;
        @SuppressLint("NewApi")
        public NavDrawerViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.img);
            background = itemView.findViewById(R.id.bg);
        }
    }
    /**
     * This initializer runs before the constructor body, and the constructor's assignment then
     * replaces it.
     */
    private List<NavDrawerItem> items = Collections.emptyList();
    /**
     * Greater than KITKAT_WATCH means API 21 or higher, where Resources.getDrawable(int, Theme) is
     * available.
     */
    private final boolean lollipopOrLater = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
    @Override
    public NavDrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        NavDrawerViewHolder holder = new NavDrawerViewHolder(view);
        return holder;
    }

    @Override
    @SuppressLint("NewApi")
    public void onBindViewHolder(NavDrawerViewHolder holder, int position) {
        NavDrawerItem current = items.get(position);
        holder.title.setText(current.getTitle());
        // Even rows get a black overlay with 0x20 alpha and odd rows a lighter one with 0x10, so
        // position 0 is darker than position 1.
        if (position%2 == 0)
            holder.background.setBackgroundColor(Color.parseColor("#20000000"));
        else
            holder.background.setBackgroundColor(Color.parseColor("#10000000"));

        // Only positions 0 to 5 set an icon. Any later position leaves the ImageView as the layout
        // or the recycled holder last had it.
        if (lollipopOrLater) {
            if(position==0)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_lib, null));
            else if(position == 1)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.equalizer_drawer, null));
            else if(position == 2)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_music_queue, null));
            else if(position == 3)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.playlist, null));

            else if(position == 4)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.timer, null));

            else if(position == 5)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.exit_drawer, null));
        } else {
            // Uses the same position-to-icon mapping through the older getDrawable(int) overload,
            // which takes no theme argument.
            if(position==0)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_lib));
            else if(position == 1)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.equalizer_drawer));
            else if(position == 2)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_music_queue));
            else if(position == 3)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.playlist));

            else  if(position == 4)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.timer));

            else if(position == 5)
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.exit_drawer));
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
