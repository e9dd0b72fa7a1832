/*
 * Speaks announcements for the app, either as a queue of recorded raw clips or through the
 * platform text-to-speech engine. say() cancels any waiting or sounding announcement, then builds
 * one pending runnable and either runs it at once or posts it to the handler. When it runs, it
 * tries the device engine only if that engine is selected and ready, and otherwise plays the
 * clips. Clips are resolved to raw resource ids and played one after another, with each completion
 * starting the next. The TTS engine starts lazily and asynchronously, and reports back through the
 * ttsReady and ttsFailed flags.
 */
package com.zalsario.dominacao;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton that speaks announcements, using a voice engine:
 *
 * <ul>
 *   <li>0 — recorded sentences (clips in {@code res/raw});</li>
 *   <li>1 — automatic TTS (Android voice engine, with pt-BR).</li>
 * </ul>
 *
 * <p>References to the Service and Activity contexts are not held,
 * only the application Context, so there is no leak.
 */
public final class Voice {

    public static final int ENGINE_RECORDED = 0;

    public static final int ENGINE_DEVICE = 1;

    /**
     * Created once by get() and then shared.
     */
    private static Voice instance;

    private final Context ctx;

    private final Store store;

    /**
     * new Handler() binds to the looper of the thread that builds the singleton, and delayed
     * announcements run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Raw resource ids still waiting to play; the head is played next.
     */
    private final List<Integer> queue = new ArrayList<>();

    /**
     * The player now sounding. The completion listener compares against it to ignore players that
     * have already been replaced.
     */
    private MediaPlayer player;

    private TextToSpeech tts;

    private boolean ttsReady;

    private boolean ttsFailed;

    /**
     * The announcement waiting on the handler; null once it has run or been cancelled.
     */
    private Runnable pending;

    public static synchronized Voice get(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold an Activity or
            // Service.
            instance = new Voice(context.getApplicationContext());
        }
        return instance;
    }

    private Voice(Context ctx) {
        this.ctx = ctx;
        this.store = new Store(ctx);
        // Warm the TTS engine early when the device voice is selected.
        if (store.voiceEngine() == ENGINE_DEVICE) {
            initTts();
        }
    }

    /**
     * Announces {@code clips} (recorded mode) ou {@code text} (TTS), after
     * {@code delayMs} milliseconds. A new request cancels the previous
     * pending, silencing it too.
     */
    public void say(List<String> clips, final String text, long delayMs) {
        cancelPending();
        stopPlayback();
        pending = new Runnable() {
            @Override
            public void run() {
                // Cleared first so that a later cancelPending() does not try to remove a callback
                // that has already run.
                pending = null;
                // speakDevice() returns false while TTS is still starting or has failed, so device
                // mode falls back to the recorded clips.
                if (store.voiceEngine() == ENGINE_DEVICE && speakDevice(text)) {
                    return;
                }
                playClips(clips);
            }
        };
        // With zero or a negative delay, the announcement plays synchronously on the caller's
        // thread.
        if (delayMs > 0) {
            handler.postDelayed(pending, delayMs);
        } else {
            pending.run();
        }
    }

    public void stop() {
        cancelPending();
        stopPlayback();
        if (tts != null) {
            tts.stop();
        }
    }

    /** Called when the chosen engine changes: starts TTS if the device voice is selected. */
    public void onEngineChanged() {
        if (store.voiceEngine() == ENGINE_DEVICE) {
            initTts();
        }
    }

    /** The device engine is installed and initialized. */
    public boolean deviceVoiceAvailable() {
        return ttsReady;
    }

    /** The engine's initialization was attempted and failed (or without a language). */
    public boolean deviceVoiceFailed() {
        return ttsFailed;
    }

    // ----------------------------------------------------------------- record

    private void playClips(List<String> names) {
        queue.clear();
        for (String name : names) {
            // getIdentifier returns 0 for a name with no raw resource, and such names are skipped
            // silently.
            int id = ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName());
            if (id != 0) {
                queue.add(id);
            }
        }
        playNext();
    }

    private void playNext() {
        stopPlayer();
        if (queue.isEmpty()) {
            return;
        }
        // remove(int) removes by index, so this takes the head of the queue.
        int id = queue.remove(0);
        try {
            MediaPlayer mp = MediaPlayer.create(ctx, id);
            // create returns null when the clip cannot be prepared; playback then moves on to the
            // next clip.
            if (mp == null) {
                playNext();
                return;
            }
            // Converts the stored percent to the player's 0–1 range, so 80 becomes 0.8.
            float volume = store.volume() / 100f;
            mp.setVolume(volume, volume);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer finished) {
                    if (finished == player) {
                        playNext();
                    }
                }
            });
            player = mp;
            mp.start();
        } catch (RuntimeException e) {
            stopPlayer();
        }
    }

    private void stopPlayback() {
        queue.clear();
        stopPlayer();
    }

    private void stopPlayer() {
        if (player != null) {
            MediaPlayer mp = player;
            // Cleared before stopping, so this player's completion callback no longer matches and
            // cannot advance the queue.
            player = null;
            try {
                // Any RuntimeException from stop() is swallowed so that release() below always
                // runs.
                mp.stop();
            } catch (RuntimeException ignored) {
            }
            mp.release();
        }
    }

    private void cancelPending() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    // ---------------------------------------------------------------- device

    private void initTts() {
        // Only one engine instance is ever created; later calls do nothing once it exists.
        if (tts != null) {
            return;
        }
        ttsFailed = false;
        tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // onInit arrives asynchronously, and ttsReady stays false until it reports success
                // with a usable pt-BR voice.
                if (status != TextToSpeech.SUCCESS) {
                    ttsFailed = true;
                    return;
                }
                int lang = tts.setLanguage(new Locale("pt", "BR"));
                if (lang == TextToSpeech.LANG_MISSING_DATA
                        || lang == TextToSpeech.LANG_NOT_SUPPORTED) {
                    ttsFailed = true;
                } else {
                    tts.setSpeechRate(1.05f);
                    ttsReady = true;
                }
            }
        });
    }

    private boolean speakDevice(String text) {
        if (tts == null) {
            // Starting the engine here does not make this call speak, because initialization
            // finishes later.
            initTts();
        }
        if (!ttsReady) {
            return false;
        }
        float volume = store.volume() / 100f;
        // API 21+ takes a Bundle and an utterance id, while older versions take string parameters.
        // QUEUE_FLUSH drops anything the engine still had queued.
        if (Build.VERSION.SDK_INT >= 21) {
            Bundle args = new Bundle();
            args.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
            args.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    AudioManager.STREAM_MUSIC);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, args, "anuncio");
        } else {
            HashMap<String, String> args = new HashMap<>();
            args.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volume));
            args.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    String.valueOf(AudioManager.STREAM_MUSIC));
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, args);
        }
        return true;
    }
}
