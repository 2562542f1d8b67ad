package com.valnera.crash;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of every screen: gives subclasses the application that knows which screens are open.
 */
public class CrashBaseActivity extends FragmentActivity {
    protected CrashApplication mCrashApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mCrashApplication = (CrashApplication) getApplication();
        super.onCreate(savedInstanceState);
    }
}
