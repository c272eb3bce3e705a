/*
 * Drives the login screens through the Device helper against a ConferenceServer that is obtained
 * before each test and stopped after it. The tests cover the first start, choosing and saving a
 * server, logging in, remembered and automatic login, logging out and the no-network notice. A new
 * Device made after the previous one has backed out to no activity acts as a fresh app start,
 * which is how the tests check what persists in the files under external storage. The server's
 * "list" command is the tests' view of who is online, so online() reads server state rather than
 * the screen.
 */
package com.zalsabex.wanghuimeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import com.base.config.ErrorMessages;

import confserver.ConferenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Start, server setting, saved servers, login, remembered login, logout, network-loss notice. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginTest {

    /**
     * Set in startServer before every test and stopped in stopServer, so each test gets its own
     * handle from Device.server().
     */
    private ConferenceServer server;

    @Before
    public void startServer() {
        server = Device.server();
    }

    @After
    public void stopServer() {
        // Running in @After makes the stop happen even after a failing test.
        server.stop();
    }

    /**
     * The app keeps its files in the example_user folder of external storage; saved servers and
     * remembered logins are read back from here.
     */
    private static File userFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "example_user/" + name);
    }

    private boolean online(String account) {
        // (?s) lets .* cross the other lines of the list output, and the trailing \n makes
        // "online" end its line; "account alice id 7 "Alice" online" matches, while an offline
        // entry for the same account does not.
        return server.command("list").matches("(?s).*account " + account + " id \\d+ \"[^\"]*\" online\n.*");
    }

    /** The start loads the servers a former run saved (ipsever.txt) and starts the client. */
    @Test
    public void startLoadsTheSavedServerAndLogsIn() throws Exception {
        // Marks storage as mounted before the file is written and before the app starts, so the
        // start finds the storage usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saved = userFile("ipsever.txt");
        saved.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(saved)) {
            // A single saved-server line in the same form that loginOpensTheRoomList finds the app
            // writing, ended with CRLF, written before the Device exists so that the first start
            // reads it.
            out.write(("0:127.0.0.1:" + Device.port + ":" + Device.port + ":1\r\n").getBytes());
        }
        // There is no setServer here, so the login can reach the server only through the entry
        // loaded from the file.
        Device device = new Device();
        assertTrue(device.top() instanceof LoginActivity);
        device.login("alice", "123456");
        assertEquals("欢迎,Alice", device.text("tv_friendlyname"));
    }

    /** The server screen adds the server and makes it the active one. */
    @Test
    public void serverScreenSetsTheActiveServer() {
        Device device = new Device();
        // setServer sets the server through the app first, so the server screen opened next must
        // show those values in its fields.
        device.setServer();
        assertTrue(device.top() instanceof LoginActivity);
        device.click("btn_changeserverip");
        assertTrue(device.top() instanceof SwitchLoginServer);
        assertEquals("127.0.0.1", device.text("et_changeip"));
        assertEquals(String.valueOf(Device.port), device.text("et_changeudpport"));
        assertEquals(String.valueOf(Device.port), device.text("et_changetcpport"));
    }

    /** The server screen's error case: an empty host or port keeps the screen open with its toast. */
    @Test
    public void serverScreenRefusesEmptyFields() {
        // There is no setServer, and each field is emptied in turn while the others are filled, so
        // each toast comes from one check only.
        Device device = new Device();
        device.click("btn_changeserverip");
        device.type("et_changeip", "");
        device.click("btn_ipcommit");
        // showedToast searches every toast shown so far in this test, not only the latest one.
        assertTrue(ShadowToast.showedToast("请输入服务器ip地址"));
        device.type("et_changeip", "127.0.0.1");
        device.type("et_changetcpport", "");
        device.click("btn_ipcommit");
        assertEquals("请输入tcp端口号", device.toast());
        device.type("et_changetcpport", "6501");
        device.type("et_changeudpport", "");
        device.click("btn_ipcommit");
        assertEquals("请输入udp端口号", device.toast());
        // Three refused commits still leave the server screen on top.
        assertTrue(device.top() instanceof SwitchLoginServer);
    }

    /** The list icon of the host field offers the saved servers; a pick fills the fields. */
    @Test
    public void pickASavedServer() {
        Device device = new Device();
        device.setServer();
        device.click("btn_changeserverip");
        View host = device.find("et_changeip");
        int[] at = new int[2];
        host.getLocationInWindow(at);
        // Taps two pixels inside the right edge of the host field at its vertical centre, where
        // the list icon sits; a field at x=10 that is 300 wide gets tapped at x=308, in window
        // coordinates from getLocationInWindow.
        device.tap(at[0] + host.getWidth() - 2, at[1] + host.getHeight() / 2f);
        // Picks the entry by its shown text, which is the host, the UDP port and the TCP port
        // separated by " : ".
        device.clickText("203.0.113.1 : 6501 : 6501");
        assertEquals("203.0.113.1", device.text("et_changeip"));
        assertEquals("6501", device.text("et_changeudpport"));
        assertEquals("6501", device.text("et_changetcpport"));
    }

    /** The login opens the room list with the greeting; the server is saved for the next start. */
    @Test
    public void loginOpensTheRoomList() throws Exception {
        Device device = new Device();
        device.setServer();
        device.login("alice", "123456");
        assertEquals("欢迎,Alice", device.text("tv_friendlyname"));
        // Checks the server side as well as the greeting.
        assertTrue(online("alice"));
        // The file is read as UTF-8, and the assertion message is the whole file, so a failure
        // shows what was saved.
        String saved = new String(Files.readAllBytes(userFile("ipsever.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("0:127.0.0.1:" + Device.port + ":" + Device.port + ":1"));
    }

    /** The login's error cases: empty account or password, and a wrong password with the server's text. */
    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        Device device = new Device();
        device.setServer();
        // The account is left empty and the password is filled, so only the empty-account check
        // can fire.
        device.type("et_password", "123456");
        device.click("btn_login");
        assertEquals("用户名不能为空", device.toast());
        device.type("et_account", "alice");
        device.type("et_password", "");
        device.click("btn_login");
        assertEquals("密码不能为空", device.toast());
        device.type("et_password", "wrong");
        device.click("btn_login");
        // The expected toast comes from ErrorMessages' table rather than a literal, so it follows
        // whatever that table holds for this code.
        String refused = ErrorMessages.getErrorMessage(-5536);
        // The refusal arrives asynchronously, so the test polls for up to 15 seconds; on a timeout
        // the message lists every text on the screen.
        assertTrue(device.texts().toString(), device.until(15000, () -> refused.equals(device.toast())));
        assertTrue(device.top() instanceof LoginActivity);
        // After the refusal the form is usable again: the login button is shown and the progress
        // indicator is gone.
        assertEquals(View.VISIBLE, device.find("btn_login").getVisibility());
        assertEquals(View.GONE, device.find("loginProgress").getVisibility());
    }

    /**
     * A remembered password is stored encrypted and prefilled when the login screen starts again; auto-login
     * ticked on that prefilled start logs in by itself the start after.
     */
    @Test
    public void rememberedPasswordIsPrefilledNextStart() throws Exception {
        Device device = new Device();
        device.setServer();
        // Ticking keep_password before the login is what leads to userinfo.txt being written.
        device.check("keep_password");
        device.login("alice", "123456");
        // ISO-8859-1 maps every byte to one char, so arbitrary encrypted bytes decode without
        // error; neither the account nor the password may appear in plain text.
        String stored = new String(Files.readAllBytes(userFile("userinfo.txt").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored, stored.contains("alice") || stored.contains("123456"));
        // Logging out and then pressing Back leaves no activity, so the next Device is a new start
        // that must read the stored file.
        device.click("btn_back");
        device.back();
        assertEquals(null, device.top());
        Device next = new Device();
        assertTrue(next.top() instanceof LoginActivity);
        assertEquals("alice", next.text("et_account"));
        assertEquals("123456", next.text("et_password"));
        assertTrue(((CheckBox) next.find("keep_password")).isChecked());
        // A remembered password alone does not turn auto-login on.
        assertFalse(((CheckBox) next.find("antulogin")).isChecked());
        // Ticking is accepted here because keep_password is already checked, unlike in
        // autoLoginNeedsRememberedPassword.
        next.check("antulogin");
        next.back();
        assertEquals(null, next.top());
        Device third = new Device();
        // The third start must reach MainActivity with no input, which needs a server round trip,
        // hence the poll.
        assertTrue(third.texts().toString(), third.until(15000, () -> third.top() instanceof MainActivity));
        assertEquals("欢迎,Alice", third.text("tv_friendlyname"));
    }

    /** With auto-login on, the next start logs in by itself. */
    @Test
    public void autoLoginLogsInNextStart() {
        Device device = new Device();
        device.setServer();
        // Both boxes are ticked without pressing login, so the next start must log in only from
        // what the ticks stored.
        device.type("et_account", "alice");
        device.type("et_password", "123456");
        device.check("keep_password");
        device.check("antulogin");
        device.back();
        assertEquals(null, device.top());
        Device next = new Device();
        assertTrue(next.texts().toString(), next.until(15000, () -> next.top() instanceof MainActivity));
        assertEquals("欢迎,Alice", next.text("tv_friendlyname"));
    }

    /** Auto-login's error case: it needs a remembered password. */
    @Test
    public void autoLoginNeedsRememberedPassword() {
        Device device = new Device();
        // With no remembered password the tick is refused and the box is cleared again.
        device.check("antulogin");
        assertEquals("请先记住密码", device.toast());
        assertFalse(((CheckBox) device.find("antulogin")).isChecked());
    }

    /** btn_back or Back on the room list logs out and shows the login form again. */
    @Test
    public void logoutReturnsToTheLoginForm() {
        Device device = new Device();
        device.setServer();
        device.login("alice", "123456");
        // Logs out with btn_back on the room list.
        device.click("btn_back");
        assertTrue(device.top() instanceof LoginActivity);
        assertEquals(View.VISIBLE, device.find("btn_login").getVisibility());
        // The logout reaches the server asynchronously, so the test polls until the account is no
        // longer online.
        assertTrue(device.until(5000, () -> !online("alice")));
        device.login("alice", "123456");
        // The second round checks that the system Back key does the same.
        device.back();
        assertTrue(device.top() instanceof LoginActivity);
        assertTrue(device.until(5000, () -> !online("alice")));
    }

    /** A connectivity change to no network while the login screen exists shows the notice. */
    @Test
    public void networkLossShowsTheNotice() {
        Device device = new Device();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network and both the mobile and Wi-Fi entries, so every
        // ConnectivityManager lookup finds no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Android hands a receiver registered by an activity that activity as its context; Robolectric's
        // sendBroadcast hands a ContextImpl instead, so the change is delivered as Android does.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(change)) {
            // Receivers are called directly on the test thread, one by one.
            receiver.onReceive(device.top(), change);
        }
        // settle lets any work queued by the receivers run before the toast is read.
        device.settle();
        assertEquals("当前网络不可用", device.toast());
    }

    /** The server screen with a port past 65535, or past an int: it stays open with the port's toast. */
    @Test
    public void serverScreenRefusesPortsOutOfRange() {
        Device device = new Device();
        device.click("btn_changeserverip");
        device.type("et_changeip", "127.0.0.1");
        // 99999999999 does not fit in an int, while 70000 parses but is above 65535; both must
        // give the same UDP toast.
        device.type("et_changeudpport", "99999999999");
        device.type("et_changetcpport", "6501");
        device.click("btn_ipcommit");
        assertEquals("UDP端口无效", device.toast());
        device.type("et_changeudpport", "70000");
        device.click("btn_ipcommit");
        assertEquals("UDP端口无效", device.toast());
        assertTrue(device.top() instanceof SwitchLoginServer);
        device.type("et_changeudpport", "6501");
        // With UDP valid again, an out-of-range TCP port gives its own toast.
        device.type("et_changetcpport", "70000");
        device.click("btn_ipcommit");
        assertEquals("TCP端口无效", device.toast());
        assertTrue(device.top() instanceof SwitchLoginServer);
        device.type("et_changetcpport", "6501");
        device.click("btn_ipcommit");
        // With every field valid the commit closes the server screen and LoginActivity is on top
        // again.
        assertTrue(device.top() instanceof LoginActivity);
    }
}
