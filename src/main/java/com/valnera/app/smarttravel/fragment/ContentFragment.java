/*
 * Hosts the main screen: a title bar with back and settings buttons, and a two-page pager holding
 * the CCT and scene fragments that only the two tab labels switch. One click listener serves the
 * title bar, the tabs and the settings popup items, which open the password, instructions, update,
 * version and privacy screens. Device notifications come in through notice, which handles password
 * and query replies itself and forwards the rest to both child pages. Replies are written and the
 * loading indicator is driven through mMainListener.
 */
package com.valnera.app.smarttravel.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.hjq.toast.ToastUtils;
import com.valnera.app.smarttravel.OrderSet;
import com.valnera.app.smarttravel.SpUtil;
import com.valnera.app.smarttravel.activity.StudyActivity;
import com.valnera.app.smarttravel.dialog.PasswordDialog;
import com.valnera.app.smarttravel.dialog.VersionDialog;
import com.valnera.bt.Convert;
import com.valnera.update.AskUpdateActivity;
import com.valnera.update.TextDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import zddz.smarttravel.R;

public class ContentFragment extends BaseFragment {

    private View mRootView;

    private ImageButton ibt_back;
    private TextView tv_title;
    private ImageButton ibt_set_up;
    private ImageView iv_update_notice;
    private ViewPager2 vp_content;
    private LinearLayout ll_page;
    private TextView tv_cct;
    private TextView tv_scene;

    /**
     * Both child fragments are created in onCreateView; notice and updateBtState use them without
     * a null check, so they need the view to have been created first.
     */
    private List<BaseFragment> mFragmentList;
    private CCTFragment mCCTFragment;
    private SceneFragment mSceneFragment;

    private SpUtil mSpUtil;
    // 设置菜单
    private MenuSetup mMenuSetup;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_content, container, false);
        ibt_back = mRootView.findViewById(R.id.ibt_back);
        ibt_back.setOnClickListener(mOnClickListener);
        tv_title = mRootView.findViewById(R.id.tv_title);
        ibt_set_up = mRootView.findViewById(R.id.ibt_set_up);
        ibt_set_up.setOnClickListener(mOnClickListener);
        iv_update_notice = mRootView.findViewById(R.id.iv_update_notice);
        iv_update_notice.setVisibility(View.GONE);
        vp_content = mRootView.findViewById(R.id.vp_content);
        // With only two pages, a limit of 2 keeps both page fragments created instead of building
        // one on its first visit.
        vp_content.setOffscreenPageLimit(2);
        // Swiping is turned off, so pages change only when tv_cct or tv_scene is tapped.
        vp_content.setUserInputEnabled(false);

        mFragmentList = new ArrayList<>();
        mCCTFragment = new CCTFragment();
        mFragmentList.add(mCCTFragment);
        mSceneFragment = new SceneFragment();
        mFragmentList.add(mSceneFragment);

        FragmentAdapter fragmentAdapter = new FragmentAdapter(getChildFragmentManager(), getLifecycle(), mFragmentList);
        vp_content.setAdapter(fragmentAdapter);

        ll_page = mRootView.findViewById(R.id.ll_page);
        tv_cct = mRootView.findViewById(R.id.tv_cct);
        tv_cct.setOnClickListener(mOnClickListener);
        tv_scene = mRootView.findViewById(R.id.tv_scene);
        tv_scene.setOnClickListener(mOnClickListener);

        mSpUtil = SpUtil.getInstance(getContext());
        // The popup gets this fragment's listener, so its menu items are handled in the onClick
        // below.
        mMenuSetup = new MenuSetup(getActivity(), mOnClickListener);

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/square_thin_black.ttf");
        tv_title.setTypeface(typeface);
        tv_cct.setTypeface(typeface);
        tv_scene.setTypeface(typeface);

        return mRootView;
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ibt_back:
                    getActivity().finish();
                    // After the activity finishes, the whole process is killed as well.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case R.id.ibt_set_up:
                    mMenuSetup.showDown(ibt_set_up);
                    break;
                case R.id.tv_password:
                    PasswordDialog dialog = new PasswordDialog(getContext(), mMainListener);
                    dialog.setControlType(PasswordDialog.modify_pwd);
                    dialog.show();
                    mMenuSetup.dismiss();
                    break;
                case R.id.tv_instructions:
                    Intent intent = new Intent(getContext(), StudyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    mMenuSetup.dismiss();
                    break;
                case R.id.tv_update:
                    Intent intent_update = new Intent(getContext(), AskUpdateActivity.class);
                    // The visibility of the notice icon is passed on as the SHOW_UPDATE flag.
                    if (iv_update_notice.getVisibility() == View.VISIBLE) {
                        intent_update.putExtra("SHOW_UPDATE", true);
                    } else {
                        intent_update.putExtra("SHOW_UPDATE", false);
                    }
                    intent_update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_update);
                    mMenuSetup.dismiss();
                    break;
                case R.id.tv_version:
                    VersionDialog dialog_version = new VersionDialog(getContext());
                    // mDrive holds the text built from the last password-correct reply in notice;
                    // until such a reply arrives, it holds whatever SpUtil started it with.
                    dialog_version.setDrive(mSpUtil.mDrive);
                    dialog_version.show();
                    mMenuSetup.dismiss();
                    break;
                case R.id.tv_privacy_policy:
                    TextDialog dialog_text = new TextDialog(getContext());
                    dialog_text.show();
                    break;

                case R.id.tv_cct:
                    // 色温 切换页面
                    vp_content.setCurrentItem(0, false);
                    // The drawable level of the tab strip background follows the page index, 0
                    // here and 1 for the scene tab, so one drawable can mark the selected tab.
                    ll_page.getBackground().setLevel(0);
                    break;
                case R.id.tv_scene:
                    // 场景 切换页面
                    vp_content.setCurrentItem(1, false);
                    ll_page.getBackground().setLevel(1);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void notice(@NonNull String address, UUID uuid, byte[] bytes) {
        // An exception in the parsing below is printed, and the bytes still go on to both child
        // pages.
        try {
            //命令应答
            String order_ask = Convert.bytesToHexString(bytes).toUpperCase();
            if (order_ask.startsWith(OrderSet.notice_password_correct)) {
                // The toast and stopLoading are skipped while the fragment is detached, but
                // version parsing and the sync write still run.
                if (getContext() != null) {
                    ToastUtils.show(R.string.pwd_correct);  //密码正确
                    mMainListener.stopLoading();
                }
                // Twelve hex characters means at least six bytes; the fifth and sixth bytes (hex
                // positions 8–9 and 10–11) become the two version numbers, so 01 and 08 give
                // "V1.8".
                if (order_ask.length() >= 12) {
                    // 驱动版本号
                    String version_app = String.valueOf(Integer.valueOf(order_ask.substring(8, 10), 16));
                    String version_bt = String.valueOf(Integer.valueOf(order_ask.substring(10, 12), 16));
                    mSpUtil.mDrive = "V" + version_app + "." + version_bt;
                }
                // After a correct password, a sync request goes to the default device, and the
                // message is not forwarded to the child pages.
                mMainListener.writeData(OrderSet.write_sync);
                return;
            } else if (order_ask.startsWith(OrderSet.notice_modify_password_success)) {
                //密码修改成功
                mSpUtil.mCheckAddress.remove(address);
                if (getContext() != null) {
                    ToastUtils.show(R.string.pwd_modify_success);  //密码修改成功
                }
                // Each of bytes 1–6 becomes its signed decimal text and the texts are joined, so
                // bytes 1,2,3,4,5,6 give "123456"; a byte of 12 adds two characters, and a
                // negative byte adds a minus sign.
                String password = String.valueOf(bytes[1]) + String.valueOf(bytes[2]) + String.valueOf(bytes[3])
                        + String.valueOf(bytes[4]) + String.valueOf(bytes[5]) + String.valueOf(bytes[6]);
                mSpUtil.setPassword(password);
                return;
            } else if (order_ask.startsWith(OrderSet.notice_password_error)) {
                PasswordDialog dialog = new PasswordDialog(getContext(), mMainListener);
                if (address.equals(mSpUtil.getLight1Address())) {
                    dialog.setControlType(PasswordDialog.light1_pwd_error);
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    dialog.setControlType(PasswordDialog.light2_pwd_error);
                }
                dialog.show();
            }
            // A query is answered to the same address and is not forwarded.
            if (order_ask.startsWith(OrderSet.notice_ask)) {
                mMainListener.writeData(address, OrderSet.write_answer);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached by every notice not consumed above, including password errors and messages that
        // threw while being parsed.
        mCCTFragment.notice(address, uuid, bytes);
        mSceneFragment.notice(address, uuid, bytes);
    }

    public void updateBtState(String address, boolean connect) {
        mCCTFragment.updateBtState(address, connect);
    }

    public void updateWeather(Location location) {
        if (mCCTFragment != null) {
            mCCTFragment.updateWeather(location);
        }
    }

    public void refreshCCT(float cct, int light) {
        if (mCCTFragment != null) {
            mCCTFragment.refreshCCT(cct, light);
        }
    }

    /**
     * ibt_set_up is non-null only after onCreateView, which is also where iv_update_notice is set;
     * the popup mirrors the same flag.
     */
    public void setUpdateNotice(boolean showNotice) {
        if (ibt_set_up != null) {
            if (showNotice) {
                iv_update_notice.setVisibility(View.VISIBLE);
            } else {
                iv_update_notice.setVisibility(View.GONE);
            }
        }
        if(mMenuSetup != null){
            mMenuSetup.setUpdateNotice(showNotice);
        }
    }

}
