package com.sellevex.omnipost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: walks the app's screens the way the app joins them.
 */
public class Screens {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the screens' delayed start-up work run (the scanner's one-second warm-up).
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Opens the screen that the given one started last, with the intent it was started with.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    /**
     * Hands the finished screen's result back to the screen that started it.
     */
    public static void back(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        assertTrue(child.getClass().getSimpleName() + " is still open", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    public static void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
        idle();
    }

    /**
     * Types the text into the box and presses Enter.
     */
    public static void enter(Activity screen, int id, String text) {
        EditText box = (EditText) screen.findViewById(id);
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /**
     * Taps a list row, at x pixels from its left edge.
     */
    public static void tap(ListView list, int position, int x) {
        idle();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void press(int which) {
        assertTrue(dialog().getButton(which).performClick());
        idle();
    }

    public static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /**
     * The one file in the folder whose name ends so, as text.
     */
    public static String saved(File folder, String ending) throws Exception {
        File found = null;
        for (File f : folder.listFiles()) {
            if (f.getName().endsWith(ending)) {
                assertEquals("more than one *" + ending, null, found);
                found = f;
            }
        }
        assertNotNull("no *" + ending + " in " + folder, found);
        return new String(Files.readAllBytes(found.toPath()), StandardCharsets.UTF_8);
    }
}
