/*
 * Shows a centered dialog with an exit button and a confirm button, and reports the pressed button
 * to a caller-supplied listener. The constructor inflates the layout and sends both buttons'
 * clicks to one handler. onCreate places that view on a transparent window. Each click calls the
 * listener first and then dismisses the dialog.
 */
package com.valnera.app.smarttravel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import zddz.smarttravel.R;

/**
 * description：带确认与退出按钮的后台弹框
 */
public class BackgroundDialog extends AlertDialog {

    private View mRootView;
    private Button bt_exit;
    private Button bt_confirm;
    /**
     * Starts as a no-op, so a click before setOnButtonListener only dismisses the dialog.
     */
    private OnButtonListener mListener = new OnButtonListener() {
        @Override
        public void onExit() {
        }

        @Override
        public void onConfirm() {
        }
    };

    public BackgroundDialog(Context context) {
        super(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_background, null);

        bt_exit = mRootView.findViewById(R.id.bt_exit);
        bt_exit.setOnClickListener(mOnClickListener);

        bt_confirm = mRootView.findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is the view inflated in the constructor, so the buttons wired there are the
        // ones the user sees.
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
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor assigns it to both buttons.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_exit:
                    mListener.onExit();
                    dismiss();
                    break;
                case R.id.bt_confirm:
                    mListener.onConfirm();
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passing null makes the next button click throw a NullPointerException, because onClick calls
     * the listener without a check.
     */
    public void setOnButtonListener(OnButtonListener listener) {
        mListener = listener;
    }

    public interface OnButtonListener {
        void onExit();

        void onConfirm();
    }
}
