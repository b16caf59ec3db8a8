package com.ralsarix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.ralsarix.BuildConfig;
import com.ralsarix.R;

public class LaunchActivity extends Activity {
    private Handler mHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        TextView copyright = (TextView) findViewById(R.id.copyright);
        copyright.setText(String.format(getResources().getString(R.string.copyright), BuildConfig.VERSION_NAME));
    }

    @Override
    public void onStart() {
        super.onStart();

        // After 2000 ms the main activity starts with no transition and this screen finishes, so
        // Back never returns here. The delay is posted again on every onStart and cancelled on
        // onStop.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(LaunchActivity.this, ActivityMainNew.class);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        }, 2000);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacksAndMessages(null);
    }
}
