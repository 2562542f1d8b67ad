package com.valnera.app.smarttravel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valnera.app.smarttravel.SpUtil;

import zddz.smarttravel.R;

/**
 * description：日行灯提示弹框
 */
public class DayLightPromptDialog extends AlertDialog {

    private SpUtil mSpUtil;
    private View mRootView;
    private TextView tv_tips;
    private TextView tv_day_light_prompt;
    private CheckBox cb_no_show;
    private final Handler mHandler = new Handler();

    /**
     * Shown centered and closes itself 3 seconds after each show. Back and outside touches are
     * disabled in onCreate, so the timer is the only way this class closes it.
     */
    public DayLightPromptDialog(Context context) {
        super(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_day_light_prompt, null);
        mSpUtil = SpUtil.getInstance(getContext());

        tv_tips = mRootView.findViewById(R.id.tv_tips);

        tv_day_light_prompt = mRootView.findViewById(R.id.tv_day_light_prompt);

        cb_no_show = mRootView.findViewById(R.id.cb_no_show);
        // Each click stores the box's state: ticked hides the prompt, unticked shows it again.
        cb_no_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSpUtil.setDayLightShow(!cb_no_show.isChecked());
            }
        });

        // 设置字体
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/square_thin_black.ttf");
        tv_tips.setTypeface(typeface);
        tv_day_light_prompt.setTypeface(typeface);
        cb_no_show.setTypeface(typeface);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The Handler is bound to the looper of the thread that built the dialog. Each show
                // posts its own 3000 ms dismiss; leaving the window cancels it.
                mHandler.postDelayed(new Runnable() {
                    // 延时3秒后弹框消失
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 3000);

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cannot be cancelled by back or outside touch.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(mRootView);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * A dismiss, or the activity's window going away, drops the pending timed dismiss, so it can
     * neither close a later showing early nor dismiss a window that is gone.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacksAndMessages(null);
    }
}
