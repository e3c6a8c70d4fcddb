package com.draverel.ugi1config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts TabView as the launcher does, with the permissions granted, Bluetooth on and a uGI1
 * stand-in in range, and drives it as a user would.
 */
abstract class AppTestBase {
    ActivityController<TabView> controller;
    TabView activity;
    UgiUnit unit;

    @Before
    public void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissionsGranted());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        unit = unitInRange();
        if (unit != null) {
            unit.putInRange();
        }
        controller = Robolectric.buildActivity(TabView.class).setup();
        activity = controller.get();
        pumpUntil(() -> activity.mBTService != null && settings() != null);
    }

    // What the user grants when asked.
    String[] permissionsGranted() {
        return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    // The unit in range when the app starts.
    UgiUnit unitInRange() {
        return new UgiUnit("C0:FF:EE:00:00:01", 123456);
    }

    @After
    public void stopApp() {
        if (activity != null && activity.mBTService != null) {
            activity.mBTService.mMbp.reset();
        }
        controller.pause().stop().destroy();
        UgiGattShadow.UNITS.clear();
        Mbp.updatingFw = false;
    }

    SettingsView settings() {
        return (SettingsView) activity.mFragmentList[0];
    }

    ProfileView profiles() {
        return (ProfileView) activity.mFragmentList[1];
    }

    // Turns the main looper along with real time (Mbp works on its own timer threads).
    void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump(0);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void click(View root, int id) {
        View view = root.findViewById(id);
        assertTrue("not enabled", view.isEnabled());
        view.performClick();
        pump(0);
    }

    void clickSettings(int id) {
        click(settings().getView(), id);
    }

    // FileProvider keeps the roots it has read in a static cache, which outlives the test that
    // filled it: Robolectric gives each test new app folders in the same class loader.
    static void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    // Picks a row of the latest list dialog.
    void pickItem(int position) {
        ListView list = ((android.app.AlertDialog) latestDialog()).getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        pump(0);
    }

    // The newest shown dialog that shows the text, or null.
    Dialog dialogShowing(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    Dialog waitForDialog(String text) {
        pumpUntil(() -> dialogShowing(text) != null);
        return dialogShowing(text);
    }

    // The texts of every visible TextView below the view, one per line.
    static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    // Taps the shown view with exactly this text in the dialog: a button, or a row of its list.
    void tap(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        assertTrue("no " + text, view != null);
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, position);
        } else {
            view.performClick();
        }
        pump(0);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Answers a yes/no question that shows the text.
    void answer(String question, String answer) {
        tap(waitForDialog(question), answer);
    }

    void connect() {
        pickUnit();
        waitUntilConnected();
    }

    // Connect, then the unit in the list of those found.
    void pickUnit() {
        clickSettings(R.id.connectBtn);
        tap(waitForDialog(unit.name), unit.name);
    }

    // Connected, the initial read done, and the firmware update prompt declined.
    void waitUntilConnected() {
        answer("outdated", "No");
    }
}
