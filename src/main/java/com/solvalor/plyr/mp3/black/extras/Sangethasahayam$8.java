package com.solvalor.plyr.mp3.black.extras;

import android.content.DialogInterface;

/**
 * Closes the dialog whichever button was pressed.
 */
final class Sangethasahayam$8 implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
