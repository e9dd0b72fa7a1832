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
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Foreground Service que mantém o app vivo em segundo plano para:
 *  - Manter o Wake Lock durante a partida (celular travado/pausado).
 *  - Atualizar a notificação persistente (contagem regressiva).
 *  - Mostrar um AVISO pleno (heads-up em tela cheia) quando a partida acaba,
 *    mesmo com o app fechado.
 */
public class MatchService extends Service {

    private static final int ID_MATCH = 10;
    private static final int ID_END   = 11;
    private static final String CH_MATCH = "partida";
    private static final String CH_END   = "fim";

    private final Handler handler = new Handler();
    private PowerManager.WakeLock wakeLock;
    private int fgType = -1;        // serviceType atual do foreground (−1 = ainda não promovido)
    // Partida recém-encerrada, exibida como aviso de fim.
    private GameSession finished;
    // Instância em execução, usada por sync()/refresh() para atualizar o serviço.
    private static MatchService running;

    // Partida encerrada entregue a sync() antes de o serviço subir; o
    // onStartCommand() seguinte a consome e mostra o aviso de fim.
    private static GameSession pendingFinished;

    /** Garante o serviço da partida no ar e atualiza a notificação. Chame sempre
     *  que o estado da partida mudar. Se houver uma partida que terminou, passe-a
     *  para exibir o aviso de fim. */
    public static void sync(Context ctx, GameSession finishedSession) {
        if (running != null) {
            // Já está de pé: deixa o próprio Service notificar o fim, se houver.
            if (finishedSession != null) running.finished = finishedSession;
            running.update();
        } else {
            // Service ainda não subiu: depositamos a session encerrada aqui para
            // garantir que o PRÓPRIO onStartCommand() do Service possa notificar
            // o fim. Notificar antes causaria duplicação, pois onStartCommand()
            // roda depois e notificaria de novo.
            if (GameSession.All.active(ctx) == null && finishedSession == null) return; // nada ativo / nada finalizado
            // A newer finished session replaces one still pending; a sync without one keeps it.
            if (finishedSession != null) pendingFinished = finishedSession;  // próximo MatchService que subir vai consumir
            try {
                Intent it = new Intent(ctx, MatchService.class);
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it);
                else ctx.startService(it);
            } catch (RuntimeException ignored) {
                // Falha no arranque do serviço: a próxima chamada a sync() tenta de novo.
            }
        }
    }

    /** Atualiza a notificação se o serviço já estiver de pé; não o inicia. */
    public static void refresh(Context ctx) {
        if (running != null) running.update();
    }

    @Override public void onCreate() {
        super.onCreate();
        // running is cleared in onDestroy, so sync() starts a new service after a stop.
        running = this;
        createChannels();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Notifica o fim da partida que disparou o serviço (se houver).
        if (pendingFinished != null) { finished = pendingFinished; pendingFinished = null; }
        GameSession s = GameSession.All.active(this);
        // After startForegroundService() the service must call startForeground() promptly. That is
        // why this runs even when there is no active match, using the neutral notification.
        goForeground(buildMatchNotification(s), s);
        update();
        return START_NOT_STICKY;   // não reinicia sozinho
    }

    @Override public void onDestroy() {
        running = null;
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void update() {
        // This cancels any pending delayed stop, so a match that becomes active again within the
        // 8000 ms window keeps the service alive.
        handler.removeCallbacksAndMessages(null);
        long now = SystemClock.elapsedRealtime();

        // 1) Aviso de fim (uma partida que acabou).
        if (finished != null) { showEndNotification(finished, now); finished = null; }

        // 2) Partida ativa: mantém a notificação/CPU; sem partida: encerra depois
        //    de mostrar o aviso de fim.
        GameSession s = GameSession.All.active(this);
        if (s == null) {
            releaseWakeLock();
            // The stop is deferred, not immediate. Any update() before it fires removes this
            // callback and re-evaluates.
            handler.postDelayed(new Runnable() {
                @Override public void run() { stopSelfCompat(); }
            }, 8000);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID_MATCH);
            return;
        }

        // 3) Partida rodando: mantém a CPU acordada pelo tempo pedido pela partida.
        if (s.isRunning()) acquireWakeLock(s.wakeMs(now));
        else releaseWakeLock();
        Notification notif = buildMatchNotification(s);

        // 4) Se a necessidade de localização mudou em relação ao tipo atual do
        //    foreground, promove de novo com o tipo certo; senão só atualiza a notificação.
        boolean wantsLocation = (s instanceof MissionController)
                && ((MissionController) s).needsLocationService();
        // fgType starts at -1, which has every bit set, so its location bit reads as set. The
        // check only compares the location bit against what the mission needs now, and any
        // mismatch re-promotes.
        if (Build.VERSION.SDK_INT >= 29
                && (((fgType & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) != 0) != wantsLocation)) {
            goForeground(notif, s);
        } else {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(ID_MATCH, notif);
        }
    }

    private void stopSelfCompat() {
        // Passing true also removes the ID_MATCH notification. The ID_END notice is separate and
        // stays.
        stopForeground(true);
        stopSelf();
    }

    /** Promove o Service ao estado "foreground": location + media playback quando a
     *  missão precisa de localização, só media playback em caso contrário. */
    private void goForeground(Notification n, GameSession s) {
        if (Build.VERSION.SDK_INT >= 29) {
            boolean wantsLocation = (s instanceof MissionController)
                    && ((MissionController) s).needsLocationService();
            int type = wantsLocation
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            try {
                // Only this first attempt is guarded. If the media-playback fallback also throws,
                // the exception propagates.
                startForeground(ID_MATCH, n, type);
            } catch (RuntimeException ex) {
                // Foreground com localização recusado: cai para media playback.
                startForeground(ID_MATCH, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            }
            // fgType records the type that was actually granted, so the next update() compares
            // against it.
            fgType = type;
        } else {
            startForeground(ID_MATCH, n);
            // Below API 29 the retype check never runs, so 0 just marks the service as promoted.
            fgType = 0;
        }
    }

    /** Notificação persistente da partida (delegada ao controller do papel atual). */
    private Notification buildMatchNotification(GameSession s) {
        long now = SystemClock.elapsedRealtime();
        Notification.Builder b = builder(CH_MATCH)
                .setSmallIcon(R.drawable.ic_stat)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        if (s == null) {
            // Sem partida ativa: notificação neutra enquanto o serviço encerra.
            b.setContentTitle(getString(R.string.app_name)).setContentText("Encerrando\u2026")
                    .setContentIntent(open(HomeActivity.class, 0));
            return b.build();
        }

        b.setContentTitle(s.notifTitle(now))
         .setContentText(s.notifText(now))
         .setContentIntent(open(s.activity(), 0));
        long cd = s.notifCountdown(now);
        // A negative cd means there is no countdown, so no time is shown.
        if (cd >= 0 && Build.VERSION.SDK_INT >= 24) {
            // Cronômetro nativo em contagem regressiva até o alvo: o sistema
            // anima sozinho, sem o app publicar uma notificação por segundo.
            b.setUsesChronometer(true);
            b.setChronometerCountDown(true);
            // The countdown is relative, while setWhen takes a wall-clock time. Example: cd 90000
            // with currentTimeMillis T gives a target of T + 90000.
            b.setWhen(cd + System.currentTimeMillis());
            b.setShowWhen(true);
        } else if (Build.VERSION.SDK_INT >= 17) {
            b.setShowWhen(false);   // não mostra o horário
        }
        // A colour of 0 means the notification keeps the default colour.
        if (Build.VERSION.SDK_INT >= 21 && s.notifColor() != 0) {
            b.setColor(s.notifColor());
        }
        // Below API 26 there are no channels, so priority takes the role of the channel
        // importance.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_LOW);
        return b.build();
    }

    /** Aviso pleno de fim da partida: alarme, heads-up e tela cheia (mesmo com o app
     *  fechado). */
    private void showEndNotification(GameSession s, long now) {
        // requestCode 1 keeps this PendingIntent apart from the match one (code 0) even when both
        // open the same Activity.
        PendingIntent pi = open(s.activity(), 1);
        Notification.Builder b = builder(CH_END)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(s.endTitle(now))
                .setContentText(s.endText(now))
                .setContentIntent(pi)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= 21) {
            b.setCategory(Notification.CATEGORY_ALARM);
            b.setColor(0xFFFF4D4D);
        }
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MAX);
        // Intent em tela cheia; o requestCode 1 mantém este PendingIntent
        // distinto do da notificação da partida.
        b.setFullScreenIntent(pi, true);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_END, b.build());
    }

    private Notification.Builder builder(String channel) {
        return Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
    }

    /** PendingIntent de abertura de uma Activity. requestCode distinto para
     *  não fundir PendingIntents de coisas diferentes. A Activity abre em nova
     *  task, reaproveitando a instância existente (CLEAR_TOP + SINGLE_TOP). */
    private PendingIntent open(Class<?> activity, int requestCode) {
        Intent i = new Intent(this, activity);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // code, instead of keeping stale ones.
        return PendingIntent.getActivity(this, requestCode, i,
                Build.VERSION.SDK_INT >= 23
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Contagem: silenciosa, sem badge.
        NotificationChannel match = new NotificationChannel(CH_MATCH, "Partida em andamento",
                NotificationManager.IMPORTANCE_LOW);
        match.setDescription("Tempo restante e estado da partida");
        match.setShowBadge(false);
        // Fim: alta importância (heads-up), sem som nem vibração do sistema.
        NotificationChannel end = new NotificationChannel(CH_END, "Fim da partida",
                NotificationManager.IMPORTANCE_HIGH);
        end.setDescription("Aviso de fim de jogo com o resultado");
        // Once a channel exists, the app cannot change its sound, vibration or importance. Edits
        // here only apply where the channel has not been created yet.
        end.setSound(null, null);
        end.enableVibration(false);
        nm.createNotificationChannel(match);
        nm.createNotificationChannel(end);
    }

    private void acquireWakeLock(long ms) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;   // sem PowerManager, não cria WL
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalsario:partida");
            wakeLock.setReferenceCounted(false);
        }
        // Tempo pedido mais 1 min de folga, nunca menos de 1 min.
        wakeLock.acquire(Math.max(60_000L, ms + 60_000L));
    }
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }
}
