/*
 * Checks the storage read permission on start. When it is already granted, the screen goes
 * straight to MainActivity and closes. Otherwise the system prompt is raised, and the result
 * callback either opens the library or shows the refused view, whose button raises the prompt
 * again.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.solvalor.plyr.mp3.black.R;

/**
 * Asks for the storage permission (abyutils.checkPermissionMarshmallow starts it with the extra
 * what_permission). Granted, it opens the library; refused, it says why the player needs it and
 * offers to ask again.
 */
public class A_sammatham extends AppCompatActivity {

    /**
     * Default request code. A what_permission extra replaces it, and results carrying any other
     * code are ignored.
     */
    private int requestCode = 2424;
    private View refusedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sammatham);
        if (getIntent().getExtras() != null)
            requestCode = getIntent().getExtras().getInt("what_permission", requestCode);
        refusedView = findViewById(R.id.permission_refused);
        findViewById(R.id.btn_permission).setOnClickListener(v -> askPermission());
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            openLibrary();
        else
            askPermission();
    }

    private void askPermission() {
        // The refused view is hidden while the prompt is up; only another refusal shows it again.
        refusedView.setVisibility(View.INVISIBLE);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    private void openLibrary() {
        startActivity(new Intent(this, MainActivity.class));
        // This screen is finished so that Back from the library doesn't return to it.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass call above.
        if (requestCode != this.requestCode) return;
        // An empty grantResults, as when the request is interrupted, is treated as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openLibrary();
        else
            refusedView.setVisibility(View.VISIBLE);
    }
}
