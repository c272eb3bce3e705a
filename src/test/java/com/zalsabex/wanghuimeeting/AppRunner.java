/*
 * Runs the whole app under Robolectric with native graphics and plays a script of UI steps on a
 * Device, one step a line, from the file named by the script system property. Without the property
 * it waits a second, prints the screen's texts and saves a shot to target/start.png. Each step is
 * echoed with the class of the top activity before it runs; unknown words and blank lines fall to
 * default and do nothing.
 */
package com.zalsabex.wanghuimeeting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as the host would and plays the device's part from a script of steps
 * (-Dscript=FILE), one a line:
 *   type ID TEXT | click ID | clicktext TEXT | longclick ID | back | wait MS | shot FILE.png | print
 * Run: see README. The plain test command skips this class (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Device device = new Device();
        String script = System.getProperty("script");
        Iterable<String> steps = script == null ? java.util.List.of("wait 1000", "print", "shot target/start.png")
                : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        for (String line : steps) {
            // Split into at most three parts so the text of type may hold spaces.
            String[] w = line.trim().split(" ", 3);
            System.out.println("> " + line + "   [" + device.top().getClass().getSimpleName() + "]");
            switch (w[0]) {
            case "type":
                // A type step with no text types an empty string.
                device.type(w[1], w.length > 2 ? w[2] : "");
                break;
            case "click":
                device.click(w[1]);
                break;
            case "clicktext":
                // The text is whatever follows the first 10 characters of the trimmed line, the
                // length of "clicktext ", so spaces inside it survive.
                device.clickText(line.trim().substring(10));
                break;
            case "longclick":
                device.longClick(w[1]);
                break;
            case "back":
                device.back();
                break;
            case "wait":
                device.idle(Long.parseLong(w[1]));
                break;
            case "shot":
                device.shot(w[1]);
                break;
            case "print":
                System.out.println("screen " + device.top().getClass().getSimpleName() + ": " + device.texts());
                break;
            default:
                break;
            }
        }
    }
}
