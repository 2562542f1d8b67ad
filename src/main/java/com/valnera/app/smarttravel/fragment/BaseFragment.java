/*
 * Base for fragments that take device notifications and need the host's MainListener. onAttach
 * keeps the host when it implements MainListener, and otherwise leaves mMainListener null. notice
 * does nothing here; subclasses override it.
 */
package com.valnera.app.smarttravel.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.UUID;

public class BaseFragment extends Fragment {

    protected MainListener mMainListener;

    // 消息通知
    public void notice(@NonNull String address, UUID uuid, byte[] bytes) {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof MainListener){
            mMainListener = (MainListener) context;
        }
    }


    // API < 23 onAttach 不执行兼容
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Limited to older releases, so newer ones set the field only from the Context overload.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            if(activity instanceof MainListener){
                mMainListener = (MainListener) activity;
            }
        }
    }

}
