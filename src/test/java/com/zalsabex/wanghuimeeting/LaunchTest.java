/*
 * Checks that building a Device lands on LoginActivity as the launched screen, with the account
 * and password fields, the login button and the server button all VISIBLE there.
 */
package com.zalsabex.wanghuimeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LaunchTest {

    @Test
    public void launcherShowsTheLoginForm() {
        Device device = new Device();
        assertEquals(LoginActivity.class, device.top().getClass());
        for (String id : new String[] {"et_account", "et_password", "btn_login", "btn_changeserverip"}) {
            assertTrue(id, device.find(id).getVisibility() == View.VISIBLE);
        }
    }
}
