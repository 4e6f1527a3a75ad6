/*
 * The host's part of a start: takes the package's launch intent from the PackageManager, as the
 * launcher does, drives that activity through create, start and resume under Robolectric, and
 * prints what the screen shows. Run it with the README's start command.
 */
package ec.abejascentromundo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).create().start().resume().visible();
    }

    @Test public void start() throws Exception {
        Activity a = launch().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) { View v = root.getChildAt(i); if (v.getVisibility() != View.VISIBLE) continue;
            if (v instanceof WebView) System.out.println("WebView loading " + shadowOf((WebView) v).getLastLoadedUrl());
            else { System.out.println("Panel shown:"); for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) if (((ViewGroup) v).getChildAt(j) instanceof TextView) System.out.println("  " + ((TextView) ((ViewGroup) v).getChildAt(j)).getText()); } }
    }
}
