package com.lorronex.habit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;

import com.android.vending.billing.UnpaidBillingService;
import com.lorronex.habit.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import twitter4j.standin.TwitterStandInServer;

/**
 * The start: HomeActivity, as the manifest's launcher names it, with Robolectric as the host and the
 * stand-ins in place (Play's billing service answering unpaid, the Twitter stand-in server on this machine).
 * It prints the texts the screen shows and saves a PNG of it under target/.
 * Steps a user takes may follow in -Dsteps, separated by ';':
 * tap:ID, long:ID, menu:ID, type:ID=TEXT, item:LIST_ID=POSITION, ok, cancel, back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Registers the stand-ins, as the device would have Play and Twitter's service. */
    public static void standIns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new UnpaidBillingService());
        TwitterStandInServer.start();
    }

    @Test
    public void start() throws Exception {
        standIns();
        Screen screen = Screen.launch(HomeActivity.class);
        print("start", screen);
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] kv = step.split(":", 2);
            String arg = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "tap": screen.tap(arg); break;
                case "long": screen.longTap(arg); break;
                case "menu": screen.menu(arg); break;
                case "type": screen.type(arg.split("=", 2)[0], arg.split("=", 2)[1]); break;
                case "item": screen.item(arg.split("=")[0], Integer.parseInt(arg.split("=")[1])); break;
                case "ok": screen.dialog(AlertDialog.BUTTON_POSITIVE); break;
                case "cancel": screen.dialog(AlertDialog.BUTTON_NEGATIVE); break;
                case "back": screen.back(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            print(step, screen);
        }
        System.out.println("screenshot: " + screen.png("target/start.png"));
    }

    private static void print(String step, Screen screen) {
        System.out.println("== " + step + " -> " + screen.activity.getClass().getSimpleName()
                + (screen.activity.isFinishing() ? " (finished)" : ""));
        System.out.print(screen.texts());
    }
}
