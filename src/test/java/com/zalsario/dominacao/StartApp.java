/*
 * Launches the activity that the package manager names as the app's launch entry, under
 * Robolectric, and prints the visible text of its window to standard output. If the latest dialog
 * is showing, its text is printed after. Both are walked depth first.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its launcher does and prints what the screen shows. Not a test (the normal
 * run skips it); run it with
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // The class is loaded by the name in the launch intent's component; the cast is unchecked,
        // hence the suppression.
        Class<? extends Activity> cls = (Class<? extends Activity>)
                Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        System.out.println("== " + cls.getSimpleName());
        print(a.getWindow().getDecorView());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== diálogo");
            print(d.getWindow().getDecorView());
        }
    }

    /**
     * A view that isn't VISIBLE is skipped with its whole subtree. EditText is tested before
     * TextView, which it extends, so fields print as the hint in brackets followed by the text.
     * Empty TextViews print nothing.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            System.out.println("[" + ((EditText) v).getHint() + "] " + ((EditText) v).getText());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
