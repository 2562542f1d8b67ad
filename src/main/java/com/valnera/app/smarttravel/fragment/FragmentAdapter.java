/*
 * Feeds a ViewPager2 from a list of fragments: page n shows list item n, and the page count is the
 * list size. The list reference is kept as given, so its contents at the time of each call decide
 * what a page shows.
 */
package com.valnera.app.smarttravel.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pages of the content ViewPager2, one per fragment of the given list.
 */
public class FragmentAdapter extends FragmentStateAdapter {

    private final List<BaseFragment> mList;

    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, List<BaseFragment> list) {
        super(fragmentManager, lifecycle);
        mList = list;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return mList.get(position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
