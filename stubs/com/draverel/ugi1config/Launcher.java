package com.draverel.ugi1config;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start (host program, not app code): does what Android and the user do. It grants what a
 * user grants when asked, switches Bluetooth on, puts the uGI1 stand-in in range, starts TabView
 * with the real BTService bound, keeps the main looper turning, and prints the texts the screen
 * shows whenever they change (and saves target/screen.png where native graphics loads).
 * Commands, one per line on standard input:
 *   tap TEXT     taps the shown view with that text, waiting up to 30 s for it to show
 *   type TEXT    types into the focused (or first) field of the top window
 *   choose TEXT  selects that entry of the shown spinner
 *   back         the back key;  wait SECONDS;  quit (also at the end of the input)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        String arch = System.getProperty("os.arch");
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private TabView activity;
    private String shown = "";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new UgiUnit("C0:FF:EE:00:00:01", 123456).putInRange();
        activity = Robolectric.buildActivity(TabView.class).setup().get();

        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            commands.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            turn(500);
            String command = commands.take();
            if (command.equals(END) || command.equals("quit")) {
                turn(1000);
                return;
            }
            System.out.println("> " + command);
            String argument = command.contains(" ") ? command.substring(command.indexOf(' ') + 1) : "";
            if (command.startsWith("tap ")) {
                tap(argument);
            } else if (command.startsWith("type ")) {
                type(argument);
            } else if (command.startsWith("choose ")) {
                choose(argument);
            } else if (command.equals("back")) {
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
            } else if (command.startsWith("wait ")) {
                turn((long) (Double.parseDouble(argument) * 1000));
            } else if (!command.isEmpty()) {
                System.out.println("? commands: tap TEXT, type TEXT, choose TEXT, back, wait SECONDS, quit");
            }
        }
    }

    // Keeps the main looper turning with real time (the app's timers run in real time).
    private void turn(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            print();
        } while (System.currentTimeMillis() < end);
    }

    private void print() {
        StringBuilder screen = new StringBuilder();
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            screen.append(i == 0 ? "" : "  ~~ dialog ~~\n");
            describe(windows.get(i), screen);
        }
        if (!screen.toString().equals(shown)) {
            shown = screen.toString();
            System.out.print("----------------\n" + shown);
            System.out.flush();
            saveScreen();
        }
    }

    // The activity's window, then the dialogs shown over it.
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    // Shown texts, depth first, with the state of switches and toggles.
    private void describe(View root, StringBuilder out) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            String text = view instanceof Spinner ? String.valueOf(((Spinner) view).getSelectedItem())
                    : ((TextView) view).getText().toString();
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "on" : "off") : view.isClickable() ? "button" : "";
            if (!text.isEmpty() || view instanceof CompoundButton) {
                out.append(kind.isEmpty() ? "" : "[" + kind + "] ").append(text)
                        .append(view.isEnabled() ? "" : " (disabled)").append('\n');
            }
        }
    }

    private void tap(String text) {
        long end = System.currentTimeMillis() + 30000;
        View view;
        while ((view = find(text)) == null) {
            if (System.currentTimeMillis() > end) {
                System.out.println("? nothing shown reads \"" + text + "\"");
                return;
            }
            turn(100);
        }
        if (!view.isEnabled()) {
            System.out.println("? \"" + text + "\" is disabled");
        } else if (view instanceof EditText) {
            view.requestFocus();
        } else if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
    }

    // The top window first: a shown view with the given text.
    private View find(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            List<View> views = new ArrayList<>();
            collect(windows.get(i), views);
            for (View view : views) {
                if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
                    return view;
                }
            }
        }
        return null;
    }

    // The shown texts and spinners below the view; of the pager only the page in front.
    private void collect(View view, List<View> views) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == R.id.container) {
            TabContainer page = (TabContainer) activity.mFragmentList[activity.mActivePage];
            if (page != null && page.getView() != null) {
                collect(page.getView(), views);
            }
            return;
        }
        if (view instanceof TextView || view instanceof Spinner) {
            views.add(view);
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private void type(String text) {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        View focused = root.findFocus();
        if (!(focused instanceof EditText)) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            focused = views.stream().filter(v -> v instanceof EditText).findFirst().orElse(null);
        }
        if (focused == null) {
            System.out.println("? no field to type into");
            return;
        }
        ((EditText) focused).setText(text);
    }

    private void choose(String text) {
        List<View> views = new ArrayList<>();
        collect(windows().get(0), views);
        for (View view : views) {
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(text)) {
                        spinner.setSelection(i);
                        return;
                    }
                }
            }
        }
        System.out.println("? no spinner offers \"" + text + "\"");
    }

    // A picture of the activity's window, where native graphics loads (not on Arm).
    private void saveScreen() {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            System.out.println("? unable to save " + file + ": " + e);
        }
    }
}
