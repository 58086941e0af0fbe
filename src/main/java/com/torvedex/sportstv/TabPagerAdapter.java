package com.torvedex.sportstv;

import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.q;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments and titles are parallel lists. addFragment is their only writer, so index i in each
 * list belongs to the same tab.
 */
class TabPagerAdapter extends q {
    private final List<h> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(m fm) {
        super(fm);
    }

    @Override
    public h a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    public void addFragment(h fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public CharSequence c(int position) {
        return titles.get(position);
    }
}
