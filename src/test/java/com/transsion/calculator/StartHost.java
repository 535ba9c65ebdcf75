/*
 * Plays a device session under Robolectric from the lines of target/start-args.txt, against a
 * StubServer whose addresses are written into the app's settings first. It keeps its own back
 * stack of activity controllers, with the last entry on top. After the first launch and after each
 * step, settle drains the main looper and then does what the system would: it pushes started
 * activities, pops finished ones and passes their results down, or rotates for a requested
 * orientation. Steps find views by id or text across the top activity's windows. Finally, print
 * lists the shown texts and draws those windows into a PNG.
 */
package com.transsion.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The host of ./start: runs the app in Robolectric as a device would, with the stand-in servers on
 * 127.0.0.1. It starts the named activity (the launcher by default), starts the activities it starts,
 * hands results back, runs the steps of target/start-args.txt, then prints the shown texts and writes
 * target/screen.png. It is no test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
    /** One activity of the back stack, with the intent that started it and its request code, or -1. */
    private static final class Entry {
        /**
         * Drives the activity's lifecycle: the entry on top is resumed, and those below it are
         * paused and stopped.
         */
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /**
         * -1 marks an activity not started for a result, so finishTop passes nothing back for it.
         */
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private Application app;

    @Test
    public void run() throws Exception {
        // One step per line; blank lines are skipped, and a first line may instead name the
        // activity to start.
        List<String> args = Files.readAllLines(Paths.get("target/start-args.txt"), StandardCharsets.UTF_8);
        app = RuntimeEnvironment.getApplication();
        StubServer server = new StubServer();
        // The settings must point at the server before the first activity is built, so that its
        // first fetches reach it.
        RunningApp.pointSettingsAt(server.start());
        try {
            int first = 0;
            Intent intent;
            // Back and rotate are the only steps with no colon, so any other bare word on the
            // first line is taken as an activity class name.
            if (!args.isEmpty() && !args.get(0).contains(":") && !args.get(0).equals("back") && !args.get(0).equals("rotate")) {
                String name = args.get(0);
                // A name without a dot is relative to the app's package, e.g. "Privacy" becomes
                // the package name plus ".Privacy".
                intent = new Intent().setClassName(app, name.contains(".") ? name : app.getPackageName() + "." + name);
                first = 1;
            } else {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            }
            launch(intent, -1);
            settle();
            for (String step : args.subList(first, args.size())) {
                if (!step.isEmpty()) {
                    step(step);
                    settle();
                }
            }
            print();
        } finally {
            // Stops the server even when a step throws, for example an unknown verb or a missing
            // view.
            server.stop();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).activity();
    }

    private void launch(Intent intent, int requestCode) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            // An intent without a component is resolved through the package manager; one nothing
            // handles is reported and dropped, leaving the stack unchanged.
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("(no activity for " + intent + ")");
                return;
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // FLAG_ACTIVITY_CLEAR_TASK destroys the whole stack from the top down before the new
            // activity is built.
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).controller.pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            below.controller.pause().stop();
            // An activity that finished as it started another, as KeyguardCalculator does when it
            // opens history, is destroyed here so that it is never resumed again.
            if (below.activity().isFinishing()) {
                stack.remove(below);
                below.controller.destroy();
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the new activity through create, start and resume before it becomes the top.
        stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
    }

    /**
     * Runs the main thread until it stays quiet for a while, so that the app's background work has
     * posted its results; then does as the system does with finished and started activities.
     */
    private void settle() throws Exception {
        // Each round handles at most one change, and a round with no change ends the loop, so at
        // most 50 activity changes follow one step.
        for (int round = 0; round < 50; round++) {
            int quiet = 0;
            // The looper counts as quiet after six checks in a row, 25 ms apart, that find nothing
            // pending, which is at least 150 ms of real time; any pending work sets the count back
            // to zero.
            while (quiet < 6) {
                Thread.sleep(25);
                boolean work = !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
                quiet = work ? 0 : quiet + 1;
            }
            boolean changed = false;
            if (!stack.isEmpty()) {
                // What an activity started before it finished comes first, as on a device.
                ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
                Intent fromApp = shadowOf(app).getNextStartedActivity();
                if (started != null) {
                    launch(started.intent, started.requestCode);
                    changed = true;
                } else if (fromApp != null) {
                    launch(fromApp, -1);
                    changed = true;
                } else if (top().isFinishing()) {
                    finishTop();
                    changed = true;
                } else if (followRequestedOrientation(top())) {
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private void finishTop() {
        Entry finished = stack.remove(stack.size() - 1);
        // The result is read before destroy, and it reaches the activity below only when a request
        // code was given.
        int resultCode = shadowOf(finished.activity()).getResultCode();
        Intent data = shadowOf(finished.activity()).getResultIntent();
        finished.controller.pause().stop().destroy();
        if (stack.isEmpty()) {
            return;
        }
        Entry below = stack.get(stack.size() - 1);
        if (finished.requestCode >= 0) {
            shadowOf(below.activity()).callOnActivityResult(finished.requestCode, resultCode, data);
        }
        // Returning to the activity below runs restart and resume, as when a device goes back to
        // it.
        below.controller.restart().resume();
    }

    /** An activity that asks for portrait or landscape gets it, as the system turns its window. */
    private boolean followRequestedOrientation(Activity top) {
        int requested = top.getRequestedOrientation();
        boolean landscape = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean wantsLandscape = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        boolean wantsPortrait = requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || requested == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        // Only a mismatch rotates, so unspecified or unlisted requests never turn the window.
        if (wantsLandscape && !landscape || wantsPortrait && landscape) {
            rotate();
            return true;
        }
        return false;
    }

    private void rotate() {
        Configuration current = app.getResources().getConfiguration();
        boolean landscape = current.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Adding "+port" or "+land" changes only the orientation among the current qualifiers.
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        Entry top = stack.get(stack.size() - 1);
        // Only the top activity is told of the new configuration.
        top.controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
    }

    private void step(String step) throws Exception {
        // The step is split at its first colon, so the argument may hold colons, e.g. "clip:a:b"
        // puts "a:b" on the clipboard.
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "click":
                find(arg).performClick();
                break;
            case "longclick":
                find(arg).performLongClick();
                break;
            case "clicktext":
                clickText(arg);
                break;
            case "text": {
                // "text:id=value" is split at the first '=', so the value may contain '='; the
                // first shown EditText within the view with that id, or the view itself, gets the
                // value.
                int equals = arg.indexOf('=');
                List<View> fields = new ArrayList<>();
                collect(find(arg.substring(0, equals)), v -> v instanceof EditText, fields);
                ((EditText) fields.get(0)).setText(arg.substring(equals + 1));
                break;
            }
            case "key":
                key(arg);
                break;
            case "clip":
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("text", arg));
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
                // Sleeping gives background threads real time, and idling the looper for the same
                // span runs posts delayed within it.
                Thread.sleep(Long.parseLong(arg));
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "rotate":
                rotate();
                break;
            default:
                // Throwing ends the run before print, and the finally block still stops the
                // server.
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private void key(String arg) {
        KeyEvent[] events;
        if (arg.startsWith("KEYCODE_")) {
            // A KEYCODE_ name sends one down and one up event; any other text becomes the virtual
            // keyboard's events for its characters.
            int code = KeyEvent.keyCodeFromString(arg);
            events = new KeyEvent[] {new KeyEvent(KeyEvent.ACTION_DOWN, code), new KeyEvent(KeyEvent.ACTION_UP, code)};
        } else {
            events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray());
        }
        for (KeyEvent event : events) {
            top().dispatchKeyEvent(event);
        }
    }

    /** The windows of the top activity: its own, then its dialogs and popups, in the order they opened. */
    private List<View> windows() throws Exception {
        // WindowManagerGlobal's private mViews list holds the root view of every window added, in
        // the order they were added.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = new ArrayList<>();
        Activity top = top();
        // The list is copied, so that windows opened or closed during the walk cannot disturb it.
        for (Object view : new ArrayList<>((List<?>) views.get(instance))) {
            View root = (View) view;
            // The top activity's own decor always counts; any other root counts only if it is
            // shown and its context unwinds to that activity.
            if (root == top.getWindow().getDecorView() || root.isShown() && owner(root.getContext()) == top) {
                windows.add(root);
            }
        }
        return windows;
    }

    private static Activity owner(Context context) {
        // Dialog and popup contexts can wrap the activity in several layers, so the base contexts
        // are unwound until an Activity is reached or none remains.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The n-th shown view with the id, for "id#n"; n is 0 by default. */
    private View find(String spec) throws Exception {
        // "digit_7#1" gives the name digit_7 and index 1, the second shown match; matches run in
        // window order, then depth first.
        int hash = spec.indexOf('#');
        String name = hash < 0 ? spec : spec.substring(0, hash);
        int index = hash < 0 ? 0 : Integer.parseInt(spec.substring(hash + 1));
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        for (View window : windows()) {
            collect(window, v -> v.getId() == id, found);
        }
        if (index >= found.size()) {
            throw new IllegalStateException("no shown view " + spec + " on " + top().getClass().getSimpleName());
        }
        return found.get(index);
    }

    private void clickText(String text) throws Exception {
        List<View> found = new ArrayList<>();
        for (View window : windows()) {
            // Only an exact match of the whole text counts, and the first one found is used.
            collect(window, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()), found);
        }
        if (found.isEmpty()) {
            throw new IllegalStateException("no shown text " + text);
        }
        View view = found.get(0);
        // Climbs to the first clickable ancestor, unless a list view is met first, in which case
        // the tap goes to that list as an item click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // A row of a list view: the list reports the tap on its item.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private interface Match {
        boolean test(View view);
    }

    private static void collect(View view, Match match, List<View> found) {
        // A view that is not shown hides its whole subtree, so no descendant of it is collected.
        if (!view.isShown()) {
            return;
        }
        if (match.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), match, found);
            }
        }
    }

    private static String idName(View view) {
        // Views with no id, or with an id missing from the resources, which throws
        // NotFoundException, are printed as "(no id)".
        if (view.getId() == View.NO_ID || view.getId() == 0) {
            return "(no id)";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return "(no id)";
        }
    }

    private void print() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("(no activity)");
            return;
        }
        Activity top = top();
        System.out.println("== " + top.getClass().getName());
        List<View> windows = windows();
        for (View window : windows) {
            List<View> texts = new ArrayList<>();
            collect(window, v -> v instanceof TextView, texts);
            for (View view : texts) {
                System.out.println(idName(view) + ": " + ((TextView) view).getText());
            }
        }
        // Only the most recent toast is printed, even when several were shown.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View decor = top.getWindow().getDecorView();
        // The bitmap is at least 1×1, because Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Windows are drawn in the order they opened, each at its screen offset, so dialogs land
        // over the activity.
        for (View window : windows) {
            int[] location = new int[2];
            window.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
