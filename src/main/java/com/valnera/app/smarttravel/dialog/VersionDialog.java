/*
 * Shows a version dialog with a fixed app version and a drive version that the caller supplies.
 * The constructor looks up every view and gives it a bundled font, so the caller can fill in the
 * drive text before show(). onCreate attaches the prebuilt view and centres it on a transparent
 * window, leaving the cancel settings at their defaults.
 */
package com.valnera.app.smarttravel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import zddz.smarttravel.R;

public class VersionDialog extends AlertDialog {

    private View mRootView;
    private TextView tv_drive;

    public VersionDialog(Context context) {
        super(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_version, null);
        TextView tv_title = mRootView.findViewById(R.id.tv_title);
        TextView tv_app_desc = mRootView.findViewById(R.id.tv_app_desc);
        TextView tv_bluetooth_desc = mRootView.findViewById(R.id.tv_bluetooth_desc);
        TextView tv_drive_desc = mRootView.findViewById(R.id.tv_drive_desc);
        TextView tv_app = mRootView.findViewById(R.id.tv_app);
        TextView tv_bluetooth = mRootView.findViewById(R.id.tv_bluetooth);
        tv_drive = mRootView.findViewById(R.id.tv_drive);

        // Only the app value is fixed here; the bluetooth value keeps whatever the layout gives
        // it, and the drive value is left to setDrive.
        tv_app.setText("V1.8");

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/square_thin_black.ttf");
        tv_title.setTypeface(typeface);
        tv_app_desc.setTypeface(typeface);
        tv_bluetooth_desc.setTypeface(typeface);
        tv_drive_desc.setTypeface(typeface);
        tv_app.setTypeface(typeface);
        tv_bluetooth.setTypeface(typeface);
        tv_drive.setTypeface(typeface);
    }

    /**
     * Can be called before show() because tv_drive exists from the constructor on; the string goes
     * straight to setText.
     */
    public void setDrive(String drive) {
        tv_drive.setText(drive);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(mRootView);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
    }

}
