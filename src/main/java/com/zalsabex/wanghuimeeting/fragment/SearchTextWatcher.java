/*
 * One watcher class serves two screens. Each constructor sets exactly one owner and leaves the
 * other null, and afterTextChanged picks its target by which one is set.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Search box watcher: each change filters the owner's list by the text.
 */
class SearchTextWatcher implements TextWatcher {

    final RoomListFragment roomOwner;
    final AttendeeFragment attendeeOwner;

    SearchTextWatcher(RoomListFragment roomlistfragment)
    {
        roomOwner = roomlistfragment;
        attendeeOwner = null;
    }

    SearchTextWatcher(AttendeeFragment attendeefragment)
    {
        roomOwner = null;
        attendeeOwner = attendeefragment;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void afterTextChanged(Editable s)
    {
        // The room owner is tested first. Any watcher built with the attendee constructor falls to
        // the else branch, and it gets the live Editable, not a copy.
        if (roomOwner != null) {
            roomOwner.applyFilter(s);
        } else {
            attendeeOwner.applyFilter(s);
        }
    }
}
