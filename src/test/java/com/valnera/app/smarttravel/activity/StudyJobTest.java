/*
 * Tests that the instructions screen opens by itself on a first start and again from the settings
 * menu. It pages forward and back through all images and checks the shown drawable and the back
 * button's state on each page. The test sets up its own preconditions instead of using
 * startAgreedWithPermissions.
 */
package com.valnera.app.smarttravel.activity;

import static com.valnera.TestSupport.launchMain;
import static com.valnera.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.valnera.app.smarttravel.SpUtil;
import com.valnera.smarttravel.MainActivity;
import com.valnera.update.UpdateSp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;
import zddz.smarttravel.R;

/**
 * The instructions open on the first start and from the menu and page through ten images.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyJobTest {
    /**
     * Expected drawables in page order; the length sets how many pages the loops check.
     */
    private static final int[] PAGES = {R.drawable.explain00, R.drawable.explain01, R.drawable.explain02,
            R.drawable.explain03, R.drawable.explain04, R.drawable.explain05, R.drawable.explain06,
            R.drawable.explain07, R.drawable.explain08, R.drawable.explain09};

    @Test
    public void instructionsOpenOnFirstStartAndFromTheMenu() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.start();
        UpdateSp.getInstance(app).setAgree(true);
        // The first-start flag is what makes MainActivity open the instructions by itself at
        // launch.
        SpUtil.getInstance(app).setFirstStart(true);
        MainActivity main = launchMain().get();
        // started skips other started activities until it finds the StudyActivity intent, then
        // that intent is used to build the screen.
        Intent first = started(main, StudyActivity.class);

        StudyActivity study = Robolectric.buildActivity(StudyActivity.class, first).setup().get();
        ImageView content = study.findViewById(R.id.iv_content);
        for (int page = 0; page < PAGES.length; page++) {
            assertEquals(PAGES[page], shadowOf(content.getDrawable()).getCreatedFromResId());
            // The back button is disabled only on the first page.
            assertEquals(page > 0, study.findViewById(R.id.bt_last).isEnabled());
            study.findViewById(R.id.bt_next).performClick();
        }
        // Starts at the last page, so pressing next on the last page must have left it there.
        for (int page = PAGES.length - 1; page >= 0; page--) {
            assertEquals(PAGES[page], shadowOf(content.getDrawable()).getCreatedFromResId());
            assertEquals(page > 0, study.findViewById(R.id.bt_last).isEnabled());
            study.findViewById(R.id.bt_last).performClick();
        }
        study.findViewById(R.id.tv_close).performClick();
        assertTrue(study.isFinishing());

        // After the screen closes, the menu entry must start it again, found through the same
        // started-activity queue.
        main.findViewById(R.id.ibt_set_up).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_instructions).performClick();
        assertNotNull(started(main, StudyActivity.class));
    }
}
