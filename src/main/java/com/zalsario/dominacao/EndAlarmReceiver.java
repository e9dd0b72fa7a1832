package com.zalsario.dominacao;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Acorda a partida na hora do fim, mesmo com a tela travada/apagada, por um alarme do
 * AlarmManager.
 *
 * Dois alarmes independentes (um por modo): dominacao e bomba.
 */
public final class EndAlarmReceiver extends BroadcastReceiver {

    static final int ID_DOMINATION = 1;
    static final int ID_BOMB = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // |: os DOIS modos precisam dar o tick
        boolean ended = MatchController.get(context).tickNow()
                | BombController.get(context).tickNow();
        // a partir do Android 10 o app nao pode abrir telas a partir do segundo plano
        if (ended && Build.VERSION.SDK_INT < 29) {
            // The "id" extra picks the screen; a missing extra counts as domination.
            Class<?> target = intent.getIntExtra("id", ID_DOMINATION) == ID_BOMB
                    ? BombActivity.class : MainActivity.class;
            Intent screen = new Intent(context, target);
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                context.startActivity(screen);
            } catch (RuntimeException ignored) {
                // a tela nao pode ser aberta agora
            }
        }
    }

    private static PendingIntent pending(Context context, int id) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        Intent intent = new Intent(context, EndAlarmReceiver.class);
        intent.putExtra("id", id);
        // Request code = id, so each mode has its own PendingIntent. Scheduling the same id again
        // replaces that mode's alarm, and FLAG_UPDATE_CURRENT refreshes the extra.
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }

    /**
     * atMs is on the elapsedRealtime clock (ELAPSED_REALTIME_WAKEUP), not wall-clock time.
     */
    public static void schedule(Context context, long atMs, int id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        PendingIntent pi = pending(context, id);
        try {
            // Without exact-alarm permission on API 31+, an inexact alarm still fires in idle mode
            // but may be late.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atMs, pi);
            } else if (Build.VERSION.SDK_INT >= 23) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atMs, pi);
            } else if (Build.VERSION.SDK_INT >= 19) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, atMs, pi);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, atMs, pi);
            }
        } catch (SecurityException ignored) {
            // Plain set() as a last resort when exact scheduling throws.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, atMs, pi);
        }
    }

    public static void cancel(Context context, int id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Cancel rebuilds an equal PendingIntent (same id and component) to match the
            // scheduled one.
            am.cancel(pending(context, id));
        }
    }
}
