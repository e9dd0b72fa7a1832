/*
 * Shows the home screen: three cards each open the activity for one game mode, and the settings
 * button opens SettingsActivity only through the callback given to PasswordDialogs.ask. onCreate
 * wires the views, shows the app version, starts password creation whenever Store reports no
 * password, and on Android 13+ asks for notification permission. onResume then reads the current
 * state of the bomb, domination and mission controllers and redraws one badge per card, so
 * returning from any mode screen shows what changed there.
 */
package com.zalsario.dominacao;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalsario.dominacao.core.MatchEngine;

/** Tela inicial: escolhe o modo de jogo e mostra o estado de cada um. */
public class HomeActivity extends Activity {

    /**
     * Resolved once in onCreate and reused by every badge call on each resume.
     */
    private int cSurface, cMuted, cRunning, cPaused, cFinished;
    private TextView badgeBomb, badgeDomination, badgeMission;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_home);
        cSurface = Ui.color(this, R.color.surface);
        cMuted = Ui.color(this, R.color.muted);
        cRunning = Ui.color(this, R.color.running);
        cPaused = Ui.color(this, R.color.paused);
        cFinished = Ui.color(this, R.color.finished);

        badgeBomb = findViewById(R.id.badgeBomb);
        badgeDomination = findViewById(R.id.badgeDomination);
        badgeMission = findViewById(R.id.badgeMission);
        // Each card is bound to one target activity; the domination card leads to MainActivity.
        card(R.id.cardBomb, BombActivity.class);
        card(R.id.cardDomination, MainActivity.class);
        card(R.id.cardMission, MissionListActivity.class);

        View settings = findViewById(R.id.btnSettings);
        Ui.setBg(settings, Ui.button(this, cSurface, Ui.color(this, R.color.line),
                Ui.color(this, R.color.line), 1));
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordDialogs.ask(HomeActivity.this, "Ajustes do administrador", new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
                    }
                });
            }
        });

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label reads "Versão ?" instead of the screen
            // failing to open.
            version = "?";
        }
        ((TextView) findViewById(R.id.version)).setText("Versão " + version);

        // Primeiro acesso: a senha do administrador é criada antes de qualquer outra coisa.
        if (!new Store(this).hasPassword()) {
            // This check runs on every onCreate, so the creation dialog comes back each time the
            // screen is built until a password is stored.
            PasswordDialogs.create(this, true, null);
        }
        // O aviso de partida em andamento (MatchService) precisa desta permissão no Android 13+.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Asked again on each creation while the permission is still denied.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Estados: 0 aguardando, 1 em andamento, 2 pausada, 3 encerrada.
        badge(badgeBomb, BombController.get(this).engine().getState());
        badge(badgeDomination, MatchController.get(this).engine().getState());
        MissionController mission = MissionController.get(this);
        // The mission controller offers only active and ended, so they are mapped onto engine
        // states: active gives running, otherwise ended gives finished, otherwise idle; the
        // mission badge therefore never shows PAUSADA.
        badge(badgeMission, mission.isActive() ? MatchEngine.STATE_RUNNING
                : mission.ended() ? MatchEngine.STATE_FINISHED : MatchEngine.STATE_IDLE);
    }

    private void card(int id, final Class<?> target) {
        View card = findViewById(id);
        Ui.setBg(card, Ui.button(this, cSurface, Ui.color(this, R.color.line),
                Ui.color(this, R.color.line), 1));
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, target));
            }
        });
    }

    /**
     * Any state other than running, paused or finished, idle included, falls to the default
     * AGUARDANDO in the muted color.
     */
    private void badge(TextView view, int state) {
        String text;
        int color;
        switch (state) {
            case MatchEngine.STATE_RUNNING: text = "EM ANDAMENTO"; color = cRunning; break;
            case MatchEngine.STATE_PAUSED: text = "PAUSADA"; color = cPaused; break;
            case MatchEngine.STATE_FINISHED: text = "ENCERRADA"; color = cFinished; break;
            default: text = "AGUARDANDO"; color = cMuted; break;
        }
        view.setText(text);
        view.setTextColor(color);
        // The outline uses the same color as the text, so border and label change together with
        // the state.
        Ui.setBg(view, Ui.shape(cSurface, color, Ui.dp(this, 1), Ui.dp(this, 12)));
        view.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
    }
}
