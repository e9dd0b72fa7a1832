package com.zalsario.dominacao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.zalsario.dominacao.core.mission.SiteClient;

/**
 * Foreground Service do jogo ao vivo ({@link LiveGame}), como o {@link MatchService} é das
 * partidas:
 *  - Notificação persistente com a missão acompanhada e o estado do jogo.
 *  - Wake Lock enquanto o jogo está rodando, pausado ou em emergência.
 *  - {@link LiveGame#tick()} a cada 5 s com o jogo rodando (avisos dos últimos minutos).
 *  - Na EMERGÊNCIA, um aviso de alarme em tela cheia que abre a {@link EmergencyActivity}.
 */
public class MapGameService extends Service {

    private static final int ID_GAME = 20;
    private static final int ID_SOS  = 21;
    private static final String CH_GAME = "jogo_ao_vivo";
    private static final String CH_SOS  = "emergencia";
    private static final long TICK_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    // Emergência (emergencyAt) cujo aviso já foi mostrado; "" = nenhum aviso na tela.
    private String sosShown = "";
    // Instância em execução, usada por start()/refresh().
    private static MapGameService running;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            LiveGame.get(MapGameService.this).tick();
            update();
        }
    };

    /** Põe o serviço no ar (idempotente) ou só atualiza, se ele já estiver de pé. */
    static void start(Context ctx) {
        if (running != null) { running.update(); return; }
        try {
            Intent it = new Intent(ctx, MapGameService.class);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it);
            else ctx.startService(it);
        } catch (RuntimeException ignored) {
            // Sem permissão de subir agora (app em segundo plano): a tela tenta de novo ao abrir.
        }
    }

    static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, MapGameService.class));
        } catch (RuntimeException ignored) { }
    }

    /** Atualiza a notificação se o serviço já estiver de pé; não o inicia. */
    static void refresh(Context ctx) {
        if (running != null) running.update();
    }

    @Override public void onCreate() {
        super.onCreate();
        running = this;
        createChannels();
        // Promoted here, not in onStartCommand, so a stop() that arrives before the start command
        // still finds the service in the foreground.
        goForeground();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        update();
        return START_NOT_STICKY;   // não reinicia sozinho
    }

    @Override public void onDestroy() {
        running = null;
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(ID_SOS);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void goForeground() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID_GAME, buildGameNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID_GAME, buildGameNotification());
            }
        } catch (RuntimeException ex) {
            // Foreground recusado pelo sistema: sem notificação não dá para ficar de pé.
            stopSelf();
        }
    }

    private void update() {
        handler.removeCallbacks(tick);
        LiveGame live = LiveGame.get(this);
        if (!live.watching()) { stopSelf(); return; }

        // CPU acordada enquanto o jogo vale; 10 min renovados a cada atualização.
        if (live.active()) acquireWakeLock(10 * 60_000L);
        else releaseWakeLock();
        SiteClient.Game g = live.game();
        if (g != null && g.running()) handler.postDelayed(tick, TICK_MS);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.notify(ID_GAME, buildGameNotification());
        // Aviso de alarme: uma vez por emergência, enquanto o alarme toca.
        if (g != null && g.emergency && Alarm.get(this).ringing()) {
            if (!g.emergencyAt.equals(sosShown)) {
                sosShown = g.emergencyAt;
                nm.notify(ID_SOS, buildSosNotification(g, live.watch()));
            }
        } else if (!sosShown.isEmpty()) {
            sosShown = "";
            nm.cancel(ID_SOS);
        }
    }

    /** Notificação persistente: missão acompanhada + estado do jogo. */
    private Notification buildGameNotification() {
        LiveGame live = LiveGame.get(this);
        LiveGame.Watch w = live.watch();
        Notification.Builder b = builder(CH_GAME)
                .setSmallIcon(R.drawable.ic_stat)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(w == null || w.name == null ? getString(R.string.app_name) : w.name)
                .setContentText(LiveGame.status(live.game()))
                .setContentIntent(PendingIntent.getActivity(this, 0, LiveGame.openApp(this), flags()));
        if (Build.VERSION.SDK_INT >= 17) b.setShowWhen(false);
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_LOW);
        return b.build();
    }

    /** Aviso pleno de emergência: alarme, heads-up e tela cheia (mesmo com o app fechado). */
    private Notification buildSosNotification(SiteClient.Game g, LiveGame.Watch w) {
        Intent i = new Intent(this, EmergencyActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // requestCode 1 keeps this PendingIntent apart from the game one (code 0).
        PendingIntent pi = PendingIntent.getActivity(this, 1, i, flags());
        String who = EmergencyActivity.who(g);
        Notification.Builder b = builder(CH_SOS)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("EMERGÊNCIA · CESSAR FOGO")
                .setContentText((who.isEmpty() ? "" : who + " · ") + "jogo pausado"
                        + (w == null || w.name == null ? "" : " · " + w.name))
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= 21) {
            b.setCategory(Notification.CATEGORY_ALARM);
            b.setColor(0xFFD50000);
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MAX);
        return b.build();
    }

    private static int flags() {
        return Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private Notification.Builder builder(String channel) {
        return Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel game = new NotificationChannel(CH_GAME, "Jogo ao vivo",
                NotificationManager.IMPORTANCE_LOW);
        game.setDescription("Estado do jogo do mapa acompanhado pelo site");
        game.setShowBadge(false);
        // Emergência: alta importância; o som e a vibração vêm do próprio alarme do app.
        NotificationChannel sos = new NotificationChannel(CH_SOS, "Emergência",
                NotificationManager.IMPORTANCE_HIGH);
        sos.setDescription("Aviso de emergência (cessar fogo) em tela cheia");
        sos.setSound(null, null);
        sos.enableVibration(false);
        sos.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(game);
        nm.createNotificationChannel(sos);
    }

    private void acquireWakeLock(long ms) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalsario:jogo");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(ms);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }
}
