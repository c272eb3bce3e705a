/*
 * Opens the server URL at index 0 of EnvironmentConfig in whatever app handles ACTION_VIEW for it.
 */
package com.zalsabex.wanghuimeeting;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.base.config.EnvironmentConfig;

class OpenUrlClickListener implements View.OnClickListener {
    final MenuActivity activity;

    OpenUrlClickListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The URL is read at click time, so a change to the environment config applies to the next
        // click.
        Uri uri = Uri.parse(EnvironmentConfig.getServerUrl(0));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(browserIntent);
    }
}
