package com.valnera.crash;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import zddz.smarttravel.R;

/**
 * The error screen: shows the message given in the "CRASH" extra.
 */
public class CrashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
        TextView tv_content = findViewById(R.id.tv_content);
        tv_content.setText(getIntent().getStringExtra("CRASH"));
    }
}
