/*
 * Static helpers for screens built in code: they turn dp values into pixels, build rounded
 * fill-and-stroke shapes, and combine those shapes into button and card backgrounds, dialog
 * builders, toasts and short view animations. button() and card() both read the corner radius
 * through corner() and the stroke width through dp(), so every background shares one radius. The
 * shake animation chains ShakeStep runnables through end actions, each one starting the next. The
 * one piece of shared state is the static toast field, which toast() reads and replaces.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

/** Small helpers for building the screen dynamically. */
final class Ui {

    private Ui() {
    }

    /**
     * Scales by the display density and rounds, so 14 dp at density 2.0 becomes 28 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static int color(Context context, int res) {
        return context.getResources().getColor(res);
    }

    static float corner(Context context) {
        return context.getResources().getDimension(R.dimen.corner);
    }

    static GradientDrawable shape(int fill, int stroke, int strokeWidthPx, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);
        // A zero or negative width leaves the shape without a border.
        if (strokeWidthPx > 0) {
            d.setStroke(strokeWidthPx, stroke);
        }
        return d;
    }

    /**
     * Button background: on API 21+ it is a RippleDrawable, on the earlier
     * ones, a pressed/normal state list.
     */
    static Drawable button(Context context, int fill, int pressed, int stroke, int strokeDp) {
        float radius = corner(context);
        int width = dp(context, strokeDp);
        if (Build.VERSION.SDK_INT >= 21) {
            // Dark ripple on light fills, light ripple on dark fills.
            int ripple = (Color.red(fill) * 3 + Color.green(fill) * 6 + Color.blue(fill))
                    > 1500 ? 0x33000000 : 0x40FFFFFF;
            ColorStateList color = ColorStateList.valueOf(ripple);
            return new RippleDrawable(color, shape(fill, stroke, width, radius), null);
        }
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed},
                shape(pressed, stroke, width, radius));
        // The empty state set matches every state, so it must be added after the pressed entry,
        // because the first matching entry wins.
        s.addState(new int[]{}, shape(fill, stroke, width, radius));
        return s;
    }

    /** Sets the background drawable of the view. */
    static void setBg(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    static void card(View v) {
        Context c = v.getContext();
        setBg(v, shape(color(c, R.color.surface), color(c, R.color.line),
                dp(c, 1), corner(c)));
        int p = dp(c, 14);
        v.setPadding(p, p, p, p);
    }

    /** AlertDialog visual consistent with the dark theme. */
    static AlertDialog.Builder dialog(Activity activity) {
        int theme = Build.VERSION.SDK_INT >= 21
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.app.AlertDialog.THEME_HOLO_DARK;
        return new AlertDialog.Builder(activity, theme);
    }

    /**
     * Holds the last toast shown, so the next call can cancel it before showing its own.
     */
    private static Toast toast;

    /** Toast that replaces the previous one: it does not stack when spamming. */
    static void toast(Context context, String message) {
        if (toast != null) {
            toast.cancel();
        }
        // The application context is used so a toast left showing does not keep the calling screen
        // alive.
        toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /** View entry animation: fade in. */
    static void fadeIn(View v) {
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(160).start();
    }

    /** Small horizontal shaking — feedback of wrong password. */
    static void shake(View v) {
        float d = dp(v.getContext(), 10);
        // Cancelling the running animation and resetting the offset makes a repeated shake start
        // from rest instead of from mid-swing.
        v.animate().cancel();
        v.setTranslationX(0f);
        v.animate().translationX(d).setDuration(45)
                .withEndAction(new ShakeStep(v, d, 5)).start();
    }

    private static final class ShakeStep implements Runnable {
        private final View v;
        private final float d;
        private final int left;

        ShakeStep(View v, float d, int left) {
            this.v = v;
            this.d = d;
            this.left = left;
        }

        @Override
        public void run() {
            // After the last swing, the view returns to its resting position.
            if (left <= 0) {
                v.animate().translationX(0f).setDuration(45).start();
            } else {
                // The side alternates and the amplitude shrinks by left/6: after the first swing
                // to d, left=5 gives -5d/6, left=4 gives +4d/6, and so on down to left=1, which
                // gives -d/6.
                float to = (left % 2 == 0 ? d : -d) * left / 6f;
                v.animate().translationX(to).setDuration(45)
                        .withEndAction(new ShakeStep(v, d, left - 1)).start();
            }
        }
    }

    /** Short "pulse" for feedback of counter increment. */
    static void pulse(final View v, float scale) {
        // Resets the scale before pulsing, so quick repeated pulses do not grow on top of each
        // other.
        v.animate().cancel();
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.animate().scaleX(scale).scaleY(scale).setDuration(70)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(110).start();
                    }
                }).start();
    }
}
