/*
 * Shows the user agreement and privacy policy consent screen, the gate that stored agreement
 * skips. Agreeing saves the flag and returns RESULT_OK to the caller. Disagreeing closes the
 * screen and ends the whole process. The two text buttons only open a TextDialog on one tab and
 * leave the screen open.
 */
package com.valnera.update;

import android.os.Bundle;
import android.view.View;

import com.valnera.crash.CrashBaseActivity;

import zddz.smarttravel.R;

/**
 * 用户协议与隐私政策确认
 */
public class AgreeActivity extends CrashBaseActivity {

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_agree:
                    // Stored before returning, so checkAgree does not open this screen again.
                    UpdateSp.getInstance(AgreeActivity.this).setAgree(true);
                    setResult(RESULT_OK);
                    finish();
                    break;
                case R.id.bt_disagree:
                    finish();
                    // Killing the process after finish() stops the app from going on past the
                    // consent screen without agreement.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                // Tab 1 is passed for the user agreement and tab 0 for the privacy policy;
                // TextDialog reads the number.
                case R.id.bt_user_agreement:
                    showText(1);
                    break;
                case R.id.bt_privacy_policy:
                    showText(0);
                    break;
            }
        }
    };

    /**
     * A new dialog is built on each press, so repeated presses open separate dialogs.
     */
    private void showText(int tab) {
        TextDialog dialog = new TextDialog(this);
        dialog.setTab(tab);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);
        // All four buttons share one listener, which tells them apart by view id.
        findViewById(R.id.bt_agree).setOnClickListener(mOnClickListener);
        findViewById(R.id.bt_disagree).setOnClickListener(mOnClickListener);
        findViewById(R.id.bt_user_agreement).setOnClickListener(mOnClickListener);
        findViewById(R.id.bt_privacy_policy).setOnClickListener(mOnClickListener);
    }
}
