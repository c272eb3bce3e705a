package com.zalsabex.wanghuimeeting.adapter;

import a.a.a.a.f;
import a.a.a.a.q;
import a.a.a.a.z;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends z {
    
    private ArrayList fragments = null;
    
    public FragmentListAdapter(q fm, List fragments) { 
        super(fm);
        // A List that is not an ArrayList throws ClassCastException here.
        this.fragments = (ArrayList) fragments;
    }
    
    @Override
    public int a(Object object)
    {
        // Returns -1 for every object passed in.
        return -1;  
    }

    @Override
    public int b() { 
        // A null list counts as zero entries.
        return fragments == null ? 0 : fragments.size();
    }

    @Override  
    public f a(int position) { 
        return fragments == null ? null : (f) fragments.get(position);
    }
}
