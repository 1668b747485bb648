/*
 * Launches the app's launcher activity in Robolectric, plays the script of calls in the calls
 * system property, and prints what the app did. Each step goes through run(): either a user or
 * system action, or a reflective call parsed by CALL whose result can be kept under a name in
 * objects and used as a later target. After each step settle() advances the main looper and
 * launches any activity the app started, keeping its controller in open, while Tracker keeps top
 * as the resumed activity that click, type and scroll act on. show() prints at the end what Unity
 * and the ad server received, then any dialog, toast, notifications and screen texts.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: launches the launcher activity in Robolectric, then makes the Unity calls given in
 * -Dcalls (separated by ';') by reflection, as Unity's AndroidJavaClass / AndroidJavaObject do:
 * {@code pkg.Class.method(a,b)}, {@code x=new pkg.Class(a,b)}, {@code x.method(a)} ({@code ctx} for a
 * Context; an argument in double quotes may hold commas); and what a user or the system does: {@code wait(ms)}, {@code click(text)} (a text or an empty
 * field's hint), {@code type(text)} (into the first field), {@code scroll()} (fling the first list), {@code view(uri)},
 * {@code push(id)}, {@code alarms()} (fire them), {@code notification(id)} (tap it). An interface argument gets a proxy that prints each call. Surefire does not
 * pick this class up by itself (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Groups: 1 an optional name to store the result under, 2 the class for new, 3 the receiver
     * and 4 the method, 5 the raw arguments; for pkg.Class.method(a) backtracking leaves group 3
     * as pkg.Class and group 4 as method.
     */
    private static final Pattern CALL = Pattern.compile("(?:(\\w+)=)?(?:new ([\\w.$]+)|([\\w.$]+)\\.(\\w+))\\((.*)\\)");
    private final Map<String, Object> objects = new HashMap<>();
    private Activity top;
    /**
     * The first activity launched, which push delivers its intents to.
     */
    private ActivityController<? extends Activity> launched;
    /**
     * Controllers in launch order, so the last one is the newest activity still open.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();

    @Test
    public void start() throws Exception {
        // Windows in touch mode, as a phone's are: a list then keeps no selected row to lay out at.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        stubs.AdServer.start();
        stubs.ChatServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the first launch so its resume already sets top.
        app.registerActivityLifecycleCallbacks(new Tracker());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        // An unset property gives one empty string, which the trim check skips.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.trim().isEmpty()) {
                System.out.println("> " + call.trim());
                Object result = run(call.trim());
                if (result != null) System.out.println("= " + result);
                // Each call gets 300 ms for its posted work and any activities it started before
                // the next call runs.
                settle(300);
            }
        }
        settle(300);
        show();
    }

    /** Runs main-looper work and any activity that was started, for about ms of real time. */
    void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // Runs main-looper tasks falling due in the next 100 ms of looper time; the 20 ms
            // sleep below lets other threads, such as the servers, progress in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric gives the latest started first: launch them in the order they were started.
            List<Intent> started = new ArrayList<>();
            // Adding each at index 0 reverses the order Robolectric hands them out in.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(0, next);
            for (Intent next : started) launch(next);
            closeFinished();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Ends the activities that finished; the one below the top one, if it went, is the top again. */
    void closeFinished() {
        // Walks backwards so removing an entry does not shift the ones still to visit; destroy
        // makes Tracker clear top if it was that activity.
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).get().isFinishing()) open.remove(i).pause().stop().destroy();
        }
        if (top == null && !open.isEmpty()) top = open.get(open.size() - 1).get();
    }

    /** Clicks the visible view showing this text, in the latest dialog or else the top activity. */
    boolean click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog takes the click only while it is showing.
        return click(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView(), text);
    }

    /** Clicks the visible view under root showing this text. */
    public static boolean click(View root, String text) {
        // A text without a listener of its own clicks its clickable row, or its item in a list.
        for (View v = find(root, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // The nearest ancestor with a listener wins, starting from the view itself.
            if (v.hasOnClickListeners()) return v.performClick();
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                // A row inside a list is clicked as a list item, with its position and id, since
                // rows usually have no listener of their own.
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /** The first visible view of this type under the view. */
    public static <T extends View> T first(View view, Class<T> type) {
        // Depth first in child order; anything not VISIBLE, GONE or INVISIBLE, is skipped with its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // An EditText is a TextView, so its own text is compared first and the hint only when that
        // fails.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent) throws Exception {
        // An implicit intent nobody resolved has no component and is only printed.
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null) {
            System.out.println("started intent (no activity here): " + intent + " " + intent.getExtras());
            return;
        }
        System.out.println("starting " + name);
        // setup() runs the activity through create, start and resume, so Tracker makes it top.
        ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
        if (launched == null) launched = c;
        open.add(c);
    }

    Object run(String call) throws Exception {
        // The text between the first '(' and the last character, which is taken to be ')';
        // wait(500) gives 500.
        String arg = call.substring(call.indexOf('(') + 1, call.length() - 1);
        Application app = RuntimeEnvironment.getApplication();
        // Action names are matched here first; a call such as x.wait(1) has the prefix x.wait and
        // goes on to the reflective path.
        switch (call.substring(0, call.indexOf('('))) {
            case "wait": settle(Long.parseLong(arg)); return null;
            case "click": return click(arg);
            case "type": first(top.getWindow().getDecorView(), EditText.class).setText(arg); return null;
            case "scroll": first(top.getWindow().getDecorView(), AbsListView.class).fling(20000); return null;
            case "view":
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
                // Resolves the view intent to a matching activity; if none matches, the component
                // is null and launch only prints it.
                launch(view.setComponent(view.resolveActivity(app.getPackageManager())));
                return null;
            case "push":
                launched.pause().newIntent(new Intent(app, OriginalActivity.class).putExtra("com.nifcloud.mbaas.PushId", arg)).resume();
                return null;
            case "alarms":
                AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                // Every scheduled alarm fires at once, whatever its trigger time.
                for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) a.operation.send();
                return null;
            case "notification":
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                shadowOf(nm).getNotification(Integer.parseInt(arg)).contentIntent.send();
                return null;
        }
        Matcher m = CALL.matcher(call);
        if (!m.matches()) throw new IllegalArgumentException("not a call: " + call);
        // Splits on commas followed by an even number of quotes, so a,"b,c" gives a and "b,c"; an
        // empty list gives no arguments rather than one empty one.
        String[] args = m.group(5).isEmpty() ? new String[0] : m.group(5).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        Object result;
        if (m.group(2) != null) {
            // Constructors are chosen by argument count only.
            Constructor<?> c = (Constructor<?>) find(Class.forName(m.group(2)).getDeclaredConstructors(), null, args.length);
            result = c.newInstance(convert(c, args));
        } else if (objects.containsKey(m.group(3))) {
            Object target = objects.get(m.group(3));
            result = invoke(target.getClass(), target, m.group(4), args);
        } else {
            result = invoke(Class.forName(m.group(3)), null, m.group(4), args);
        }
        // The result is stored even when it is null.
        if (m.group(1) != null) objects.put(m.group(1), result);
        return result;
    }

    Object invoke(Class<?> type, Object target, String name, String[] args) throws Exception {
        // Only methods declared on the runtime class itself are searched.
        Method method = (Method) find(type.getDeclaredMethods(), name, args.length);
        return method.invoke(target, convert(method, args));
    }

    static Executable find(Executable[] candidates, String name, int count) {
        for (Executable e : candidates) {
            // The first candidate with the name and count wins; the order getDeclaredMethods
            // returns is not specified, so overloads with equal counts may pick either.
            if ((name == null || e.getName().equals(name)) && e.getParameterCount() == count) {
                // Lets private members be called too.
                e.setAccessible(true);
                return e;
            }
        }
        throw new IllegalArgumentException("no " + name + " with " + count + " arguments");
    }

    static Object[] convert(Executable e, String[] args) {
        Class<?>[] types = e.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            String a = args[i].trim();
            // Quotes are stripped only when both ends have one, so a lone quote stays as it is.
            if (a.length() > 1 && a.startsWith("\"") && a.endsWith("\"")) a = a.substring(1, a.length() - 1);
            Class<?> t = types[i];
            if (a.equals("null")) values[i] = null;
            else if (a.equals("ctx") && t == Context.class) values[i] = RuntimeEnvironment.getApplication();
            else if (t == int.class || t == Integer.class) values[i] = Integer.parseInt(a);
            else if (t == long.class || t == Long.class) values[i] = Long.parseLong(a);
            else if (t == float.class || t == Float.class) values[i] = Float.parseFloat(a);
            else if (t == boolean.class || t == Boolean.class) values[i] = Boolean.parseBoolean(a);
            else if (t.isInterface()) values[i] = printer(t, a);
            else values[i] = a;
        }
        return values;
    }

    /** What AndroidJavaProxy does: each call on the interface reaches the C# side, here printed. */
    static Object printer(Class<?> type, String label) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // toString, equals and hashCode are answered by the label, so printing the proxy shows
            // its label.
            if (method.getDeclaringClass() == Object.class) return method.invoke(label, args);
            System.out.println("Unity " + label + "." + method.getName() + Arrays.toString(args));
            return null;
        });
    }

    void show() {
        System.out.println("== Unity received");
        for (String[] m : UnityPlayer.messages) System.out.println("  " + String.join(" / ", m));
        System.out.println("== ad server received");
        synchronized (stubs.AdServer.REQUESTS) {
            for (stubs.AdServer.Request r : stubs.AdServer.REQUESTS) {
                StringBuilder events = new StringBuilder();
                for (Matcher e = Pattern.compile("\"e\":\"(\\w+)\"").matcher(r.body); e.find(); ) events.append(' ').append(e.group(1));
                // Shows only the u parameter of a query: /x?a=1&u=abc&b=2 prints as /x u=abc; a
                // path without it is printed unchanged.
                System.out.println("  " + r.method + " " + r.host + r.path.replaceFirst("\\?(.*&)?(u=\\w+).*", " $2") + events);
            }
        }
        System.out.println("== top activity: " + (top == null ? null : top.getClass().getName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            texts(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            Bundle extras = n.getNotification().extras;
            System.out.println("== notification " + n.getId() + ": " + extras.get("android.title") + " / " + extras.get("android.text"));
        }
        if (top != null) {
            System.out.println("== screen");
            texts(top.getWindow().getDecorView(), "  ");
        }
    }

    public static void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Prints each visible non-empty text depth first, in the same order find and click search.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent);
        }
    }

    class Tracker implements Application.ActivityLifecycleCallbacks {
        public void onActivityResumed(Activity a) { top = a; }
        /**
         * Cleared only when the destroyed activity is top; closeFinished then makes the newest
         * open activity top.
         */
        public void onActivityDestroyed(Activity a) { if (top == a) top = null; }
        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    }
}
