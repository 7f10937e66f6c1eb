/*
 * Shows a popup list of strings just below an anchor view and reports which entry was tapped. Each
 * entry is inflated from pop_item into the pop_layout container, with its view id set to its array
 * index. A tap hands that id to the listener as the position and dismisses the popup. The listener
 * is read at tap time, so it can be set before or after showPopUp.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;

public class animatedPopUp {
    private final View anchor;
    private final String[] items;
    private final Context context;
    private OnPopupClickListener listener;

    public animatedPopUp(Context context,View anchor,String[]items) {
        this.anchor = anchor;
        this.items = items;
        this.context = context;
    }

    public interface OnPopupClickListener {
        void onPopUpClicked(View v, int position);
    }

    public void setOnPopupClickListener(OnPopupClickListener listener) {
        this.listener = listener;
    }

    public void showPopUp() {

        // A null or empty array shows nothing.
        if(items==null||items.length ==0){
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.pop_layout, null);
        final PopupWindow popup = new PopupWindow(root, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout menuContainer = ((LinearLayout)root.findViewById(R.id.menu_container));

        int textColor = Color.parseColor("#ffffff");
        for (int i =0; i< items.length; i++){

            TextView item = (TextView)inflater.inflate(R.layout.pop_item, null);
            item.setText(items[i]);
            // The index doubles as the view id, which is how onClick recovers the position: the
            // third item reports 2.
            item.setId(i);
            item.setTextColor(textColor);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onPopUpClicked(v, v.getId());
                    }

                    popup.dismiss();

                }
            });
            menuContainer.addView(item);
        }
        // Being focusable with a non-null background lets a touch outside or the back key dismiss
        // the popup.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Placed 20 pixels right of the anchor's left edge and directly under it: an anchor at
        // screen (100, 300) with height 48 puts the popup at (120, 348).
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + 20, location[1] + anchor.getHeight());
    }
}
