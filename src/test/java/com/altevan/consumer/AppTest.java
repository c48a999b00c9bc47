package com.altevan.consumer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altevan.consumer.login.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one backend stand-in for the test JVM, its data reloaded before each
 * test, the app pointed at it through consumer.api; helpers to wait for an answer on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static Backend backend;

    @Before
    public void startBackend() {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty("consumer.api", backend.url());
        }
        backend.reload();
        // the app is 1.0: with the kept version at 1.0 the home tab offers no update
        backend.version = "1.0";
    }

    /** Logs user uid in as the app keeps it after a login, with a token that the backend knows. */
    protected void login(String uid) {
        String token = "token-" + uid;
        backend.tokens.put(token, uid);
        RuntimeEnvironment.getApplication().getSharedPreferences("consumer", Context.MODE_PRIVATE).edit()
                .putString("uid", uid).putString("token", token).commit();
    }

    protected String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("consumer", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /** Runs the main looper, with time passing, until the condition holds (at most 10 s). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not reached in 10 s");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for ms of real time, so that answers on their way have arrived. */
    protected static void settle(long ms) {
        final long end = System.currentTimeMillis() + ms;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    protected static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void waitForText(final View root, final int id, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(root, id));
            }
        });
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the list holds n rows and has laid them out. */
    protected static void waitForRows(final ListView list, final int n) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == n && !list.isLayoutRequested();
            }
        });
    }

    /** The row of a backend table whose key has this value, or null. */
    protected static JsonObject row(JsonArray table, String key, String value) {
        for (JsonElement e : table) {
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** Starts MainActivity, opens the Me tab, clicks the entry and answers the intent it started. */
    protected static Intent fromMeTab(int entry) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.rb_me).performClick();
        idle();
        main.findViewById(entry).performClick();
        return nextStarted(main);
    }

    /** Drags a finger down the pull-to-refresh frame and lets go. */
    protected static void pull(View frame) {
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 130; y <= 400; y += 30) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
