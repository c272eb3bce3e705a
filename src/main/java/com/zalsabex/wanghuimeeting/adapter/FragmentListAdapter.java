/*
 * Feeds a view pager from a fixed list of fragments. getCount and getItem read the list by
 * position. getItemPosition reports every page as unchanged, so notifyDataSetChanged never moves
 * or removes existing pages.
 */
package com.zalsabex.wanghuimeeting.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
    
    private ArrayList fragments = null;
    
    public FragmentListAdapter(FragmentManager fm, List fragments) { 
        super(fm);
        // Because of the cast, only an ArrayList or null may be passed. Any other List
        // implementation throws ClassCastException here.
        this.fragments = (ArrayList) fragments;
    }
    
    @Override
    public int getItemPosition(Object object)
    {
        // Returns POSITION_UNCHANGED for every object passed in.
        return POSITION_UNCHANGED;  
    }

    @Override
    public int getCount() { 
        return fragments == null ? 0 : fragments.size();
    }

    @Override  
    public Fragment getItem(int position) { 
        return fragments == null ? null : (Fragment) fragments.get(position);
    }
}
