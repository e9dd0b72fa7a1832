/*
 * Sounds the process-wide emergency alert. start() loops a siren from a lazily built SoundPool and
 * vibrates in a repeating pattern. It also repeats a spoken pause notice every 12 s, starting
 * after 1.8 s, and schedules an automatic stop() after three minutes. Loading the sound is
 * asynchronous, so wantPlay lets the load callback start the siren if start() ran first. stop()
 * clears every pending callback and halts sound and vibration. Only when the alarm was ringing
 * does it also stop the voice and refresh the other screens.
 */
package com.zalsario.dominacao;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.zalsario.dominacao.core.mission.SiteClient;

import java.util.Collections;

/**
 * Alerta global de EMERGÊNCIA: sirene em loop + voz repetida periodicamente
 * informando que o jogo foi pausado. Toca por até 3 minutos. Singleton de processo.
 */
final class Alarm {

    /** Tempo total em que o som/voz ficam tocando antes de encerrarem sozinhos. */
    private static final long MAX_MS = 3 * 60_000L;
    /** Repetição da voz durante o alarme. */
    private static final long VOICE_EVERY = 12_000L;

    /**
     * Created once by get() and then reused.
     */
    private static Alarm instance;

    private final Context ctx;
    /**
     * Carries the voice repeats and the automatic stop; start() and stop() clear all of its
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SoundPool pool;
    private int siren;
    /**
     * 0 means no siren stream is playing.
     */
    private int stream;            // streamId da sirene enquanto toca
    private boolean loaded;
    private boolean wantPlay;      // tocar a sirene assim que carregar/possível
    private boolean ringing;
    private long startedAt;

    /**
     * Reposts itself every VOICE_EVERY ms and ends its chain as soon as ringing is false.
     */
    private final Runnable voice = new Runnable() {
        @Override public void run() {
            if (!ringing) return;
            Voice.get(ctx).say(Collections.singletonList("voz_emergencia"),
                    "Emerg\u00eancia! Cessar fogo. Jogo pausado.", 0L);
            handler.postDelayed(this, VOICE_EVERY);
        }
    };

    /**
     * Synchronised so that concurrent first calls create only one instance. The application
     * context keeps no Activity alive.
     */
    static synchronized Alarm get(Context c) {
        if (instance == null) instance = new Alarm(c.getApplicationContext());
        return instance;
    }

    private Alarm(Context c) { this.ctx = c; }

    private void ensurePool() {
        if (pool != null) return;
        // API 21+ builds the pool with alarm-usage attributes; older versions use the alarm stream
        // type.
        if (Build.VERSION.SDK_INT >= 21) {
            pool = new SoundPool.Builder().setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .build();
        } else {
            pool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
        }
        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override public void onLoadComplete(SoundPool p, int id, int status) {
                // Status 0 means the sample loaded successfully.
                loaded = (status == 0);
                if (loaded && wantPlay) playSiren();
            }
        });
        siren = pool.load(ctx, R.raw.mp_sirene, 1);
    }

    boolean ringing() { return ringing; }

    /** Dispara o alarme. */
    void start(SiteClient.Game g) {
        ensurePool();
        ringing = true;
        startedAt = SystemClock.elapsedRealtime();
        wantPlay = true;
        if (loaded) playSiren();
        vibrate();
        // Dropping earlier callbacks first means a repeated start() begins a fresh three-minute
        // window and a single voice chain.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(voice, 1800);
        handler.postDelayed(new Runnable() { @Override public void run() { stop(); } }, MAX_MS);
        EmergencyActivity.show(ctx);
        MapGameService.refresh(ctx);
    }

    /**
     * Clearing wantPlay first stops the load callback from starting the siren a second time.
     */
    private void playSiren() {
        wantPlay = false;
        if (!ringing) return;
        if (stream != 0) pool.stop(stream);
        // A loop value of -1 repeats the siren until the stream is stopped.
        stream = pool.play(siren, 1f, 1f, 1, -1/*loop*/, 1f);
    }

    private void vibrate() {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Repeat index 1 cycles the 900 ms on and 400 ms off pattern until cancel().
            if (v != null) v.vibrate(new long[]{0, 900, 400, 900, 400}, 1);
        } catch (RuntimeException ignored) { }
    }

    /** Cessa o som/voz (e a vibração). */
    void stop() {
        // When stop() runs again, for example the scheduled auto-stop after a manual stop, it
        // skips the voice and screen refresh.
        boolean wasRinging = ringing;
        ringing = false;
        wantPlay = false;
        handler.removeCallbacksAndMessages(null);
        if (pool != null && stream != 0) pool.stop(stream);
        stream = 0;
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.cancel();
        } catch (RuntimeException ignored) { }
        if (wasRinging) {
            Voice.get(ctx).stop();
            EmergencyActivity.refreshAll();
            MapGameService.refresh(ctx);
        }
    }
}
