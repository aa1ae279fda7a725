/*
 * Drives the app in Robolectric tests the way the system would: it seeds the stub backend and
 * saved login, launches activities, and repeatedly advances the main looper while picking up the
 * activities and services the app started, handing back activity results and printing screens as
 * text. All steps share the activities list, whose last live entry is taken as the foreground, and
 * the starters map, which pairs each followed activity with its starter. Tests call loginAs or
 * launch first, then click, type and waitFor, which move time forward.
 */
package com.melrazo.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrazo.chat.ui.IntroActivity;
import com.melrazo.chat.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import stubserver.TestBackend;

/**
 * Runs the app as the device would under Robolectric: starts the activities and services that the
 * app itself starts, lets the main looper and the clock run while the network answers, and prints
 * each screen it reaches (activity, fragments, visible texts, dialogs, toasts).
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * In launch order; finished ones stay in the list and are skipped by top.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public boolean print = true;
    /** Applied by loginAs to the backend's new user before the app logs in (VIP grade, confirmed phone...). */
    public java.util.function.Consumer<stubserver.StubModel.User> setup;
    /** Intents the app started that name no class of the app (SMS app, store, settings...). */
    public final List<Intent> external = new ArrayList<>();
    /** The last started instance of each service the app started (destroyed when the app stops it). */
    public final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<? extends Service>> services = new java.util.HashMap<>();
    /**
     * Last toast text already printed, so follow prints each new toast once.
     */
    private String m_lastToast;

    /** The stub backend on the port that the app's server_url setting names; one per JVM. */
    public static StubServer server() {
        return TestBackend.get();
    }

    /**
     * A user that signed up before: the backend knows the account, the app has its saved login and
     * its permissions. Starts the app from IntroActivity and returns the MainActivity it reaches.
     */
    public MainActivity loginAs(String memberId, String password, String nickname, int sex) {
        MainActivity main = (MainActivity) startAs(memberId, password, nickname, sex, setup, MainActivity.class);
        // Reaching MainActivity is not enough: the app's current user must be the backend account
        // just created for memberId.
        if (main == null || ((ApplicationSetting) app).getMe().UserId != server().userByMemberId(memberId).id) {
            throw new AssertionError("login of " + memberId + " did not reach MainActivity: " + show());
        }
        return main;
    }

    /**
     * Like loginAs, but p_setup first changes the backend's user (coins, status, flags...), and the
     * app is followed until an activity of p_until is in front (returned, null if none came); with
     * p_until null it returns the IntroActivity at once.
     */
    public <T extends Activity> Activity startAs(String memberId, String password, String nickname, int sex,
            java.util.function.Consumer<stubserver.StubModel.User> p_setup, Class<T> p_until) {
        // The backend account is created before the app starts so the saved login below matches
        // it.
        int id = server().createUser(memberId, password, nickname, sex);
        if (p_setup != null) p_setup.accept(server().user(id));
        // commit writes synchronously, so IntroActivity sees the saved member id, password and
        // flags when it is created right after.
        app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                .putString("Signup", "id").putString("Id", memberId).putString("Pw", password)
                .putInt("terms", 1).commit();
        // Granted up front so the app's permission checks find them already granted.
        shadowOf(app).grantPermissions(PERMISSIONS);
        IntroActivity intro = launch(IntroActivity.class);
        // With a class given, time runs for up to 15 s while the app moves through its own
        // screens.
        return p_until == null ? intro : waitForActivity(p_until, 15000);
    }

    public static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible before it is printed.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        show(c.get());
        return c.get();
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app, cls));
    }

    /** The foreground activity. */
    public Activity top() {
        // Searches from the newest, so the last started activity that is neither finishing nor
        // destroyed counts as in front; null when all are gone.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** Lets time pass: the main looper and its clock run for ms while other threads work. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // do-while runs at least one step even for 0 ms; the real clock, not the looper clock,
        // bounds the loop.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until cond holds or timeoutMs passes; returns cond. */
    public boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition already true returns at once without stepping; on timeout false comes back
        // without a final check.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    /** Waits for an activity of the class to reach the front, following the app's own starts. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForActivity(Class<T> cls, long timeoutMs) {
        waitFor(() -> cls.isInstance(top()), timeoutMs);
        // top is checked again because waitFor may have timed out; a wrong class gives null rather
        // than a failed cast.
        return cls.isInstance(top()) ? (T) top() : null;
    }

    private void step() {
        // Runs main-looper tasks due within 20 ms of the looper clock, then sleeps 20 ms of real
        // time so work on other threads, such as the stub backend, can progress; each step moves
        // both clocks by about 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        follow();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts what the app asked to start: activities (in front) and services. */
    @SuppressWarnings("unchecked")
    public void follow() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents naming a class this JVM cannot load, or no class at all, go to external
            // instead of being started.
            Class<? extends Activity> cls = (Class<? extends Activity>) classOf(i);
            if (cls == null) {
                external.add(i);
                continue;
            }
            if (print) System.out.println("-> " + cls.getSimpleName() + " " + i.getExtras());
            // Taken before the new activity is added, so it is the one in front when the start was
            // seen.
            Activity starter = top();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i).setup();
            activities.add(c);
            // Recorded so deliverResults can hand back a result when the new activity finishes.
            if (starter != null) starters.put(c.get(), new Object[] {starter, i});
            show(c.get());
        }
        // Results are delivered after the new starts, so an activity that finished in this same
        // step is also handled.
        deliverResults();
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) classOf(i);
            // Each start builds a fresh instance with flags 0 and start id 1, replacing the map
            // entry for that class.
            if (cls != null) services.put(cls, Robolectric.buildService(cls, i).create().startCommand(0, 1));
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a service not started here finds no entry and is ignored.
            org.robolectric.android.controller.ServiceController<? extends Service> s = services.remove(classOf(i));
            if (s != null) s.destroy();
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // Only a change of text is printed, so the same text toasted twice in a row shows once.
        if (toast != null && !toast.equals(m_lastToast)) {
            m_lastToast = toast;
            if (print) System.out.println("   toast: " + toast);
        }
    }

    /** A started activity -> {the activity that started it, its intent}, until it finishes. */
    private final java.util.Map<Activity, Object[]> starters = new java.util.HashMap<>();

    /** As Android does: a finished activity that was started for a result hands it to its starter. */
    private void deliverResults() {
        for (java.util.Iterator<java.util.Map.Entry<Activity, Object[]>> it = starters.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<Activity, Object[]> e = it.next();
            // Entries stay until their activity is finishing, then are removed whether or not a
            // result is delivered.
            if (!e.getKey().isFinishing()) continue;
            it.remove();
            Activity starter = (Activity) e.getValue()[0];
            Intent request = (Intent) e.getValue()[1];
            // Asks Robolectric's instrumentation shadow, by reflection, for the request code it
            // recorded for this intent.
            Object target = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                    org.robolectric.shadow.api.Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
                    "getTargetAndRequestCodeForIntent", org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, request));
            // A negative code means a plain start that expects no result; a starter already
            // destroyed gets none either.
            if ((int) org.robolectric.util.ReflectionHelpers.getField(target, "requestCode") >= 0 && !starter.isDestroyed()) {
                shadowOf(starter).receiveResult(request, shadowOf(e.getKey()).getResultCode(), shadowOf(e.getKey()).getResultIntent());
            }
        }
    }

    private Class<?> classOf(Intent i) {
        if (i.getComponent() == null) return null;
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Prints and returns the screen: activity, fragments, visible texts and dialogs. */
    public String show(Activity a) {
        // Runs pending main-looper tasks first so the printed screen includes posted layout and
        // text changes.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder b = new StringBuilder("== ").append(a.getClass().getSimpleName());
        if (a instanceof FragmentActivity) {
            // Output looks like "== SomeActivity / SomeFragment [text] [text]", followed by one
            // dialog line per showing dialog.
            for (Fragment f : fragments((FragmentActivity) a)) b.append(" / ").append(f.getClass().getSimpleName());
        }
        b.append('\n');
        texts(a.getWindow().getDecorView(), b);
        for (Dialog d : dialogs(a)) {
            b.append("   dialog:");
            texts(d.getWindow().getDecorView(), b);
            b.append('\n');
        }
        if (print) System.out.println(b);
        return b.toString();
    }

    public String show() {
        return show(top());
    }

    public static List<Fragment> fragments(FragmentActivity a) {
        List<Fragment> out = new ArrayList<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) out.add(f);
        }
        return out;
    }

    /** The dialogs showing over the activity: dialog fragments and plain dialogs. */
    public List<Dialog> dialogs(Activity a) {
        List<Dialog> out = new ArrayList<>();
        if (a instanceof FragmentActivity) {
            for (Fragment f : fragments((FragmentActivity) a)) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) out.add(((DialogFragment) f).getDialog());
            }
        }
        // Plain dialogs are found only through Robolectric's latest dialog, which is not tied to
        // this activity; a dialog already found through its fragment is not added twice.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && !out.contains(d)) out.add(d);
        return out;
    }

    private static void texts(View v, StringBuilder b) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group is skipped
        // with all its children.
        if (!v.isShown()) return;
        // Buttons and edit fields are TextViews too, so their non-empty text appears in brackets.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), b);
        }
    }

    /** Clicks p_id in the showing dialog whose texts include p_text (when several dialogs are up). */
    public void clickInDialog(String p_text, int p_id) {
        for (Dialog dlg : dialogs(top())) {
            StringBuilder b = new StringBuilder();
            texts(dlg.getWindow().getDecorView(), b);
            // Matches a whole bracketed text as texts writes it, so "OK" matches [OK] but not [OK
            // later]; the dialog must also contain the view.
            if (b.indexOf("[" + p_text + "]") >= 0 && dlg.findViewById(p_id) != null) {
                dlg.findViewById(p_id).performClick();
                run(50);
                return;
            }
        }
        throw new AssertionError("no dialog with " + p_text + " on " + show());
    }

    /** A view on the top screen or one of its dialogs. */
    public <V extends View> V view(int id) {
        Activity a = top();
        // The activity is searched first, and the dialogs only when it has no such view.
        View v = a.findViewById(id);
        if (v == null) {
            for (Dialog d : dialogs(a)) {
                v = d.findViewById(id);
                if (v != null) break;
            }
        }
        @SuppressWarnings("unchecked") V out = (V) v;
        return out;
    }

    /** Clicks the view with the id on the top screen or its dialogs, then lets the app run a moment. */
    public void click(int id) {
        View v = view(id);
        if (v == null) throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + show());
        v.performClick();
        run(50);
    }

    public void type(int id, String text) {
        TextView v = view(id);
        // Sets the text directly, with no key events and no time run afterwards.
        v.setText(text);
    }

    /** Calls the backend's API as another member's app would (request shape A); answers its JSON. */
    public static org.json.JSONObject api(int userId, String password, String func, Object... params) {
        // Example: api(7, "pw", "getFriendList", 7, 0) builds "7/pw/getFriendList/7/0", encodes it
        // as Base64 and then URL-encodes it, since Base64 can contain +, / and =.
        StringBuilder b = new StringBuilder(userId + "/" + password + "/" + func);
        for (Object p : params) b.append('/').append(p);
        try {
            String blob = java.util.Base64.getEncoder().encodeToString(b.toString().getBytes("UTF-8"));
            java.net.URL url = new java.net.URL(server().url() + "/index.php/newapi/decodeSite/"
                    + java.net.URLEncoder.encode(blob, "UTF-8"));
            try (java.io.InputStream in = url.openStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        } catch (Exception e) {
            throw new AssertionError(func, e);
        }
    }

    /** The ids in a member's friend or block list (getFriendList, getFriendBlockList) as the backend answers it. */
    public static List<Integer> listed(int userId, String func) {
        List<Integer> out = new ArrayList<>();
        try {
            // Asks with password "pw" and the parameters userId and 0, then reads the id of each
            // entry in users.
            org.json.JSONArray users = api(userId, "pw", func, userId, 0).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) out.add(users.getJSONObject(i).getInt("id"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(func, e);
        }
        return out;
    }

    /**
     * Hands the result of p_finished (an activity started for result that set its result and
     * finished) back to p_caller, as the system does, then lets the app run a moment.
     */
    public void returnResult(Activity p_caller, Activity p_finished) {
        // The finished activity's own intent is passed as the request intent, together with its
        // result code and data.
        shadowOf(p_caller).receiveResult(p_finished.getIntent(), shadowOf(p_finished).getResultCode(),
                shadowOf(p_finished).getResultIntent());
        run(50);
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
