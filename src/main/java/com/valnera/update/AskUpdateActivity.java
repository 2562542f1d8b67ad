/*
 * Builds the update prompt from the stored latest version and the build's own version, then
 * decides whether to offer an update. Intent extras can override that choice. The update button
 * works only when the stored source is "Google". It tries the Play Store first and the web page
 * second. The checkbox writes the inverse of the notice preference, so checked means no more
 * prompts.
 */
package com.valnera.update;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.valnera.crash.CrashBaseActivity;

import zddz.smarttravel.BuildConfig;
import zddz.smarttravel.R;

/**
 * Update screen: shows the current and the latest known version. SHOW_UPDATE offers the update,
 * NEED_NETWORK and CHECK_ENABLE=false only tell why no check was made; without extras the update
 * is offered when a newer version is stored.
 */
public class AskUpdateActivity extends CrashBaseActivity {
    /**
     * Set in onCreate and read by the click listener, so clicks rely on onCreate having run.
     */
    private UpdateSp mUpdateSp;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_update:
                    // Becomes true only when a store app or page was actually opened.
                    boolean skipped = false;
                    // Only the Google store is known; the web page is the fallback without the
                    // Play Store app.
                    if ("Google".equals(mUpdateSp.getUpdateNetwork())) {
                        UpdateHelper helper = UpdateHelper.getInstance(AskUpdateActivity.this);
                        // The || short-circuits, so the web page is tried only when the Play Store
                        // attempt fails.
                        skipped = helper.skipGooglePlay() || helper.skipGoogle(AskUpdateActivity.this);
                    }
                    if (skipped) {
                        finish();
                    } else {
                        // Reached when the source is not "Google" or both attempts fail; the
                        // screen stays open so the user can close it.
                        ToastUtils.show(R.string.update_fail);
                    }
                    break;
                case R.id.bt_close:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ask_update);
        mUpdateSp = UpdateSp.getInstance(this);

        String latest = mUpdateSp.getLatestVersion();
        // The extra wins when present; otherwise the version comparison decides, e.g. build 1.8
        // and stored 1.9 compare below 0 and the update is offered.
        boolean showUpdate = getIntent().getBooleanExtra("SHOW_UPDATE",
                UpdateHelper.compareVersion(BuildConfig.VERSION_NAME, latest) < 0);

        TextView tv_app = findViewById(R.id.tv_app);
        tv_app.setText(getString(R.string.current_version) + ": V" + BuildConfig.VERSION_NAME);
        TextView tv_version = findViewById(R.id.tv_version);
        tv_version.setText(getString(R.string.latest_version) + ": V" + latest);

        TextView tv_prompt = findViewById(R.id.tv_prompt);
        // The checks are ordered: NEED_NETWORK beats CHECK_ENABLE, which beats showUpdate, and the
        // first two always hide the update controls.
        if (getIntent().getBooleanExtra("NEED_NETWORK", false)) {
            tv_prompt.setText(R.string.check_need_network);
            showUpdate = false;
        } else if (!getIntent().getBooleanExtra("CHECK_ENABLE", true)) {
            tv_prompt.setText(R.string.check_fail);
            showUpdate = false;
        } else if (showUpdate) {
            tv_prompt.setText(R.string.update_or_not);
        } else {
            tv_prompt.setText(R.string.is_latest);
        }

        CheckBox cb_no_prompt = findViewById(R.id.cb_no_prompt);
        // Checked means notices are off, so the box shows the inverse of the stored flag and
        // writes the inverse back.
        cb_no_prompt.setChecked(!mUpdateSp.getNoticeUpdate());
        cb_no_prompt.setOnCheckedChangeListener((buttonView, isChecked) -> mUpdateSp.setNoticeUpdate(!isChecked));
        View bt_update = findViewById(R.id.bt_update);
        bt_update.setOnClickListener(mOnClickListener);
        findViewById(R.id.bt_close).setOnClickListener(mOnClickListener);
        // Only an offered update shows the checkbox and the update button; the close button stays
        // in every case.
        cb_no_prompt.setVisibility(showUpdate ? View.VISIBLE : View.GONE);
        bt_update.setVisibility(showUpdate ? View.VISIBLE : View.GONE);
    }
}
