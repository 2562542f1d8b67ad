/*
 * Pages through ten explanation images, numbered 0 to 9, using previous and next buttons and a
 * close link. mLevel holds the current page, the click listener moves it within 0 to mMax, and
 * setImageLevel maps each page to its drawable.
 */
package com.valnera.app.smarttravel.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.crash.CrashBaseActivity;

import zddz.smarttravel.R;

public class StudyActivity extends CrashBaseActivity{

    private ImageView iv_content;
    private Button    bt_last;
    private Button    bt_next;
    private TextView  tv_close;
    /**
     * onCreate does not call setImageLevel, so the view shows what the layout gives it until the
     * first click.
     */
    private int mLevel = 0;
    /**
     * The last valid page. It matches the highest case in setImageLevel, so next never moves past
     * a page that has an image.
     */
    private int mMax = 9;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_last:
                    // Example: at page 1, Last moves to page 0, shows explain00 and then disables
                    // itself.
                    if (mLevel > 0) {
                        --mLevel;
                        setImageLevel(mLevel);
                    }
                    if (mLevel == 0) {//往前点，如果是第一个页面，设置灰色
                        bt_last.setEnabled(false);
                    }else{
                        bt_last.setEnabled(true);
                    }
                    break;
                case R.id.bt_next:
                    // At page 9 Next changes nothing. The Next button is never disabled.
                    if (mLevel < mMax) {
                        ++mLevel;
                        setImageLevel(mLevel);
                    }
                    // After any Next click there is a page to go back to, so Last is enabled.
                    bt_last.setEnabled(true);
                    break;
                case R.id.tv_close:
                    finish();
                    break;
            }
        }
    };
    /**
     * A level outside 0 to 9 leaves drawable null, which clears the image.
     */
    private void setImageLevel(int level){
        Drawable drawable = null;
        switch (level){
            case 0:
                drawable =  getResources().getDrawable(R.drawable.explain00);
                break;
            case 1:
                drawable =  getResources().getDrawable(R.drawable.explain01);
                break;
            case 2:
                drawable =  getResources().getDrawable(R.drawable.explain02);
                break;
            case 3:
                drawable =  getResources().getDrawable(R.drawable.explain03);
                break;
            case 4:
                drawable =  getResources().getDrawable(R.drawable.explain04);
                break;
            case 5:
                drawable =  getResources().getDrawable(R.drawable.explain05);
                break;
            case 6:
                drawable =  getResources().getDrawable(R.drawable.explain06);
                break;
            case 7:
                drawable =  getResources().getDrawable(R.drawable.explain07);
                break;
            case 8:
                drawable =  getResources().getDrawable(R.drawable.explain08);
                break;
            case 9:
                drawable =  getResources().getDrawable(R.drawable.explain09);
                break;
        }
        iv_content.setImageDrawable(drawable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        iv_content = findViewById(R.id.iv_content);
        bt_last = findViewById(R.id.bt_last);
        // One listener serves all three controls and tells them apart by view id.
        bt_last.setOnClickListener(mOnClickListener);
        bt_next = findViewById(R.id.bt_next);
        bt_next.setOnClickListener(mOnClickListener);
        tv_close = findViewById(R.id.tv_close);
        tv_close.setOnClickListener(mOnClickListener);

    }
}
