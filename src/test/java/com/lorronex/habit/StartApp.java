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

/**
 * The start: HomeActivity, as the manifest's launcher names it, with Robolectric as the host and the
 * stand-ins in place (Play's billing service answering unpaid, the Twitter stand-in server on this machine).
 * It prints the texts the screen shows and saves a PNG of it under target/.
 * Steps a user takes may follow in -Dsteps, separated by ';':
 * tap:ID, long:ID, menu:ID, type:ID=TEXT, drag:ID=ID (e.g. drag:grabber_container#0=grabber_container#2), item:LIST_ID=POSITION, pref:KEY (a preference's row),
 * time:ID=HH:MM (a TimePicker, e.g. android:timePicker), nav:POSITION (action-bar list), spinner:POSITION (action-bar spinner), swipe:PAGER_ID=DELTA,
 * log:HABIT_ID@YYYY-MM-DD=STATE (saves a day's log through HabitLog.save, as data set-up), ok, cancel, back, rotate,
 * twitter:NAME (on Twitter's sign-in page, signs in as NAME and approves), tweets (what the Twitter stand-in received),
 * weberror (the shown web view's page fails to load, as without a network),
 * alarms (prints the pending alarms), alarm or alarm:N (fires the earliest or the N-th), boot (BOOT_COMPLETED), notifications (prints them),
 * notification:ID or notification:ID=VIEW_ID (taps it or its button), widget (adds the widget once, prints it), widget:VIEW_ID (taps it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Registers Play's billing stand-in, as the device would have Play (TestApp starts Twitter's), and grants
     * the permissions the manifest asks for, as the device does at install.
     */
    public static void standIns() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new UnpaidBillingService());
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
                case "drag": screen.drag(arg.split("=")[0], arg.split("=")[1]); break;
                case "type": screen.type(arg.split("=", 2)[0], arg.split("=", 2)[1]); break;
                case "item": screen.item(arg.split("=")[0], Integer.parseInt(arg.split("=")[1])); break;
                case "pref": screen.pref(arg); break;
                case "time": screen.time(arg.split("=", 2)[0], arg.split("=", 2)[1]); break;
                case "twitter": screen.twitter(arg); break;
                case "tweets": System.out.print(screen.tweets()); break;
                case "weberror": screen.webError(); break;
                case "ok": screen.dialog(AlertDialog.BUTTON_POSITIVE); break;
                case "cancel": screen.dialog(AlertDialog.BUTTON_NEGATIVE); break;
                case "back": screen.back(); break;
                case "rotate": screen.rotate(); break;
                case "alarms": System.out.print(Screen.alarms()); break;
                case "alarm": screen.alarm(arg.isEmpty() ? 1 : Integer.parseInt(arg)); System.out.print(Screen.alarms()); break;
                case "boot": screen.broadcast("android.intent.action.BOOT_COMPLETED"); System.out.print(Screen.alarms()); break;
                case "notifications": System.out.print(Screen.notifications()); break;
                case "notification": screen.notification(arg); System.out.print(Screen.notifications()); break;
                case "widget": System.out.print(screen.widget(arg)); break;
                case "nav": screen.nav(Integer.parseInt(arg)); break;
                case "spinner": screen.spinner(Integer.parseInt(arg)); break;
                case "swipe": screen.swipe(arg.split("=")[0], Integer.parseInt(arg.split("=")[1])); break;
                case "log": {
                    String[] a = arg.split("[@=]");
                    new com.lorronex.habit.entity.HabitLog(Long.parseLong(a[0]), java.sql.Timestamp.valueOf(a[1] + " 12:00:00").getTime(),
                            Integer.parseInt(a[2])).save(RuntimeEnvironment.getApplication().getContentResolver(), true);
                    screen.idle();
                    break;
                }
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
        if (org.robolectric.shadows.ShadowToast.getLatestToast() != lastToast) { // a toast shown by the step
            lastToast = org.robolectric.shadows.ShadowToast.getLatestToast();
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    private static android.widget.Toast lastToast;
}
