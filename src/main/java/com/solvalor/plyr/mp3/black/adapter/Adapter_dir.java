/*
 * Feeds a RecyclerView of folder-browser rows from a plain array of names and a list of selected
 * positions. Each row takes one of three looks: the "..." parent entry shows pin and home icons,
 * names that F_lib_fod_list.checkFileExtension rejects show a folder icon, and accepted names show
 * a thumbnail. Clicks on the menu, pin and home icons go to the one stickyListener set through
 * setListener. refresh swaps both inputs and rebinds every row.
 */
package com.solvalor.plyr.mp3.black.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.thudakam.F_lib_fod_list;

import java.util.ArrayList;

public class Adapter_dir extends RecyclerView.Adapter<Adapter_dir.ViewHolder> {
    private String[] folderNames;
    private ArrayList<Integer> selectedPositions;
    private stickyListener listener;
    /**
     * Background tint for both the folder icon and the thumbnail. setFolderColor changes it.
     */
    private int folderColor = Color.parseColor("#ffd387");
    /**
     * Drawable for the pin icon on the "..." row. setStickyIcon replaces it, and the new icon
     * appears on the next bind.
     */
    int stickyIconRes = R.drawable.icon_unpinned;
    int selectedColor = Color.parseColor("#5087CEE6");

    /**
     * Both references are stored directly, so later changes to the caller's array or list appear
     * once the rows are bound again.
     */
    public Adapter_dir(String[] filesAndFolderList, ArrayList<Integer> selectedPositons) {
        this.folderNames = filesAndFolderList;
        this.selectedPositions = selectedPositons;
    }

    @Override
    public int getItemCount() {
        // A null array makes .length throw. The exception is caught here, so the list shows no
        // rows.
        try {
            return this.folderNames.length;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The title is set before the try block, so the name still appears even if a later step in
        // this method throws.
        holder.text1.setText(this.folderNames[position]);
        try {
            holder.folder.setBackgroundColor(folderColor);
            holder.img_thumb.setBackgroundColor(folderColor);
            // "..." is the entry leading to the parent folder
            if (folderNames[position].equals("...")) {
                holder.img_menu.setVisibility(View.INVISIBLE);
                holder.folder.setVisibility(View.VISIBLE);
                holder.img_sticky.setVisibility(View.VISIBLE);
                holder.img_home.setVisibility(View.VISIBLE);
                holder.img_sticky.setImageResource(stickyIconRes);
                holder.folder.setImageResource(R.drawable.frag_dir_back);
                holder.img_thumb.setVisibility(View.GONE);
            } else {
                // checkFileExtension splits files from folders by name alone. A false result draws
                // the entry as a folder with a menu icon, and a true result draws it as a file
                // with a thumbnail.
                if (!F_lib_fod_list.checkFileExtension(folderNames[position])) {
                    holder.img_thumb.setVisibility(View.GONE);
                    holder.folder.setVisibility(View.VISIBLE);
                    holder.folder.setImageResource(R.drawable.frag_dir);
                    holder.img_sticky.setVisibility(View.INVISIBLE);
                    holder.img_home.setVisibility(View.INVISIBLE);
                    holder.img_menu.setVisibility(View.VISIBLE);
                } else {
                    holder.img_thumb.setVisibility(View.VISIBLE);
                    holder.folder.setVisibility(View.GONE);
                    holder.img_sticky.setVisibility(View.INVISIBLE);
                    holder.img_home.setVisibility(View.INVISIBLE);
                    holder.img_menu.setVisibility(View.VISIBLE);
                }
            }
            // contains(position) autoboxes position, so it matches by value. The transparent
            // background clears the highlight on recycled rows.
            if (selectedPositions.contains(position)) {
                holder.itemView.setBackgroundColor(selectedColor);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.img_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position here is the one captured when the row was bound. refresh
                    // rebinds every row and refreshPos rebinds one, so after those calls the
                    // callback receives the current index.
                    if (listener != null)
                        listener.rightMenuClicked(v, position);
                }
            });
            holder.img_sticky.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.stickyClicked(v);
                }
            });
            holder.img_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.homeClicked(v);
                }
            });
            holder.text1.setText(this.folderNames[position]);
        } catch (Exception e) {

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View row = inflater.inflate(R.layout.row_folder, parent, false);
        ViewHolder vh = new ViewHolder(row);
        return vh;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView text1;
        public final ImageView folder;
        public final ImageView img_menu;
        public final ImageView img_sticky, img_home;
        public final ImageView img_thumb;

        public ViewHolder(View v) {
            super(v);
            this.text1 = (TextView) v.findViewById(R.id.txt_title);
            this.img_menu = (ImageView) v.findViewById(R.id.img_menu);
            this.folder = (ImageView) v.findViewById(R.id.img_folder);
            this.img_sticky = (ImageView) v.findViewById(R.id.img_sticky);
            this.img_home = (ImageView) v.findViewById(R.id.img_home);

            this.img_thumb = (ImageView) v.findViewById(R.id.img_thumb);
        }
    }

    /**
     * Replaces both inputs and redraws every row. With 10 names and selected positions [2, 5],
     * rows 2 and 5 get the selected tint and every other row gets a transparent background.
     */
    public void refresh(String[] filesAndFolderList, ArrayList<Integer> selectedPositions) {
        this.folderNames = filesAndFolderList;
        this.selectedPositions = selectedPositions;
        notifyDataSetChanged();
    }

    /**
     * Rebinds a single row, for example after its position is added to or removed from the
     * selected list, so its tint updates without redrawing the rest.
     */
    public void refreshPos(int position) {
        notifyItemChanged(position);
    }

    /**
     * Only stores the color. Rows already on screen keep the old tint until they are bound again,
     * for example after refresh.
     */
    public void setFolderColor(int color) {
        if (this.folderColor != color) {
            this.folderColor = color;
        }

    }

    public void setListener(stickyListener listener) {
        this.listener = listener;
    }

    public void setStickyIcon(int r) {
        this.stickyIconRes = r;
    }

    /**
     * Callbacks for the three row icons. Only rightMenuClicked receives the row position;
     * stickyClicked and homeClicked get only the clicked view.
     */
    public interface stickyListener {
        void stickyClicked(View v);

        void homeClicked(View v);

        void rightMenuClicked(View v, int position);
    }
}
