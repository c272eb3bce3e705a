package com.zalsabex.wanghuimeeting.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.base.config.EnvironmentConfig;
import com.base.surface.DeviceUtil;
import com.zalsabex.wanghuimeeting.Device;
import com.zalsabex.wanghuimeeting.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The update check the login screen starts, against stubs/update served by a stock static server on
 * port 80 of this machine (the surefire argLine maps the update host to 127.0.0.1 with src/test/resources/hosts).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateTest {

    /**
     * Paths relative to the served root, built from EnvironmentConfig index 0 for both the
     * download and appinfo.txt.
     */
    private static final String APK = "soft/android/download/" + EnvironmentConfig.getPassword(0) + "/"
            + EnvironmentConfig.getApkName(0);
    private static final String APPINFO = "soft/android/update/" + EnvironmentConfig.getPassword(0) + "/appinfo.txt";

    private Process web;

    @After
    public void stopServer() throws Exception {
        if (web != null) {
            web.destroy();
            // Waits for the process to exit so that port 80 is released before the next test binds
            // it.
            web.waitFor();
        }
    }

    /** Serves a copy of stubs/update whose appinfo.txt names the given version code. */
    private void serve(int versionCode) throws Exception {
        Path root = Files.createTempDirectory("update");
        // Copies the tree file by file, so the rewrite below changes only the temporary copy and
        // never stubs/update itself.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/update"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(Paths.get("stubs/update").relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        Path info = root.resolve(APPINFO);
        String text = new String(Files.readAllBytes(info), StandardCharsets.UTF_8);
        // Replaces only the first <split version>DIGITS< with the requested code, e.g. <split
        // version>7< becomes <split version>2< for serve(2).
        Files.write(info, text.replaceFirst("<split version>\\d+<", "<split version>" + versionCode + "<")
                .getBytes(StandardCharsets.UTF_8));
        web = new ProcessBuilder("python3", "-m", "http.server", "80", "--bind", "127.0.0.1", "--directory",
                root.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls the port up to 100 times, 50 ms apart (about 5 s), and returns on the first
        // accepted connection.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 80)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("update server did not start");
    }

    private static File local(String dir, String name) {
        return new File(DeviceUtil.buildPath(EnvironmentConfig.getUserName(0) + dir, name));
    }

    /**
     * device.find reports a missing view with AssertionError, which becomes false here.
     */
    private static boolean shown(Device device, String id) {
        try {
            device.find(id);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedAndAFileNotSignedAsTheAppIsRefused() throws Exception {
        serve(2);
        Device device = new Device();
        assertTrue("no install offer", device.until(10000, () -> shown(device, "btn_roomdialogcommit")));
        File apk = local("/update", EnvironmentConfig.getApkName(0));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update", APK)), Files.readAllBytes(apk.toPath()));
        // apkinfo.txt must hold the served version code, 2.
        assertEquals("2", new String(Files.readAllBytes(local("/update", "apkinfo.txt").toPath())));

        device.click("btn_roomdialogcommit");
        // Confirming the install of the served file must end with the app deleting it and closing
        // the dialog.
        assertTrue("the placeholder was not refused", device.until(5000, () -> !apk.exists()));
        assertFalse(shown(device, "btn_roomdialogcommit"));
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        serve(1);
        Device device = new Device();
        File info = local("/update/temp", "appinfo.txt");
        // A non-empty appinfo.txt in update/temp proves the check ran; the extra second of idle
        // gives a late offer time to appear before checking that none did.
        assertTrue("appinfo.txt not read", device.until(10000, () -> info.length() > 0));
        device.idle(1000);
        assertFalse(shown(device, "btn_roomdialogcommit"));
        assertFalse(local("/update", EnvironmentConfig.getApkName(0)).exists());
    }

    @Test
    public void unreachableServerLeavesTheAppAsItWas() {
        Device device = new Device();
        // Nothing listens on port 80 in this test, so 1.5 s of idle must leave no dialog, no APK
        // and the login screen on top.
        device.idle(1500);
        assertFalse(shown(device, "btn_roomdialogcommit"));
        assertFalse(local("/update", EnvironmentConfig.getApkName(0)).exists());
        assertEquals(LoginActivity.class, device.top().getClass());
    }
}
