package com.melrolia.gallery.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.cloudagent.CloudAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The start: runs the app the way the phone starts it, under Robolectric as the host. It sets
 * up the host's stand-ins, imports the photos and videos of a folder into the MediaStore
 * stand-in, launches an activity (the launcher, Gallery, by default) with the extras given,
 * lets the main looper and the app's threads run, prints the texts that show and writes a PNG
 * of the window. Its properties (see README "Start"):
 * gallery.folder, gallery.activity, gallery.extra.NAME=TEXT (a string extra; NAME:int, NAME:long
 * and NAME:bool give other types), gallery.png (default target/gallery-start.png),
 * gallery.wait (ms, default 3000) and gallery.cloud (the cloud agent's folder, see CloudAgent).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GalleryStart.ShadowBindings.class)
public class GalleryStart {
    public static final String DEFAULT_ACTIVITY = "com.melrolia.gallery.app.Gallery";
    // The app's services that run, by class name.
    private static final Map<String, ServiceController<? extends Service>> sServices =
            new HashMap<String, ServiceController<? extends Service>>();

    /** As on Android, binding one of the app's services runs it if need be and gets its binder. */
    @Implements(Instrumentation.class)
    public static class ShadowBindings extends ShadowInstrumentation {
        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            ComponentName name = intent.getComponent();
            String app = RuntimeEnvironment.getApplication().getPackageName();
            if (name == null || !name.getPackageName().equals(app)) {
                return super.getServiceConnectionDataWrapper(intent);
            }
            return new ServiceConnectionDataWrapper(name, service(intent).get().onBind(intent));
        }
    }

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("gallery.folder", "");
        launch(folder.isEmpty() ? null : new File(folder),
                System.getProperty("gallery.activity", DEFAULT_ACTIVITY),
                extras(System.getProperties()),
                new File(System.getProperty("gallery.png", "target/gallery-start.png")),
                Long.parseLong(System.getProperty("gallery.wait", "3000")),
                System.out);
    }

    /** Runs the start; returns the activity, left running. */
    public static Activity launch(File folder, String activityClass, Bundle extras, File png,
            long waitMs, PrintStream out) throws Exception {
        sServices.clear();
        MediaStoreStub.install();
        // On a phone the MediaStore is there before the app starts: the app's start runs again.
        RuntimeEnvironment.getApplication().onCreate();
        // The cloud agent, whose servers keep their clouds in gallery.cloud (empty by default).
        CloudAgent.setup(RuntimeEnvironment.getApplication(), new File(System.getProperty("gallery.cloud",
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "cloud").getPath())), 1L << 30);
        if (folder != null) {
            int count = MediaStoreStub.importFolder(RuntimeEnvironment.getApplication(), folder);
            out.println("imported " + count + " photos and videos from " + folder);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(
                RuntimeEnvironment.getApplication().getPackageName(), activityClass));
        intent.putExtras(extras);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> klass = (Class<? extends Activity>) Class.forName(activityClass);
        Activity activity = Robolectric.buildActivity(klass, intent).setup().get();
        // Lets the app's threads and the main looper run, the clock going on with real time,
        // and draws the window now and then as the display would.
        View window = activity.getWindow().getDecorView();
        for (long t = 0; t < waitMs; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runStartedServices();
            if (t % 200 == 0) draw(window);
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        out.println("activity: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
            out.println("title: " + activity.getActionBar().getTitle());
        }
        printTexts(window, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.println("dialog:");
            if (dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (title != null) out.println("  " + title);
                if (message != null) out.println("  " + message);
            }
            printTexts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        writePng(window, png);
        out.println("window: " + png.getAbsolutePath() + " (" + window.getWidth() + "x"
                + window.getHeight() + ")");
        return activity;
    }

    // As Android does, runs the app's services that the app starts.
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) continue;
            service(intent).withIntent(intent).startCommand(0, 0);
        }
    }

    // Ends the app's services that run, as the end of its process does.
    public static void stopServices() {
        for (ServiceController<? extends Service> service : sServices.values()) service.destroy();
        sServices.clear();
    }

    // The running service the intent names, created if it is not running yet.
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = sServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(name, service);
        }
        return service;
    }

    private static void printTexts(View view, PrintStream out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), out);
        }
    }

    private static Bitmap draw(View window) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()),
                Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void writePng(View window, File png) throws IOException {
        Bitmap bitmap = draw(window);
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** The extras that properties gallery.extra.NAME[:TYPE]=VALUE give. */
    static Bundle extras(Properties properties) {
        Bundle extras = new Bundle();
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith("gallery.extra.")) continue;
            String name = key.substring("gallery.extra.".length());
            String value = properties.getProperty(key);
            int colon = name.lastIndexOf(':');
            String type = colon < 0 ? "" : name.substring(colon + 1);
            if (colon >= 0) name = name.substring(0, colon);
            switch (type) {
                case "int": extras.putInt(name, Integer.parseInt(value)); break;
                case "long": extras.putLong(name, Long.parseLong(value)); break;
                case "bool": extras.putBoolean(name, Boolean.parseBoolean(value)); break;
                default: extras.putString(name, value);
            }
        }
        return extras;
    }
}
