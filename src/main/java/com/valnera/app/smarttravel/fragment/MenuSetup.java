/*
 * Builds the settings popup menu and shows it below an anchor view. The constructor inflates the
 * menu and routes the password, instructions, update, version and privacy items to the caller's
 * click listener. It also gives those items a bundled font and 15 dp margins. setUpdateNotice
 * toggles a notice icon by the update item. showDown measures the content and shows the popup just
 * below the anchor, with the right edges of popup and anchor lined up.
 */
package com.valnera.app.smarttravel.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnera.ui.DisplayUtil;

import zddz.smarttravel.R;

public class MenuSetup extends PopupWindow {

    private View mRootView;
    private ImageView iv_update_notice;

    public MenuSetup(Context context, View.OnClickListener onClickListener) {
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_menu, null);
        setContentView(mRootView);

        // A non-null background together with setFocusable(true) lets touching outside the popup
        // or pressing back dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        TextView tv_password = mRootView.findViewById(R.id.tv_password);
        tv_password.setOnClickListener(onClickListener);
        TextView tv_instructions = mRootView.findViewById(R.id.tv_instructions);
        tv_instructions.setOnClickListener(onClickListener);
        TextView tv_update = mRootView.findViewById(R.id.tv_update);
        tv_update.setOnClickListener(onClickListener);
        TextView tv_version = mRootView.findViewById(R.id.tv_version);
        tv_version.setOnClickListener(onClickListener);
        TextView tv_privacy_policy = mRootView.findViewById(R.id.tv_privacy_policy);
        tv_privacy_policy.setOnClickListener(onClickListener);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font/square_thin_black.ttf");
        // Four items share this one LayoutParams object, so changing it later changes all four.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = DisplayUtil.dpToPx(context, 15);
        layoutParams.bottomMargin = margin;
        layoutParams.topMargin = margin;
        layoutParams.setMarginStart(margin);
        layoutParams.setMarginEnd(margin);

        tv_password.setTypeface(typeface);
        tv_password.setLayoutParams(layoutParams);
        tv_instructions.setTypeface(typeface);
        tv_instructions.setLayoutParams(layoutParams);
        tv_version.setTypeface(typeface);
        tv_version.setLayoutParams(layoutParams);
        tv_privacy_policy.setTypeface(typeface);
        tv_privacy_policy.setLayoutParams(layoutParams);
        tv_update.setTypeface(typeface);
        // The update item keeps its own params, cast to RelativeLayout.LayoutParams, so its parent
        // in dialog_menu must be a RelativeLayout; the margins are set on that object in place.
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) tv_update.getLayoutParams();
        layoutParams1.setMargins(margin, margin, margin, margin);

        iv_update_notice = mRootView.findViewById(R.id.iv_update_notice);
        iv_update_notice.setVisibility(View.GONE);
    }

    public void setUpdateNotice(boolean showNotice) {
        if (showNotice) {
            iv_update_notice.setVisibility(View.VISIBLE);
        } else {
            iv_update_notice.setVisibility(View.GONE);
        }
    }

    public void showDown(View view) {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measuring with UNSPECIFIED gives the natural size of the content, which is needed
        // because the popup is only WRAP_CONTENT and has not been laid out yet.
        mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        //获取控件的高度
        int popupHeight = mRootView.getMeasuredHeight();
        //获取控件宽度
        int popupWidth = mRootView.getMeasuredWidth();

        int[] location = new int[2];
        //获取控件在屏幕中的位置
        view.getLocationOnScreen(location);

        // 调整到左端
        int x = location[0];
        // 调整到右端
        x = x + view.getMeasuredWidth() - popupWidth;

        // 调整到底端
        int y = location[1] + view.getMeasuredHeight();
        // With NO_GRAVITY, x and y are screen offsets: y is the bottom edge of the anchor, and for
        // an anchor at x 900 that is 100 px wide, a 300 px popup gets x = 700, so both right edges
        // sit at 1000.
        showAtLocation(view, Gravity.NO_GRAVITY, x, y);

    }

}
