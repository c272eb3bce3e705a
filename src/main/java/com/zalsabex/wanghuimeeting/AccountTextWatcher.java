/*
 * Listens to the account field and acts only after an edit. The before- and on-change callbacks do
 * nothing.
 */
package com.zalsabex.wanghuimeeting;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A remembered password belongs to the saved account only, so editing the account away from it
 * clears the password field.
 */
class AccountTextWatcher implements TextWatcher {
    final LoginActivity activity;

    AccountTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A null savedAccount means nothing was remembered, so edits leave the password alone. The
        // match is exact and case-sensitive, and this watcher only ever clears the field, so
        // typing the saved name back does not restore it.
        if (activity.savedAccount != null && !activity.savedAccount.equals(s.toString())) {
            activity.passwordEdit.setText("");
        }
    }
}
