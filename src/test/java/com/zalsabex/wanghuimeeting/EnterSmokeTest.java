package com.zalsabex.wanghuimeeting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import confserver.ConferenceServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EnterSmokeTest {
    @Test
    public void enter() throws Exception {
        ConferenceServer server = Device.server();
        Device device = new Device();
        device.setServer();
        device.login("alice", "123456");
        device.clickText("Open Room");
        device.until(10000, () -> device.top() instanceof MenuActivity);
        device.idle(3000);
        System.out.println("meeting: " + device.top() + " " + device.texts());
        System.out.println(server.command("list"));
        server.stop();
    }
}
