/*
 * Collects a six-digit password on an on-screen keypad and sends it over MainListener to one or
 * both lights, either as a new password or as a check of a rejected one. The caller picks the mode
 * with setControlType, which sets mControl and the prompt text. The keypad buttons feed inputNum
 * and deleteNum, which keep mPassword and the six digit boxes in step and enable Done only at six
 * digits. In the modify modes, Done uses SpUtil.mCheckAddress and a check 2000 ms later to choose
 * between dismissing and a failure mode. Back dismisses the dialog, and in the error modes it
 * first disconnects the light.
 */
package com.valnera.app.smarttravel.dialog;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnera.app.smarttravel.OrderSet;
import com.valnera.app.smarttravel.SpUtil;
import com.valnera.app.smarttravel.fragment.MainListener;
import com.valnera.bt.Convert;

import zddz.smarttravel.R;

/**
 * description：灯具密码修改，验证弹框
 */
public class PasswordDialog extends AlertDialog {

    /**
     * Mode codes held in mControl and chosen with setControlType. Codes 0 and 1 change the
     * password on both lights, 2 and 3 on light 1 or light 2 only, and 4 and 5 send a password
     * check to light 1 or light 2.
     */
    public static int modify_pwd = 0;
    public static int modify_pwd_fail = 1;
    public static int light1_pwd_modify_fail = 2;
    public static int light2_pwd_modify_fail = 3;
    public static int light1_pwd_error = 4;
    public static int light2_pwd_error = 5;
    /**
     * Bound to the looper of the thread that constructs the dialog. The 2000 ms result checks
     * posted from Done run there and update views, so the dialog has to be built on the UI thread.
     */
    public Handler mHandler = new Handler();
    private SpUtil mSpUtil;
    private View mRootView;
    private MainListener mListener;
    /**
     * Digits typed so far, from empty up to six characters. Its length picks the next box to fill
     * and decides whether Done is enabled.
     */
    private String mPassword = "";
    /**
     * Changes both lights' passwords until setControlType is called.
     */
    private int mControl = modify_pwd;
    private TextView tv_prompt;
    private TextView tv_pwd_prompt;
    private TextView tv_pwd1;
    private TextView tv_pwd2;
    private TextView tv_pwd3;
    private TextView tv_pwd4;
    private TextView tv_pwd5;
    private TextView tv_pwd6;

    private TextView tv_one;
    private TextView tv_two;
    private TextView tv_three;
    private TextView tv_four;
    private TextView tv_five;
    private TextView tv_six;
    private TextView tv_seven;
    private TextView tv_eight;
    private TextView tv_nine;
    private TextView tv_zero;
    private TextView tv_clear;
    private ImageButton ibt_backspace;

    private TextView tv_back;
    private TextView tv_done;

    public PasswordDialog(Context context, MainListener listener) {
        super(context);
        mListener = listener;
        mSpUtil = SpUtil.getInstance(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_password, null);
        tv_prompt = mRootView.findViewById(R.id.tv_prompt);
        tv_pwd_prompt = mRootView.findViewById(R.id.tv_pwd_prompt);

        tv_pwd1 = mRootView.findViewById(R.id.tv_pwd1);
        tv_pwd2 = mRootView.findViewById(R.id.tv_pwd2);
        tv_pwd3 = mRootView.findViewById(R.id.tv_pwd3);
        tv_pwd4 = mRootView.findViewById(R.id.tv_pwd4);
        tv_pwd5 = mRootView.findViewById(R.id.tv_pwd5);
        tv_pwd6 = mRootView.findViewById(R.id.tv_pwd6);

        tv_one = mRootView.findViewById(R.id.tv_one);
        tv_one.setOnClickListener(mOnClickListener);
        tv_two = mRootView.findViewById(R.id.tv_two);
        tv_two.setOnClickListener(mOnClickListener);
        tv_three = mRootView.findViewById(R.id.tv_three);
        tv_three.setOnClickListener(mOnClickListener);
        tv_four = mRootView.findViewById(R.id.tv_four);
        tv_four.setOnClickListener(mOnClickListener);
        tv_five = mRootView.findViewById(R.id.tv_five);
        tv_five.setOnClickListener(mOnClickListener);
        tv_six = mRootView.findViewById(R.id.tv_six);
        tv_six.setOnClickListener(mOnClickListener);
        tv_seven = mRootView.findViewById(R.id.tv_seven);
        tv_seven.setOnClickListener(mOnClickListener);
        tv_eight = mRootView.findViewById(R.id.tv_eight);
        tv_eight.setOnClickListener(mOnClickListener);
        tv_nine = mRootView.findViewById(R.id.tv_nine);
        tv_nine.setOnClickListener(mOnClickListener);
        tv_zero = mRootView.findViewById(R.id.tv_zero);
        tv_zero.setOnClickListener(mOnClickListener);
        tv_clear = mRootView.findViewById(R.id.tv_clear);
        tv_clear.setOnClickListener(mOnClickListener);
        ibt_backspace = mRootView.findViewById(R.id.ibt_backspace);
        ibt_backspace.setOnClickListener(mOnClickListener);

        tv_back = mRootView.findViewById(R.id.tv_back);
        tv_back.setOnClickListener(mOnClickListener);
        tv_done = mRootView.findViewById(R.id.tv_done);
        tv_done.setOnClickListener(mOnClickListener);
        // Done starts disabled, and inputNum enables it only once the sixth digit is in.
        tv_done.setEnabled(false);

        // 设置字体
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font/square_thin_black.ttf");
        tv_prompt.setTypeface(typeface);
        tv_pwd_prompt.setTypeface(typeface);
        tv_pwd1.setTypeface(typeface);
        tv_pwd2.setTypeface(typeface);
        tv_pwd3.setTypeface(typeface);
        tv_pwd4.setTypeface(typeface);
        tv_pwd5.setTypeface(typeface);
        tv_pwd6.setTypeface(typeface);

        tv_one.setTypeface(typeface);
        tv_two.setTypeface(typeface);
        tv_three.setTypeface(typeface);
        tv_four.setTypeface(typeface);
        tv_five.setTypeface(typeface);
        tv_six.setTypeface(typeface);
        tv_seven.setTypeface(typeface);
        tv_eight.setTypeface(typeface);
        tv_nine.setTypeface(typeface);
        tv_zero.setTypeface(typeface);
        tv_clear.setTypeface(typeface);

        tv_back.setTypeface(typeface);
        tv_done.setTypeface(typeface);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither the Back key nor a touch outside closes the dialog. Only the Back and Done
        // buttons or a delayed result check dismiss it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(mRootView);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Applied on every start: the window docks to the bottom, spans the full screen width
            // and is as tall as the keypad content.
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * The digit goes into the box indexed by the current length. For example, with "12" entered,
     * the next digit fills tv_pwd3. With six digits already entered, the digit is ignored.
     */
    private void inputNum(String number) {
        switch (mPassword.length()) {
            case 0:
                tv_pwd1.setText(number);
                break;
            case 1:
                tv_pwd2.setText(number);
                break;
            case 2:
                tv_pwd3.setText(number);
                break;
            case 3:
                tv_pwd4.setText(number);
                break;
            case 4:
                tv_pwd5.setText(number);
                break;
            case 5:
                tv_pwd6.setText(number);
                break;
            default:
                return;
        }
        // This line is reached only for lengths 0 to 5, so mPassword never grows past six
        // characters. Done turns on exactly when this digit is the sixth.
        mPassword += number;
        if (mPassword.length() == 6) {
            tv_done.setEnabled(true);
        } else {
            tv_done.setEnabled(false);
        }
    }

    /**
     * Clears the box at the current length and drops the last digit; for example, "123" clears
     * tv_pwd3 and leaves "12". On an empty password no box or digit changes. Done is disabled
     * after every call, since the result is always under six digits.
     */
    private void deleteNum() {
        switch (mPassword.length()) {
            case 1:
                tv_pwd1.setText("");
                mPassword = "";
                break;
            case 2:
                tv_pwd2.setText("");
                mPassword = mPassword.substring(0, 1);
                break;
            case 3:
                tv_pwd3.setText("");
                mPassword = mPassword.substring(0, 2);
                break;
            case 4:
                tv_pwd4.setText("");
                mPassword = mPassword.substring(0, 3);
                break;
            case 5:
                tv_pwd5.setText("");
                mPassword = mPassword.substring(0, 4);
                break;
            case 6:
                tv_pwd6.setText("");
                mPassword = mPassword.substring(0, 5);
                break;
            default:
                break;
        }
        tv_done.setEnabled(false);
    }

    /**
     * Records the mode and sets the prompt to match, and only modify_pwd shows the extra password
     * hint. A value other than the six codes is stored but leaves the texts unchanged, and Back
     * and Done then do nothing in that mode.
     */
    public void setControlType(int control) {
        mControl = control;
        if (mControl == modify_pwd) {
            tv_prompt.setText(R.string.modify_pwd);
            tv_pwd_prompt.setVisibility(View.VISIBLE);
        } else if (mControl == modify_pwd_fail) {
            tv_prompt.setText(R.string.modify_pwd_fail);
            tv_pwd_prompt.setVisibility(View.GONE);
        } else if (mControl == light1_pwd_modify_fail) {
            tv_prompt.setText(R.string.light1_pwd_modify_fail);
            tv_pwd_prompt.setVisibility(View.GONE);
        } else if (mControl == light2_pwd_modify_fail) {
            tv_prompt.setText(R.string.light2_pwd_modify_fail);
            tv_pwd_prompt.setVisibility(View.GONE);
        } else if (mControl == light1_pwd_error) {
            tv_prompt.setText(R.string.light1_pwd_error);
            tv_pwd_prompt.setVisibility(View.GONE);
        } else if (mControl == light2_pwd_error) {
            tv_prompt.setText(R.string.light2_pwd_error);
            tv_pwd_prompt.setVisibility(View.GONE);
        }
    }

    /**
     * One handler serves every key. Digits go through inputNum, backspace goes through deleteNum,
     * and Clear, Back and Done are handled inline.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_one:
                    inputNum("1");
                    break;
                case R.id.tv_two:
                    inputNum("2");
                    break;
                case R.id.tv_three:
                    inputNum("3");
                    break;
                case R.id.tv_four:
                    inputNum("4");
                    break;
                case R.id.tv_five:
                    inputNum("5");
                    break;
                case R.id.tv_six:
                    inputNum("6");
                    break;
                case R.id.tv_seven:
                    inputNum("7");
                    break;
                case R.id.tv_eight:
                    inputNum("8");
                    break;
                case R.id.tv_nine:
                    inputNum("9");
                    break;
                case R.id.tv_zero:
                    inputNum("0");
                    break;
                case R.id.ibt_backspace:
                    deleteNum();
                    break;

                // Clear empties all six boxes and the password in one step, where backspace
                // removes a single digit.
                case R.id.tv_clear:
                    tv_pwd1.setText("");
                    tv_pwd2.setText("");
                    tv_pwd3.setText("");
                    tv_pwd4.setText("");
                    tv_pwd5.setText("");
                    tv_pwd6.setText("");
                    mPassword = "";
                    tv_done.setEnabled(false);
                    break;
                case R.id.tv_back:
                    // In the modify modes Back only closes the dialog. In the error modes it first
                    // asks the listener to disconnect the rejected light, using the address stored
                    // in SpUtil.
                    if (mControl == modify_pwd || mControl == modify_pwd_fail
                            || mControl == light1_pwd_modify_fail || mControl == light2_pwd_modify_fail) {
                        dismiss();
                    } else {
                        if (mControl == light1_pwd_error) {
                            // 密码错误，断开灯1连接
                            mListener.disconnectBle(mSpUtil.getLight1Address());
                            dismiss();
                        } else if (mControl == light2_pwd_error) {
                            // 密码错误，断开灯2连接
                            mListener.disconnectBle(mSpUtil.getLight2Address());
                            dismiss();
                        }
                    }
                    break;
                case R.id.tv_done:
                    if (mControl == modify_pwd || mControl == modify_pwd_fail) {
                        // This is the both-lights path. Convert.password2bytes must return at
                        // least six bytes, and these are copied into bytes 1 to 6 of the command.
                        // Byte 0 and anything after byte 6 stay as OrderSet holds them.
                        byte[] newPwd = Convert.password2bytes(mPassword);
                        // The OrderSet array itself is written, not a copy, so it keeps these six
                        // bytes after the send.
                        byte[] order = OrderSet.write_modify_password;
                        order[1] = newPwd[0];
                        order[2] = newPwd[1];
                        order[3] = newPwd[2];
                        order[4] = newPwd[3];
                        order[5] = newPwd[4];
                        order[6] = newPwd[5];

                        // mCheckAddress is rebuilt to hold each light address for which
                        // checkAddress returns true. The delayed check below reads whatever the
                        // list holds 2000 ms later.
                        mSpUtil.mCheckAddress.clear();
                        if (mListener.checkAddress(mSpUtil.getLight1Address())) {
                            mSpUtil.mCheckAddress.add(mSpUtil.getLight1Address());
                        }
                        if (mListener.checkAddress(mSpUtil.getLight2Address())) {
                            mSpUtil.mCheckAddress.add(mSpUtil.getLight2Address());
                        }
                        // The progress prompt and the delayed check are set up only when writeData
                        // returns true. On false nothing changes, and Done stays enabled for
                        // another try.
                        if (mListener.writeData(order)) {
                            tv_done.setEnabled(false);
                            tv_prompt.setText(R.string.communicating);
                            // After 2000 ms the list decides the outcome. An empty list dismisses
                            // the dialog, and two entries switch to modify_pwd_fail. One entry
                            // switches to that light's fail mode; for example, only light 2's
                            // address left gives light2_pwd_modify_fail, after which Done sends to
                            // light 2 alone. Each failure branch re-enables Done so the same
                            // password can be resent.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSpUtil.mCheckAddress.size() == 0) {
                                        dismiss();
                                    } else if (mSpUtil.mCheckAddress.size() == 2) {
                                        setControlType(modify_pwd_fail);
                                        tv_done.setEnabled(true);
                                    } else if (mSpUtil.mCheckAddress.contains(mSpUtil.getLight1Address())) {
                                        setControlType(light1_pwd_modify_fail);
                                        tv_done.setEnabled(true);
                                    } else if (mSpUtil.mCheckAddress.contains(mSpUtil.getLight2Address())) {
                                        setControlType(light2_pwd_modify_fail);
                                        tv_done.setEnabled(true);
                                    }
                                }
                            }, 2000);
                        }
                    } else if (mControl == light1_pwd_modify_fail) {
                        // 单独修改灯1密码
                        byte[] newPwd = Convert.password2bytes(mPassword);
                        byte[] order = OrderSet.write_modify_password;
                        order[1] = newPwd[0];
                        order[2] = newPwd[1];
                        order[3] = newPwd[2];
                        order[4] = newPwd[3];
                        order[5] = newPwd[4];
                        order[6] = newPwd[5];

                        // Single-light retry: the list holds only light 1's address, and the
                        // command goes to that address alone through the two-argument writeData.
                        mSpUtil.mCheckAddress.clear();
                        mSpUtil.mCheckAddress.add(mSpUtil.getLight1Address());
                        if (mListener.writeData(mSpUtil.getLight1Address(), order)) {
                            tv_done.setEnabled(false);
                            tv_prompt.setText(R.string.communicating);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Here the empty case and the still-listed case are two
                                    // separate ifs. The list cannot be empty and hold the address
                                    // at once, so at most one of them runs.
                                    if (mSpUtil.mCheckAddress.size() == 0) {
                                        dismiss();
                                    }
                                    if (mSpUtil.mCheckAddress.contains(mSpUtil.getLight1Address())) {
                                        setControlType(light1_pwd_modify_fail);
                                        tv_done.setEnabled(true);
                                    }
                                }
                            }, 2000);
                        }
                    } else if (mControl == light2_pwd_modify_fail) {
                        // 单独修改灯2密码
                        byte[] newPwd = Convert.password2bytes(mPassword);
                        byte[] order = OrderSet.write_modify_password;
                        order[1] = newPwd[0];
                        order[2] = newPwd[1];
                        order[3] = newPwd[2];
                        order[4] = newPwd[3];
                        order[5] = newPwd[4];
                        order[6] = newPwd[5];

                        // Same flow as the light 1 retry, keyed to light 2's address.
                        mSpUtil.mCheckAddress.clear();
                        mSpUtil.mCheckAddress.add(mSpUtil.getLight2Address());
                        if (mListener.writeData(mSpUtil.getLight2Address(), order)) {
                            tv_done.setEnabled(false);
                            tv_prompt.setText(R.string.communicating);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSpUtil.mCheckAddress.size() == 0) {
                                        dismiss();
                                    }
                                    if (mSpUtil.mCheckAddress.contains(mSpUtil.getLight2Address())) {
                                        setControlType(light2_pwd_modify_fail);
                                        tv_done.setEnabled(true);
                                    }
                                }
                            }, 2000);
                        }
                    } else if (mControl == light1_pwd_error) {
                        // 灯1，校验密码失败
                        byte[] newPwd = Convert.password2bytes(mPassword);
                        // The error modes send OrderSet.write_check_password, with the same bytes
                        // 1 to 6 layout, to the one light. writeData's result is not checked, and
                        // the dialog closes at once with no delayed check.
                        byte[] order = OrderSet.write_check_password;
                        order[1] = newPwd[0];
                        order[2] = newPwd[1];
                        order[3] = newPwd[2];
                        order[4] = newPwd[3];
                        order[5] = newPwd[4];
                        order[6] = newPwd[5];
                        mListener.writeData(mSpUtil.getLight1Address(), order);
                        dismiss();
                    } else if (mControl == light2_pwd_error) {
                        // 灯2，校验密码失败
                        byte[] newPwd = Convert.password2bytes(mPassword);
                        // Mirror of the light 1 check, aimed at light 2's address.
                        byte[] order = OrderSet.write_check_password;
                        order[1] = newPwd[0];
                        order[2] = newPwd[1];
                        order[3] = newPwd[2];
                        order[4] = newPwd[3];
                        order[5] = newPwd[4];
                        order[6] = newPwd[5];
                        mListener.writeData(mSpUtil.getLight2Address(), order);
                        dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };


}
