package com.zalsario.dominacao;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

import com.zalsario.dominacao.core.MatchEngine;

/** Feedback audivel/tatil dos eventos da bomba, com volume ajustavel. */
public final class Feedback {

    public static final int ARMING = 0;
    public static final int ARMED = 1;
    public static final int DISARMING = 2;
    public static final int DISARMED = 3;
    public static final int WRONG_PIN = 4;
    public static final int EXPLOSION = 5;
    public static final int BEEP = 6;
    public static final int PIN_READY = 7;
    public static final int WIN_ATTACK = 8;
    public static final int WIN_DEFENSE = 9;

    /**
     * Order must match the constants ARMING..WIN_DEFENSE; event values index ids and loaded.
     */
    private static final int[] RAW = {
            R.raw.bomba_armando, R.raw.bomba_armada, R.raw.bomba_desarmando,
            R.raw.bomba_desarmada, R.raw.senha_errada, R.raw.bomba_explosao,
            R.raw.bomba_bipe, R.raw.acao_pronta, R.raw.vitoria_ataque, R.raw.vitoria_defesa};

    private static Feedback instance;

    public static synchronized Feedback get(Context context) {
        if (instance == null) {
            instance = new Feedback(context.getApplicationContext());
        }
        return instance;
    }

    private final Store store;
    private final SoundPool pool;
    private final int sBlue;
    private final int sYellow;
    private final int sEnd;
    private final int[] ids = new int[RAW.length];
    private final boolean[] loaded = new boolean[RAW.length];
    private final Vibrator vibrator;

    private boolean endLoaded;
    private boolean endPending;

    private int lastCaptureStream;
    private int lastEndStream;
    private int lastEventStream;

    /** Evento pedido antes do seu som ter decodificado (-1 = nenhum). */
    private int pendingEvent = -1;

    private Feedback(Context context) {
        store = new Store(context);
        if (Build.VERSION.SDK_INT >= 21) {
            // At most 5 sounds play at once.
            pool = new SoundPool.Builder()
                    .setMaxStreams(5)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
        } else {
            pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                // Status 0 means the sample decoded.
                onLoaded(sampleId, status == 0);
            }
        });
        sBlue = pool.load(context, R.raw.dominio_azul, 1);
        sYellow = pool.load(context, R.raw.dominio_amarelo, 1);
        sEnd = pool.load(context, R.raw.fim_partida, 2);
        for (int i = 0; i < RAW.length; i++) {
            ids[i] = pool.load(context, RAW[i], 1);
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void onLoaded(int sampleId, boolean ok) {
        // The end sound has its own pending flag; a request made before decoding plays once it
        // loads.
        if (sampleId == sEnd) {
            endLoaded = ok;
            if (endPending && ok) {
                endPending = false;
                playEnd();
            }
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == sampleId) {
                loaded[i] = ok;
                // Only the latest pending event is kept; earlier ones requested before loading are
                // dropped.
                if (ok && pendingEvent == i) {
                    pendingEvent = -1;
                    play(i);
                }
            }
        }
    }

    private float vol() {
        // SoundPool volume is 0.0..1.0, e.g. a stored 75 -> 0.75.
        return store.volume() / 100f;
    }

    /** Som e vibracao de captura; 1 = azul, senao amarelo. */
    public void capture(int team) {
        if (store.soundOn()) {
            // A new capture cuts the previous one so rapid captures don't overlap.
            if (lastCaptureStream != 0) {
                pool.stop(lastCaptureStream);
            }
            float v = vol();
            lastCaptureStream = pool.play(team == MatchEngine.TEAM_BLUE ? sBlue : sYellow, v, v, 1, 0, 1f);
        }
        // Vibrates even with sound off: one pulse for blue, two for yellow.
        vibrate(team == MatchEngine.TEAM_BLUE ? new long[]{0, 60} : new long[]{0, 40, 60, 40});
    }

    /** Fim da partida: audio garantido (espera decodificar se preciso) + celular VIBRANDO. */
    public void end() {
        if (store.soundOn()) {
            if (endLoaded) {
                playEnd();
            } else {
                endPending = true;
            }
        }
        // longo/duplo, diferente das curtas de captura
        vibrate(new long[]{0, 700, 250, 700, 250, 1000});
    }

    /**
     * The end sound cuts the capture sound and any earlier end sound.
     */
    private void playEnd() {
        if (lastCaptureStream != 0) {
            pool.stop(lastCaptureStream);
        }
        if (lastEndStream != 0) {
            pool.stop(lastEndStream);
        }
        float v = vol();
        lastEndStream = pool.play(sEnd, v, v, 2, 0, 1f);
    }

    public void event(int event) {
        if (store.soundOn()) {
            // event must be 0..9; other values throw on the array index.
            if (!loaded[event]) {
                pendingEvent = event; // toca assim que carregar
                return;
            }
            play(event);
        }
    }

    private void play(int event) {
        float v = vol();
        // BEEP isn't tracked: it uses priority 0, doesn't cut the current event, and stopEvents()
        // can't stop it.
        if (event == BEEP) {
            pool.play(ids[event], v, v, 0, 0, 1f);
            return;
        }
        // Evento novo corta o anterior.
        if (lastEventStream != 0) {
            pool.stop(lastEventStream);
        }
        lastEventStream = pool.play(ids[event], v, v, 2, 0, 1f);
    }

    /** Corta os sons de evento e de fim e descarta os pendentes. */
    public void stopEvents() {
        // Capture sounds and beeps are left playing.
        pendingEvent = -1;
        endPending = false;
        if (lastEventStream != 0) {
            pool.stop(lastEventStream);
        }
        if (lastEndStream != 0) {
            pool.stop(lastEndStream);
        }
    }

    /** Teste na tela de ajustes; tipo: 1 = ponto azul, 2 = amarelo, outro = fim. */
    public void test(int kind) {
        float v = vol();
        int id = kind == 1 ? sBlue : kind == 2 ? sYellow : sEnd;
        // The test sound is stored as the capture stream, so the next capture or end cuts it.
        pool.stop(lastCaptureStream);
        pool.stop(lastEndStream);
        lastCaptureStream = pool.play(id, v, v, 1, 0, 1f);
    }

    /** Padrao de vibracao (espera, vibra, espera, vibra...). */
    public void vibrate(long[] pattern) {
        if (store.vibrateOn() && vibrator != null) {
            try {
                // Repeat index -1 plays the pattern once.
                vibrator.vibrate(pattern, -1);
            } catch (RuntimeException ignored) {
                // falha ao vibrar e ignorada
            }
        }
    }
}
