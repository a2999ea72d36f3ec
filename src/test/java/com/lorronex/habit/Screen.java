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
 * dialog buttons, types text, runs the services the app starts, and tells what the screen shows.
 * Views are named by their id's resource name ("eula_accept", or "android:text1").
 */
public final class Screen {
    public Activity activity;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public static Screen launch(Intent intent) {
        Screen screen = new Screen();
        screen.open(intent);
        return screen;
    }

    public static Screen launch(Class<? extends Activity> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    private void open(Intent intent) {
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(c);
        c.setup();
        activity = c.get();
        idle();
    }

    /** Runs what is pending: the main looper, background tasks, started services, started activities. */
    public Screen idle() {
        for (int round = 0, quiet = 0; round < 400 && quiet < 4; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= runStartedServices();
            if (activity != null && activity.isFinishing() && stack.size() > 1) {
                back();
                busy = true;
            }
            Intent next = activity == null ? null : shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                open(next);
                return this;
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

    /** Closes the current activity and returns to the one below. */
    public Screen back() {
        ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
        c.pause().stop().destroy();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            activity = below.get();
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

    /** The shown view with this id, looked up from the topmost window down. */
    @SuppressWarnings("unchecked")
    public <T extends View> T find(String name) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findShown(roots.get(i), id(name));
            if (v != null) return (T) v;
        }
        throw new AssertionError("no shown view " + name + " on " + activity.getClass().getSimpleName() + ":\n" + texts());
    }

    private static View findShown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findShown(g.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    public Screen tap(String name) {
        View v = find(name);
        if (!v.performClick()) throw new AssertionError(name + " does nothing");
        return idle();
    }

    public Screen longTap(String name) {
        find(name).performLongClick();
        return idle();
    }

    public Screen menu(String name) {
        if (!shadowOf(activity).clickMenuItem(id(name))) throw new AssertionError("menu item " + name + " not handled");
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

    /** Taps the row at a position of the shown list (an AdapterView) with this id. */
    public Screen item(String list, int position) {
        AdapterView<?> view = find(list);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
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
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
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
