package com.lorronex.habit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app under Robolectric as a user would: starts activities, taps views, picks menu items and
 * dialog buttons, types text, drags, taps preferences, sets time pickers, picks spinner and action-bar list items,
 * picks the action bar's spinner, swipes pagers, signs in at the Twitter stand-in, fails a web page's load, runs the services the app starts, fires alarms, sends broadcasts, taps notifications and the
 * home-screen widget, and tells what the screen shows.
 * Views are named by their id's resource name ("eula_accept", or "android:text1"); "ID#N" is the N-th shown one.
 */
public final class Screen {
    public Activity activity;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Who started each activity that was started for a result. */
    private final java.util.Map<Activity, Activity> callers = new java.util.HashMap<>();
    /** The activities started outside the app, in order. */
    public final List<Intent> outside = new ArrayList<>();

    public static Screen launch(Intent intent) {
        Screen screen = new Screen();
        screen.open(intent, null);
        return screen;
    }

    public static Screen launch(Class<? extends Activity> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Opens the activity; one started for a result by caller knows it, as the system tells it. */
    private void open(Intent intent, Activity caller) {
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The one below pauses first and stops once the new one shows, as the system does (back() restarts it).
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        stack.add(c);
        if (caller != null) {
            callers.put(c.get(), caller);
            shadowOf(c.get()).setCallingActivity(caller.getComponentName());
            shadowOf(c.get()).setCallingPackage(caller.getPackageName());
        }
        c.setup();
        if (below != null) below.stop();
        activity = c.get();
        idle();
    }

    /** Runs what is pending: the main looper, background tasks, started services, started activities. */
    public Screen idle() {
        for (int round = 0, quiet = 0; round < 400 && quiet < 4; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || workerRunning();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= runStartedServices();
            if (activity != null && activity.isFinishing() && stack.size() > 1) {
                back();
                busy = true;
            }
            Intent next = activity == null ? null : shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                open(next, started != null && started.requestCode >= 0 ? activity : null);
                return this;
            } else if (next != null) { // left to another app (mail, browser): kept and told
                outside.add(next);
                System.out.println("opens outside the app: " + next.toUri(0) + " " + next.getExtras());
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 5 : 25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /** Whether a background thread of the app (a task, a loader, a worker) is still running. */
    private static boolean workerRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            if (t.getState() == Thread.State.RUNNABLE && (name.contains("AsyncTask #")
                    || name.startsWith("Thread-") || name.startsWith("pool-"))) return true;
        }
        return false;
    }

    /** Runs each service the app started, as the system would. */
    public static boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ran = true;
            ComponentName name = intent.getComponent();
            if (name == null) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
                if (info == null) continue;
                name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            try {
                Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(cls, intent).create().get();
                if (service instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                    service.onDestroy();
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return ran;
    }

    /** Turns the device: the shown activity is destroyed and made again from its saved state, as the system does. */
    public Screen rotate() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.recreate();
        activity = c.get();
        return idle();
    }

    /** Closes the current activity and returns to the one below. */
    public Screen back() {
        ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
        c.pause().stop().destroy();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            activity = below.get();
            // An activity started for a result hands it to its caller, which then comes back.
            if (callers.remove(c.get()) == activity) shadowOf(activity).receiveResult(
                    c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            below.restart().resume();
        }
        return idle();
    }

    public static int id(String name) {
        String pkg = name.startsWith("android:") ? "android" : "com.lorronex.habit";
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name.replace("android:", ""), "id", pkg);
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** The roots a user sees, topmost last: the activity, then an open dialog, then an open popup. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.add(popup.getContentView());
        return roots;
    }

    /** The shown view with this id, looked up from the topmost window down; "ID#N" is its N-th one (0 first), e.g. in a list's rows. */
    @SuppressWarnings("unchecked")
    public <T extends View> T find(String name) {
        List<View> roots = roots();
        String[] nth = name.split("#");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findShown(roots.get(i), id(nth[0]), new int[] {nth.length > 1 ? Integer.parseInt(nth[1]) : 0});
            if (v != null) return (T) v;
        }
        throw new AssertionError("no shown view " + name + " on " + activity.getClass().getSimpleName() + ":\n" + texts());
    }

    private static View findShown(View v, int id) {
        return findShown(v, id, new int[1]);
    }

    private static View findShown(View v, int id, int[] skip) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id && skip[0]-- == 0) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findShown(g.getChildAt(i), id, skip);
                if (found != null) return found;
            }
        }
        return null;
    }

    public Screen tap(String name) {
        View v = find(name);
        // A check box or toggle without a listener still toggles, though performClick answers false.
        if (!v.performClick() && !(v instanceof Checkable)) throw new AssertionError(name + " does nothing");
        return idle();
    }

    public Screen longTap(String name) {
        find(name).performLongClick();
        return idle();
    }

    /** Drags the shown view FROM (e.g. "grabber_container#0") to TO's place with a finger: down, move, up in the window. */
    public Screen drag(String from, String to) {
        View a = find(from), b = find(to);
        int[] p = new int[2], q = new int[2];
        a.getLocationInWindow(p);
        b.getLocationInWindow(q);
        float x = p[0] + a.getWidth() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View window = a.getRootView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, p[1] + a.getHeight() / 2f, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, x, q[1] + b.getHeight() / 2f, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, q[1] + b.getHeight() / 2f, 0));
        return idle();
    }

    public Screen menu(String name) {
        // Some handlers act and still answer super's false: a started activity or a new dialog counts as handled.
        Dialog before = ShadowDialog.getLatestDialog();
        boolean handled = shadowOf(activity).clickMenuItem(id(name)) || shadowOf(activity).peekNextStartedActivity() != null;
        shadowOf(Looper.getMainLooper()).idle();
        if (!handled && ShadowDialog.getLatestDialog() == before)
            throw new AssertionError("menu item " + name + " not handled");
        return idle();
    }

    public Screen type(String name, String text) {
        this.<TextView>find(name).setText(text);
        return idle();
    }

    /** Taps a button of the open alert dialog: AlertDialog.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    public Screen dialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) throw new AssertionError("no alert dialog");
        ((AlertDialog) dialog).getButton(which).performClick();
        return idle();
    }

    /** Taps the row at a position of the shown list (an AdapterView) with this id; a Spinner selects it. */
    public Screen item(String list, int position) {
        AdapterView<?> view = find(list);
        if (view instanceof android.widget.Spinner) view.setSelection(position);
        else view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
        return idle();
    }

    /** Picks the entry at a position of the action bar's navigation list. */
    public Screen nav(int position) {
        ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().setSelectedNavigationItem(position);
        return idle();
    }

    /** Picks the entry at a position of the spinner shown among the action bar's items (menu_spinner). */
    public Screen spinner(int position) {
        android.widget.Spinner s = menuSpinner(activity.getWindow().getDecorView(), false);
        if (s == null) throw new AssertionError("no spinner in the action bar:\n" + texts());
        s.setSelection(position);
        return idle();
    }

    private static android.widget.Spinner menuSpinner(View v, boolean inMenu) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (inMenu && v instanceof android.widget.Spinner) return (android.widget.Spinner) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.Spinner s = menuSpinner(((ViewGroup) v).getChildAt(i), inMenu || v instanceof android.support.v7.widget.ActionMenuView);
            if (s != null) return s;
        }
        return null;
    }

    /** Swipes the shown ViewPager with this id by delta pages (negative: back). */
    public Screen swipe(String name, int delta) {
        android.support.v4.view.ViewPager pager = find(name);
        pager.setCurrentItem(pager.getCurrentItem() + delta, false);
        return idle();
    }

    /** Taps the preference with this key in a PreferenceActivity's list, as the list's row would. */
    public Screen pref(String key) {
        android.widget.ListView list = ((android.preference.PreferenceActivity) activity).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object p = list.getAdapter().getItem(i);
            if (p instanceof android.preference.Preference && key.equals(((android.preference.Preference) p).getKey())) {
                list.setSelection(i); // scrolled to, as a user would, before the tap
                idle();
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return idle();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * On Twitter's sign-in page (TwitterActivity, whose request token runs in the background): signs in as name
     * and approves at the Twitter stand-in, whose redirect to the callback URL reaches the web view's client
     * as a page load would; waits for the tweet that ends the connect.
     */
    public Screen twitter(String name) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !(activity instanceof com.lorronex.habit.ui.TwitterActivity)
                && System.currentTimeMillis() < end; ) idle();
        if (!(activity instanceof com.lorronex.habit.ui.TwitterActivity)) throw new AssertionError("no sign-in page:\n" + texts());
        int seen = twitter4j.standin.TwitterStandInServer.start().statuses().size();
        String callback = twitter4j.standin.TwitterStandInServer.start().approve(
                activity.getIntent().getData().getQueryParameter("oauth_token"), name);
        webView().getWebViewClient().shouldOverrideUrlLoading(webView(), callback);
        awaitTweets(seen);
        return this;
    }

    /** The shown web view's page fails to load, as without a network: its client hears of it. */
    public Screen webError() {
        android.webkit.WebView web = webView();
        web.getWebViewClient().onReceivedError(web, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", web.getUrl());
        return idle();
    }

    /** The web view in the topmost window. */
    public android.webkit.WebView webView() {
        List<View> roots = roots();
        android.webkit.WebView web = webView(roots.get(roots.size() - 1));
        if (web == null) throw new AssertionError("no web view:\n" + texts());
        return web;
    }

    private static android.webkit.WebView webView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView web = webView(((ViewGroup) v).getChildAt(i));
            if (web != null) return web;
        }
        return null;
    }

    private int tweetsShown;

    /** Waits a little for a tweet not yet shown at the Twitter stand-in, then tells every tweet it received. */
    public String tweets() throws Exception {
        List<String> tweets = awaitTweets(tweetsShown);
        tweetsShown = tweets.size();
        return "tweets: " + tweets + "\n";
    }

    // Idles (background requests go on meanwhile) until the stand-in holds more than seen tweets, 5 s at most.
    private List<String> awaitTweets(int seen) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (twitter4j.standin.TwitterStandInServer.start().statuses().size() > seen) break;
            idle();
        }
        idle();
        return twitter4j.standin.TwitterStandInServer.start().statuses();
    }

    /** Sets the shown TimePicker with this id (android:timePicker in a TimePickerDialog) to HH:MM. */
    public Screen time(String name, String hhmm) {
        android.widget.TimePicker picker = find(name);
        picker.setHour(Integer.parseInt(hhmm.split(":")[0]));
        picker.setMinute(Integer.parseInt(hhmm.split(":")[1]));
        return idle();
    }

    /** The texts the screen shows, one a line, the topmost window last. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text.toString().trim());
                if (v instanceof Checkable) out.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
                out.append('\n');
            } else if (v instanceof Checkable) {
                out.append(((Checkable) v).isChecked() ? "[x]\n" : "[ ]\n"); // a box without text
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarmManager() {
        return shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
    }

    /** The pending alarms, earliest first: time, and the action (or data, or class) and habit of their intent. */
    public static String alarms() {
        StringBuilder out = new StringBuilder();
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
        java.util.Collections.sort(alarms);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : alarms) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            out.append("alarm ").append(new java.util.Date(a.triggerAtTime)).append(' ')
                    .append(i.getAction() != null ? i.getAction() : i.getData() != null ? i.getDataString() : i.getComponent().getShortClassName())
                    .append(i.hasExtra("habit_id") ? " habit " + i.getLongExtra("habit_id", 0) : "").append('\n');
        }
        return out.toString();
    }

    /** Fires the n-th pending alarm (1 = the earliest) as the system does at its time (the host's clock stays), and runs what it starts. */
    public Screen alarm(int n) {
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
        java.util.Collections.sort(alarms);
        if (alarms.size() < n) throw new AssertionError("no alarm " + n + " pending");
        alarmManager().fireAlarm(alarms.get(n - 1));
        return idle();
    }

    /** Sends a system broadcast (e.g. android.intent.action.BOOT_COMPLETED) to the app's receivers. */
    public Screen broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        return idle();
    }

    /** The shown notifications: id, title, text, inbox lines and the texts of a custom view. */
    public static String notifications() {
        StringBuilder out = new StringBuilder();
        android.app.NotificationManager nm = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            android.os.Bundle x = sbn.getNotification().extras;
            out.append("notification ").append(sbn.getId()).append(": ").append(x.getCharSequence("android.title"))
                    .append(" | ").append(x.getCharSequence("android.text")).append('\n');
            CharSequence[] lines = x.getCharSequenceArray("android.textLines");
            for (int i = 0; lines != null && i < lines.length; i++) out.append("  ").append(lines[i]).append('\n');
            if (sbn.getNotification().contentView != null) {
                collect(sbn.getNotification().contentView.apply(RuntimeEnvironment.getApplication(), null), out);
            }
        }
        return out.toString();
    }

    /** Taps notification ID ("ID", any tag), or a view of its custom view ("ID=VIEW_ID"), sending its PendingIntent. */
    public Screen notification(String arg) throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification n = null;
        for (android.service.notification.StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            if (sbn.getId() == Integer.parseInt(arg.split("=")[0])) n = sbn.getNotification();
        }
        if (n == null) throw new AssertionError("no notification " + arg);
        if (!arg.contains("=")) {
            n.contentIntent.send();
        } else {
            send(findShown(n.contentView.apply(RuntimeEnvironment.getApplication(), null), id(arg.split("=")[1])));
        }
        return idle();
    }

    /** Sends the PendingIntent that RemoteViews set on a view's click, as the home screen or status bar does. */
    private static void send(View v) throws Exception {
        int tag = android.content.res.Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android");
        if (v == null || !(v.getTag(tag) instanceof android.app.PendingIntent)) throw new AssertionError("nothing to tap");
        ((android.app.PendingIntent) v.getTag(tag)).send();
    }

    private Integer widgetId;

    /** Puts the app's widget on the home screen (""; once), or taps a view of it by id; returns what it shows. */
    public String widget(String name) throws Exception {
        org.robolectric.shadows.ShadowAppWidgetManager wm = shadowOf(android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        if (widgetId == null) {
            widgetId = wm.createWidget(com.lorronex.habit.appwidget.froyo.FroyoWidgetReceiver.class, R.layout.appwidget_froyo);
        }
        if (!name.isEmpty()) {
            send(findShown(wm.getViewFor(widgetId), id(name)));
        }
        idle();
        StringBuilder out = new StringBuilder("widget:\n");
        collect(wm.getViewFor(widgetId), out);
        out.append(shownImages(wm.getViewFor(widgetId), new StringBuilder())).append('\n');
        return out.toString();
    }

    /** The id names of the shown images (the widget's arrows and day markers). */
    private static StringBuilder shownImages(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof android.widget.ImageView && v.getId() != View.NO_ID) {
            out.append(v.getResources().getResourceEntryName(v.getId())).append(' ');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownImages(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Draws the activity's window to a PNG file. */
    public File png(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
