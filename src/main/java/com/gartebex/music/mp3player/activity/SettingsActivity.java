package com.gartebex.music.mp3player.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gartebex.music.mp3player.fragment.SettingsFragment;
import com.gartebex.music.mp3player.o.AppUtils;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applySettingsTheme(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
