/*
 * Shows a dialog about SD card access with three actions: cancel closes it, help opens a video,
 * and select launches the system folder-tree picker. The picker result goes to the hosting
 * activity, not to this fragment, under FILE_ACCESS_REQUEST_CODE. The activity must check that
 * code and store the granted tree, for example through FileSammathamUtil.SaveResult.
 */
package com.cyrimex.fileaccesstone;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentSDcardPermission extends DialogFragment {

    /**
     * The framework re-creates fragments through this no-argument constructor, so it has to stay
     * public, and any arguments have to go through a Bundle.
     */
    public FragmentSDcardPermission() {
        // Required empty public constructor
    }

    /**
     * Tries the app-specific vnd.youtube scheme first. If no installed activity handles it,
     * startActivity throws ActivityNotFoundException and the same id is opened as a web page
     * instead.
     */
    public static void watchYoutubeVideo(Context context, String id) {
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            context.startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(webIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.dial_sdcardpermission, container, false);
        TextView tvDelete = (TextView) view.findViewById(R.id.txt_cancel);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView txtHlp = (TextView) view.findViewById(R.id.txt_help);
        txtHlp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    watchYoutubeVideo(getActivity(), "7hYf954AycA");
                }
            }
        });
        // select button
        TextView btn_select = (TextView) view.findViewById(R.id.txt_select);
        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send intent request. we don't handle result here it goes to the hosting activity
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The picker is started from the activity, not the fragment, so the result returns
                // to the activity's onActivityResult. Dismissing right after does not lose it,
                // because nothing here waits for that result.
                getActivity().startActivityForResult(intent, FILE_ACCESS_REQUEST_CODE);
                dismiss();
            }
        });
        getDialog().setTitle(R.string.hint);
        return view;
    }

    public static final int FILE_ACCESS_REQUEST_CODE = 818;
}
