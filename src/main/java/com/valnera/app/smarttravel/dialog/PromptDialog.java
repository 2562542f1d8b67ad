/*
 * Shows a yes/no confirmation dialog and reports the choice through one callback. The constructor
 * inflates the layout, wires both buttons to one shared click listener and gives them a bundled
 * font. onCreate installs that prebuilt view and makes the window transparent and centred.
 * Pressing either button calls the listener with true or false, then closes the dialog.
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
import android.widget.Button;
import android.widget.TextView;

import zddz.smarttravel.R;

public class PromptDialog extends AlertDialog {

    private View mRootView;
    private TextView tv_prompt;
    private Button bt_yes;
    private Button bt_no;

    /**
     * Starts as a no-op so clicks work even if no listener is ever set; a listener passed in later
     * must be non-null, because onClick calls it without a check.
     */
    private OnButtonListener mListener = new OnButtonListener() {
        @Override
        public void onResult(boolean answer) {
        }
    };

    public PromptDialog(Context context) {
        super(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null);
        tv_prompt = mRootView.findViewById(R.id.tv_prompt);
        bt_yes = mRootView.findViewById(R.id.bt_yes);
        // mOnClickListener is declared further down, but as a field initializer it is assigned
        // before this constructor body runs, so it is not null here.
        bt_yes.setOnClickListener(mOnClickListener);
        bt_no = mRootView.findViewById(R.id.bt_no);
        bt_no.setOnClickListener(mOnClickListener);

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/square_thin_black.ttf");
        tv_prompt.setTypeface(typeface);
        bt_yes.setTypeface(typeface);
        bt_no.setTypeface(typeface);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_yes:
                    mListener.onResult(true);
                    dismiss();
                    break;
                case R.id.bt_no:
                    mListener.onResult(false);
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Neither back nor an outside tap closes the dialog, so a user can only close it through a
        // button, and therefore always through onResult.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // The view was built in the constructor and is attached here because onCreate runs on the
        // first show().
        setContentView(mRootView);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
    }

    public void setOnButtonListener(OnButtonListener listener) {
        mListener = listener;
    }

    public interface OnButtonListener {
        void onResult(boolean answer);
    }

}
