package com.zalsario.dominacao;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;

/** Sons curtos e avisos de voz dos mapas, com as preferências de som e voz. */
final class MapSounds {
    /**
     * These constants index RAW, VOL and ids. All three arrays must keep the same length and
     * order.
     */
    static final int TAP = 0, OPEN = 1, CLOSE = 2, RADIO = 3, SUCCESS = 4, ERROR = 5, UPDATED = 6,
            UNLOCK = 7, POINT = 8, ALERT = 9, START = 10, PAUSE = 11, END = 12;
    private static final int[] RAW = { R.raw.mp_toque, R.raw.mp_abrir, R.raw.mp_fechar,
            R.raw.mp_radio, R.raw.mp_sucesso, R.raw.mp_erro, R.raw.mp_atualizado,
            R.raw.mp_desbloqueio, R.raw.mp_ponto, R.raw.mp_alerta, R.raw.mp_inicio,
            R.raw.mp_pausa, R.raw.fim_partida };
    private static final float[] VOL = { 0.45f, 0.40f, 0.35f, 0.55f, 0.90f, 0.85f, 0.85f, 0.80f,
            0.85f, 0.90f, 0.95f, 0.90f, 1.00f };
    private static MapSounds instance;

    private final SoundPool pool;
    private final int[] ids = new int[RAW.length];
    private final SharedPreferences prefs;
    private final Context ctx;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastTap;

    private MapSounds(Context ctx) {
        this.ctx = ctx;
        this.prefs = ctx.getSharedPreferences("mapas_audio", Context.MODE_PRIVATE);
        // SoundPool.Builder only exists from API 21. Older devices use the constructor with the
        // music stream.
        if (Build.VERSION.SDK_INT >= 21) {
            // At most 4 sounds play at once.
            pool = new SoundPool.Builder().setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .build();
        } else {
            pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }
        // Loading is asynchronous. ids[i] is the pool id for constant i.
        for (int i = 0; i < RAW.length; i++) ids[i] = pool.load(ctx, RAW[i], 1);
    }

    static synchronized MapSounds get(Context ctx) {
        // The application context is kept, since the instance lives as long as the process.
        if (instance == null) instance = new MapSounds(ctx.getApplicationContext());
        return instance;
    }

    /**
     * Sound and voice both default to on when never set.
     */
    boolean soundOn() { return prefs.getBoolean("som", true); }
    boolean voiceOn() { return prefs.getBoolean("voz", true); }
    void setSound(boolean v) { prefs.edit().putBoolean("som", v).apply(); }
    void setVoice(boolean v) { prefs.edit().putBoolean("voz", v).apply(); }

    void play(int sound) {
        if (!soundOn()) return;
        if (sound == TAP) {
            // Ignora toques repetidos em menos de 60 ms.
            long now = SystemClock.uptimeMillis();
            if (now - lastTap < 60) return;
            lastTap = now;
        }
        // Priority 1, no loop, normal rate. Runtime errors from the pool are ignored so a sound
        // never breaks the caller.
        try { pool.play(ids[sound], VOL[sound], VOL[sound], 1, 0, 1f); } catch (RuntimeException ignored) {}
    }

    void tap() { play(TAP); }

    /** Som do evento e, depois dele, a voz. Sem evento (negativo), toca o rádio antes da voz. */
    void announce(int event, String tag, String phrase) {
        if (event >= 0) play(event);
        if (!voiceOn()) return;
        // This delay lets the event sound finish before the voice starts: END waits 2500 ms, START
        // 1700 ms, SUCCESS, ALERT and UNLOCK 650 ms, and other non-negative events 380 ms.
        long wait = event == END ? 2500 : event == START ? 1700 :
                event == SUCCESS || event == ALERT || event == UNLOCK ? 650 :
                event >= 0 ? 380 : 0;
        // A negative event means no event sound, so a radio click leads in 260 ms before the
        // voice. With sound off, the voice starts with no wait.
        if (event < 0 && soundOn()) { play(RADIO); wait = 260; }
        Voice.get(ctx).say(Collections.singletonList(tag), phrase, wait);
    }

    /** Voz sozinha após um atraso (para encadear com o som de um evento). */
    void say(final String tag, final String phrase, long delay) {
        if (!voiceOn()) return;
        // This posts to the main looper, so the voice call always runs on the UI thread.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                Voice.get(ctx).say(Collections.singletonList(tag), phrase, 0);
            }
        }, delay);
    }
}
