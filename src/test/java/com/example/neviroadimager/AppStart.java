/*
 * Drives the app from a terminal inside one Robolectric test. main runs the start test through
 * JUnitCore and exits with 0 or 1 by its outcome. start opens the launcher activity and then loops
 * over commands. Each pass applies the command on the line and idles the main looper. It then
 * switches to any activity the app started and prints the screen, any unanswered permission
 * request and the latest toast. The first pass has an empty line, so the launch screen is printed
 * before any input, and the end of input ends the test.
 */
package com.example.neviroadimager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity and
 * prints what the screen shows. Then it takes the user's part from standard input, one command a
 * line, and prints the screen after each:
 * <pre>
 *   type &lt;view id&gt; &lt;text&gt;     click &lt;view id&gt;
 *   allow | deny                  (the last permission request)
 *   gps &lt;latitude&gt; &lt;longitude&gt; &lt;accuracy m&gt;
 * </pre>
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner build the Android environment that a
        // bare main method would lack.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Background tasks run as soon as they are started, so that each command's answers are in
        // once the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // The empty first line matches no command, so the first pass only prints the launch
        // screen.
        String line = "";
        // The request last answered with allow or deny; a request is announced only while it
        // differs from this one.
        ShadowActivity.PermissionsRequest answered = null;
        while (line != null) {
            // At most three parts keeps spaces inside typed text: "type report_name Tie 9" gives
            // the id report_name and the text "Tie 9". With only two parts the field is cleared.
            String[] command = line.split(" ", 3);
            if (command[0].equals("type")) {
                ((TextView) view(activity, command[1])).setText(command.length > 2 ? command[2] : "");
            } else if (command[0].equals("click")) {
                view(activity, command[1]).performClick();
            } else if (command[0].equals("allow") || command[0].equals("deny")) {
                answered = shadowOf(activity).getLastRequestedPermission();
                Host.answerPermissions(activity, command[0].equals("allow"));
            } else if (command[0].equals("gps")) {
                // gps is split again without a limit because it needs four fields; a missing field
                // throws and fails the test, so main exits with 1.
                String[] fix = line.split(" ");
                Host.fix(Double.parseDouble(fix[1]), Double.parseDouble(fix[2]), Float.parseFloat(fix[3]));
            }
            // Idling runs every message that the command posted, including services connecting and
            // background answers, before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            // At most one started intent is taken per command; the new activity then replaces the
            // one that is printed.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The permission dialog's intent names no component of the app.
            if (started != null && started.getComponent() != null) {
                activity = open(started);
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.findViewById(android.R.id.content));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Requests are compared by identity, so an answered request is not printed again after
            // later commands.
            if (request != null && request != answered) {
                System.out.println("Asks permission: " + String.join(", ", request.requestedPermissions));
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                // Clearing the toast keeps it from being printed again after the next command.
                ShadowToast.reset();
            }
            line = input.readLine();
        }
    }

    /** Creates, starts and resumes the activity that the intent names. */
    static Activity open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    static View view(Activity activity, String id) {
        // The view is found by its resource name as typed in a command, looked up in the app's
        // package.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** One line for each view with an id: its text or hint, and its state. */
    static void print(View view) {
        // Views without an id, and the content frame itself, print nothing, but their children are
        // still walked.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            String line = view.getResources().getResourceEntryName(view.getId()) + ":";
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // Empty text prints the hint in parentheses instead, so a blank field still shows
                // what it asks for.
                line += textView.getText().length() > 0 ? " " + textView.getText() : " (" + textView.getHint() + ")";
            }
            // A CompoundButton is also a TextView, so a radio button prints its label and then its
            // mark, as "radio_meter: label [x]".
            if (view instanceof CompoundButton) {
                line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
            }
            if (view instanceof ImageView) {
                line += ((ImageView) view).getDrawable() == null ? " (no image)" : " image";
            }
            // Disabled views get a trailing "(disabled)", so a start button that still waits for
            // input shows as such.
            System.out.println(line + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
