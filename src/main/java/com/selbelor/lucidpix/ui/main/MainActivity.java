package com.selbelor.lucidpix.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.BaseActivity;

/**
 * The main screen, under its own toolbar. Opened by the splash screen with the extras the splash
 * screen was given, by notification taps through the community screen, and by the preview with a
 * frame to use.
 */
public class MainActivity extends BaseActivity {

    public static final String EXTRA_SOURCE = "extra_source";
    public static final String EXTRA_MODE = "extra_mode";
    public static final String EXTRA_FRAME_NAME = "extra_frame_name";

    public static void start(Context context, String frameName) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_FRAME_NAME, frameName);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
