/*
 * Base activity that connects the shared UpdateHelper to screens for update prompts and agreement.
 * onCreate registers a listener whose callbacks open AskUpdateActivity with a flag extra, plus the
 * launcher checkAgree uses for AgreeActivity. checkUpdate starts a license or version check whose
 * results return through that listener; subclasses react by overriding the empty canUpdate and
 * isAgree hooks.
 */
package com.valnera.update;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.valnera.crash.CrashBaseActivity;

import zddz.smarttravel.R;

public class UpdateActivity extends CrashBaseActivity {
    /**
     * Key under which the superclass stores fragment state; it is stripped on save and restore
     * while clearFragmentsTag returns true.
     */
    private static final String BUNDLE_FRAGMENTS_KEY = "android:support:fragments";

    private UpdateHelper mUpdateHelper;
    private boolean mNeedChecked = false;

    private ActivityResultLauncher<Intent> mAgreeLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removed before super.onCreate so the superclass never sees saved fragment state under
        // that key.
        if (savedInstanceState != null && this.clearFragmentsTag()) {
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
        }
        super.onCreate(savedInstanceState);

        mUpdateHelper = UpdateHelper.getInstance(this);
        // UpdateHelper is a process-wide singleton with one listener slot, so each new
        // UpdateActivity replaces the previous listener. The helper calls these methods from its
        // worker thread.
        mUpdateHelper.setUpdateNoticeListener(new UpdateHelper.UpdateNoticeListener() {
            @Override
            public void onCheckEnable(boolean checkEnable) {
                if (!checkEnable) {
                    Intent intent = new Intent(UpdateActivity.this, AskUpdateActivity.class);
                    intent.putExtra("CHECK_ENABLE", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    mNeedChecked = false;
                }
            }

            @Override
            public void onNoticeUpdate(boolean showUpdate) {
                if (showUpdate) {
                    Intent intent = new Intent(UpdateActivity.this, AskUpdateActivity.class);
                    intent.putExtra("SHOW_UPDATE", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                // Runs after every version notice, whether or not the update screen was opened.
                canUpdate();
            }

            @Override
            public void onGooglePlayError() {
            }
        });

        // Registered in onCreate, before the activity starts, as the Activity Result API requires;
        // isAgree fires only on RESULT_OK.
        mAgreeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                isAgree();
            }
        });
    }

    protected void isAgree() {

    }

    protected boolean clearFragmentsTag() {
        return true;
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && this.clearFragmentsTag()) {
            outState.remove(BUNDLE_FRAGMENTS_KEY);
        }
    }

    protected void canUpdate() {

    }

    /**
     * With mNeedChecked set, no network opens AskUpdateActivity with NEED_NETWORK, otherwise a
     * license check runs; without it only the version check runs. The server base comes from the
     * update.server system property or a built-in default.
     */
    protected void checkUpdate() {
        if (mNeedChecked) {
            if (!mUpdateHelper.checkNetWork()) {
                Intent intent = new Intent(UpdateActivity.this, AskUpdateActivity.class);
                intent.putExtra("NEED_NETWORK", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                String url = String.format("%s/jeecg-boot/app/service/get/new?action=0&applicationId=%s", System.getProperty("update.server", "https://app.update-service.example"), getPackageName());
                mUpdateHelper.checkLicense(url);
            }
        } else {
            String url = String.format("%s/jeecg-boot/app/service/get/new?action=0&applicationId=%s", System.getProperty("update.server", "https://app.update-service.example"), getPackageName());
            mUpdateHelper.checkUrlVersion(url);
        }
    }

    /**
     * Returns true if agreement is already stored; otherwise launches AgreeActivity with a fade-in
     * and returns false, and isAgree follows later if the user agrees.
     */
    public boolean checkAgree() {
        if (!UpdateSp.getInstance(this).getAgree()) {
            Intent intent = new Intent(UpdateActivity.this, AgreeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mAgreeLauncher.launch(intent);
            overridePendingTransition(R.anim.fade_in, 0);
            return false;
        }
        return true;
    }
}
