/*
 * Plays the app as a scripted session under Robolectric rather than checking it. play acts on the
 * current activity, and find looks for views in the topmost showing dialog, otherwise in the
 * activity's window. After each step, show drains the main looper, follows the activities that
 * were started and prints the visible screen, the open dialogs and any new toast. It also keeps in
 * asked each intent that no activity here resolves, so a grant, deny or return step needs an
 * earlier step to have left one.
 */
package com.brivonex.topon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivonex.AppTestSupport;
import com.brivonex.config.LLWConfig;
import com.brivonex.stubs.GameCenter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The app's start, with Robolectric as its Android host (not a test). Starts the game center
 * stand-in on 127.0.0.1 and points LLWConfig at it, launches SplashActivity as the launcher does,
 * then plays the steps of -Dsteps (comma-separated) and prints the screen after each:
 * tap:ID-OR-TEXT, type:ID=TEXT, grant, deny (the permission request), return (from settings),
 * wait:SECONDS, back.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> screen;
    /**
     * The toast text printed last, so a toast is printed only when its text changes.
     */
    private String toast;
    /** The last intent that no activity here answers: the permission request or the settings. */
    private Intent asked;

    @Test
    public void start() throws Exception {
        HttpServer gameCenter = GameCenter.start(0);
        // Port 0 lets the server take any free port. The address must be set before SplashActivity
        // starts so that its requests go there.
        LLWConfig.GAMECENTER = "http://127.0.0.1:" + gameCenter.getAddress().getPort();
        screen = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        System.out.println("== start");
        show();
        // An unset property splits to a single empty string, which the isEmpty check skips, so the
        // run only prints the start screen.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                System.out.println("== " + step);
                // The step is split at the first colon only, so the text after it may itself
                // contain colons. A type step's value is split again at its first '='.
                play(step.split(":", 2));
                show();
            }
        }
        gameCenter.stop(0);
    }

    private void play(String[] step) {
        Activity activity = screen.get();
        switch (step[0]) {
            case "tap" -> find(step[1]).performClick();
            case "type" -> ((EditText) find(step[1].split("=", 2)[0])).setText(step[1].split("=", 2)[1]);
            case "grant", "deny" -> {
                boolean grant = step[0].equals("grant");
                if (grant) {
                    // The answer alone does not change what the shadow application reports as
                    // held, so the permission is also granted there.
                    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
                }
                AppTestSupport.answerPermissionRequest(activity, asked,
                        grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            }
            // Returning from settings is answered as cancelled with no data.
            case "return" -> shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
            case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step[1])));
            case "back" -> {
                // As on a device, back goes to the topmost showing dialog first.
                Dialog top = topDialog();
                if (top != null) {
                    top.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
            }
            default -> throw new IllegalArgumentException("unknown step: " + String.join(":", step));
        }
    }

    private Dialog topDialog() {
        // Walks the list newest first, because the list keeps dialogs in the order they were
        // shown, closed ones included.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            if (ShadowDialog.getShownDialogs().get(i).isShowing()) {
                return ShadowDialog.getShownDialogs().get(i);
            }
        }
        return null;
    }

    /**
     * The view with this id or text in the top window: the newest open dialog, else the screen.
     * Where there is none, a loose view that takes the step and does nothing.
     */
    private View find(String name) {
        Dialog top = topDialog();
        View view = find((top != null ? top.getWindow() : screen.get().getWindow()).getDecorView(), name);
        if (view == null) {
            System.out.println("no view " + name + " in the top window");
            // A detached EditText takes the click or the text, so a step naming no view prints a
            // note and the session goes on.
            return new EditText(screen.get());
        }
        return view;
    }

    private View find(View view, String name) {
        // Hidden or gone subtrees are skipped, matching what print shows.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Checks the view itself before its children, depth first, so the first match in layout
        // order wins. A view matches by its id's entry name or, for text views, by its text.
        if (name.equals(idName(view)) || view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String idName(View view) {
        // NO_ID is -1, so a view without an id gets an empty name instead of a resource lookup.
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
    }

    private void show() throws InterruptedException {
        // About half a second of sleeping and draining lets answers from OkHttp's threads be
        // posted and run before the screen is read.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next;
        while ((next = shadowOf(screen.get()).getNextStartedActivity()) != null) {
            System.out.println("started: " + next.getAction());
            ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
            if (info == null) {
                // No activity in this app answers the intent, for example the permission request
                // or the app's settings screen. It is kept for the next grant, deny or return step
                // and is not opened.
                asked = next;
                continue;
            }
            if (screen.get().isFinishing()) {
                // An activity that finished itself is taken through pause, stop and destroy before
                // the next one replaces it.
                screen.pause().stop().destroy();
            }
            try {
                // The started intent is passed on, so the new activity receives its action and
                // extras.
                screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), next).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        System.out.println("screen: " + screen.get().getClass().getSimpleName());
        print(screen.get().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }
        String latest = ShadowToast.getTextOfLatestToast();
        if (latest != null && !latest.equals(toast)) {
            System.out.println("toast: " + latest);
        }
        toast = latest;
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view).isEmpty() ? "" : idName(view) + ": ";
        if (view instanceof CheckBox) {
            System.out.println("  " + id + (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks in long texts are shown as " / " so that each view stays on one printed
            // line.
            System.out.println("  " + id + ((TextView) view).getText().toString().replace("\r\n", " / "));
        } else if (view instanceof ImageView && !id.isEmpty()) {
            System.out.println("  " + id + "(icon)");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
