/*
 * Walks a fresh install through the agreement screen. The preference singletons are reset first,
 * then MainActivity is launched, expecting AgreeActivity to be started for a result. Disagreeing
 * kills the process, and both text dialogs are opened. Agreeing is handed back to MainActivity,
 * which then opens the permission screen. A second launch must skip the agreement because the
 * choice was kept.
 */
package com.valnera.update;

import static com.valnera.TestSupport.launchMain;
import static com.valnera.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import com.valnera.app.smarttravel.SpUtil;
import com.valnera.permission.PermissionActivity;
import com.valnera.smarttravel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.Phone;
import zddz.smarttravel.R;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void agreementOpensFirstShowsTextsAndIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.start();
        // The preference singletons outlive a test: start as a fresh install.
        UpdateSp.getInstance(app).setAgree(false);
        SpUtil.getInstance(app).setFirstStart(true);

        MainActivity main = launchMain().get();
        // AgreeActivity is started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult agreeIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AgreeActivity.class.getName(), agreeIntent.intent.getComponent().getClassName());

        AgreeActivity refused = Robolectric.buildActivity(AgreeActivity.class, agreeIntent.intent).setup().get();
        refused.findViewById(R.id.bt_disagree).performClick();
        assertTrue(refused.isFinishing());
        // ShadowProcess records the kill that follows disagreeing.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class, agreeIntent.intent).setup().get();
        // The user agreement dialog switches to the privacy policy in place through
        // ctv_privacy_policy, and bt_privacy_policy opens a dialog that starts on the privacy
        // policy directly.
        agree.findViewById(R.id.bt_user_agreement).performClick();
        Dialog text = ShadowDialog.getLatestDialog();
        TextView content = text.findViewById(R.id.tv_content);
        assertTrue(content.getText().toString().startsWith("User Agreement"));
        text.findViewById(R.id.ctv_privacy_policy).performClick();
        assertTrue(content.getText().toString().startsWith("Privacy Policy"));
        text.findViewById(R.id.uiv_back).performClick();
        agree.findViewById(R.id.bt_privacy_policy).performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content))
                .getText().toString().startsWith("Privacy Policy"));

        agree.findViewById(R.id.bt_agree).performClick();
        assertTrue(agree.isFinishing());
        // Robolectric does not return results by itself, so the agree screen's result code is
        // passed to MainActivity by hand.
        shadowOf(main).receiveResult(agreeIntent.intent, shadowOf(agree).getResultCode(), null);
        // isAgree ran: with the Bluetooth permissions missing the permission screen follows.
        assertNotNull(started(main, PermissionActivity.class));

        // Empties main's queue of started activities so the first start's screens are not read as
        // the second launch's.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // forget the screens of the first start
        }
        // With the agreement kept, the second launch opens the permission screen and no
        // AgreeActivity.
        MainActivity second = launchMain().get();
        assertNotNull(started(second, PermissionActivity.class));
        assertNull(started(second, AgreeActivity.class));
    }
}
