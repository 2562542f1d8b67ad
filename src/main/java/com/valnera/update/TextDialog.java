/*
 * Shows a full-screen dialog with two toggle tabs that switch a text view between a user agreement
 * and a privacy policy read from app assets. The _zh file is picked when the default locale's
 * language is "zh". The constructor builds and wires the whole view and loads the privacy policy,
 * so setTab can be called before the dialog is shown; onCreate only attaches that view and sizes
 * the window. Tab clicks and setTab check one tab, uncheck the other and reload the text through
 * getFromAssets.
 */
package com.valnera.update;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import zddz.smarttravel.R;

public class TextDialog extends AlertDialog {
    private View mRootView;
    private CheckedTextView ctv_user_agreement;
    private CheckedTextView ctv_privacy_policy;
    private TextView tv_content;

    /**
     * Shared by the back button and both tabs, dispatching on view id. Tapping the tab that is
     * already checked does nothing, so text is reloaded only when the selection switches.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.uiv_back: {
                    dismiss();
                    break;
                }
                case R.id.ctv_user_agreement: {
                    if (!ctv_user_agreement.isChecked()) {
                        ctv_user_agreement.setChecked(true);
                        ctv_privacy_policy.setChecked(false);
                        if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {
                            tv_content.setText(getFromAssets("user_agreement_zh.txt"));
                        } else {
                            tv_content.setText(getFromAssets("user_agreement.txt"));
                        }
                    }
                    break;
                }
                case R.id.ctv_privacy_policy: {
                    if (!ctv_privacy_policy.isChecked()) {
                        ctv_user_agreement.setChecked(false);
                        ctv_privacy_policy.setChecked(true);
                        if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {
                            tv_content.setText(getFromAssets("privacy_policy_zh.txt"));
                        } else {
                            tv_content.setText(getFromAssets("privacy_policy.txt"));
                        }
                    }
                    break;
                }
            }
        }
    };

    public TextDialog(Context context) {
        super(context);
        // Inflated with no parent so the root can be handed to setContentView later in onCreate;
        // every view lookup below runs against it.
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_text, null);

        mRootView.findViewById(R.id.uiv_back).setOnClickListener(mOnClickListener);

        ctv_user_agreement = mRootView.findViewById(R.id.ctv_user_agreement);
        ctv_user_agreement.setOnClickListener(mOnClickListener);

        ctv_privacy_policy = mRootView.findViewById(R.id.ctv_privacy_policy);
        ctv_privacy_policy.setOnClickListener(mOnClickListener);

        tv_content = mRootView.findViewById(R.id.tv_content);
        // The initial text is the privacy policy, the same content setTab(0) loads; no checked
        // state is set here.
        if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {
            tv_content.setText(getFromAssets("privacy_policy_zh.txt"));
        } else {
            tv_content.setText(getFromAssets("privacy_policy.txt"));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(mRootView);

        Window win = getWindow();
        if (win != null) {
            // A transparent background plus MATCH_PARENT in both directions lets the inflated
            // layout fill the screen with only its own drawing visible.
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Selects a tab from code: 0 checks the privacy policy tab and loads its text; any other
     * value, negatives included, selects the user agreement.
     */
    public void setTab(int position) {
        if (position == 0) {
            ctv_user_agreement.setChecked(false);
            ctv_privacy_policy.setChecked(true);
            if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {
                tv_content.setText(getFromAssets("privacy_policy_zh.txt"));
            } else {
                tv_content.setText(getFromAssets("privacy_policy.txt"));
            }
        } else {
            ctv_user_agreement.setChecked(true);
            ctv_privacy_policy.setChecked(false);
            if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {
                tv_content.setText(getFromAssets("user_agreement_zh.txt"));
            } else {
                tv_content.setText(getFromAssets("user_agreement.txt"));
            }
        }
    }

    /**
     * Guesses an encoding from the first two bytes, e.g. 0xEF then 0xBB give (0xEF << 8) + 0xBB =
     * 0xEFBB, mapped to UTF-8. An empty stream reads -1 twice, giving -257, which falls to GBK
     * like any unlisted pair. Returns null if reading throws. The passed stream is closed, so the
     * caller cannot read it again.
     */
    public String getCode(InputStream inputStream) {
        BufferedInputStream bin = null;
        String type = null;
        try {
            bin = new BufferedInputStream(inputStream);
            int p = (bin.read() << 8) + bin.read();
            switch (p) {
                case 0xefbb:
                    type = "UTF-8";
                    break;
                case 0xfffe:
                    type = "Unicode";
                    break;
                case 0xfeff:
                    type = "UTF-16BE";
                    break;
                default:
                    type = "GBK";
            }
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            type = null;
        }
        return type;
    }


    /**
     * Reads a whole asset with the platform default charset, appending "\n" after every line, so a
     * two-line file yields "a\nb\n". A missing asset or read error is logged and yields an empty
     * string instead of throwing; try-with-resources closes the reader chain either way.
     */
    public String getFromAssets(String fileName) {
        try (InputStream inputStream = getContext().getAssets().open(fileName);
             InputStreamReader inputReader = new InputStreamReader(inputStream);
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            String result = "";
            while ((line = bufReader.readLine()) != null)
                result += line + "\n";
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
