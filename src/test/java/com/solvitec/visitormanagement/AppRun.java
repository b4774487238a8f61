package com.solvitec.visitormanagement;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvitec.visitormanagement.session.AppUrlSession;
import com.solvitec.visitormanagement.session.IsLocationSelctedSession;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.solvitec.visitormanagement.session.PassCodeSession;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import tenantapi.TenantApi;

/**
 * Runs the app as Android would under Robolectric: starts the manifest's launcher, follows the
 * activities that each screen starts, and lets the main looper run while replies arrive.
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * On a device Retrofit hands replies to the main thread, because it sees the Dalvik VM. The
     * JVM says otherwise, so Retrofit is made to pick its Android platform once per sandbox.
     */
    public static void androidPlatform() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** The key that the tenant-API replacement's data gives the kiosk's guest manager. */
    public static final String KEY = "9f2c4e1a7b3d5f60812a4c6e8b0d2f4a6c8e0b1d";

    /**
     * The tenant-API replacement with its seed data, and this device as the kiosk registered in
     * it, with camera and storage allowed. The default EventBus is made anew, since the screens of
     * earlier tests are never stopped and would still take its messages, and FileProvider forgets
     * the folders of earlier tests.
     */
    public static void api() {
        TenantApi.start();
        TenantApi.reset();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "lobby-tablet-01");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A kiosk that was set up (space, sign-in, location and passcode 1234) starting from its
     * launcher: the splash fetches the feature switches and opens the home screen.
     */
    public static Activity home() {
        api();
        Application app = RuntimeEnvironment.getApplication();
        new AppUrlSession(app).createdAppUrlSession(true, "greenpark", "Green Park Workspaces", false);
        new UserSessions(app).createLoginSession("asha-rao", "Asha Rao", "7", KEY, "manager@greenpark.example");
        new LocationSessions(app).createLocationSession("1", "koramangala", "Koramangala", "true");
        new PassCodeSession(app).createPassCodeSession("1234");
        new IsLocationSelctedSession(app).createIsSelectedSession(true, true);
        return launch();
    }

    /** Starts the launcher activity and follows the screens it opens until one stays. */
    public static Activity launch() {
        androidPlatform();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return follow(start(main));
    }

    /** Runs the main looper, starting each activity that the current screen opens. */
    public static Activity follow(Activity screen) {
        for (int i = 0; i < 200; i++) {
            idle(Duration.ofMillis(100));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = start(next);
                i = 0;
            } else if (i > 40) {
                break;
            }
        }
        return screen;
    }

    /** Starts the activity that an intent names, as the activity manager would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run for that long, with time moving on for delayed posts. */
    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(Duration.ofMillis(50));
        }
    }

    /** The row at that position of a list, laid out as on a screen. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types the passcode into the passcode dialog that is showing and presses its unlock button. */
    public static void unlock(String passcode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.met_passcode)).setText(passcode);
        dialog.findViewById(R.id.btnUnlock).performClick();
        idle(Duration.ofMillis(100));
    }

    /** The server's guest of that name, or null. */
    public static JsonObject guestNamed(String name) {
        for (JsonElement e : JsonParser.parseString(TenantApi.get("guests")).getAsJsonArray()) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The server's guest of that name; fails the test when there is none. */
    public static JsonObject guest(String name) {
        JsonObject guest = guestNamed(name);
        assertNotNull("the server has no guest " + name, guest);
        return guest;
    }

    /** The guest's open visit, as the server keeps it (guests/checkedin/ lists these). */
    public static JsonObject visit(JsonObject guest) {
        JsonArray visits = JsonParser.parseString(TenantApi.get("visits")).getAsJsonArray();
        for (JsonElement e : visits) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("guest").getAsInt() == guest.get("id").getAsInt() && v.get("end").isJsonNull()) {
                return v;
            }
        }
        throw new AssertionError("no open visit for " + guest.get("name"));
    }
}
