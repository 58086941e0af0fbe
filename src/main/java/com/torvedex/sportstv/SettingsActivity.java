package com.torvedex.sportstv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened from the toolbar menu. The app has no settings a user changes yet, so the screen is
 * empty.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
