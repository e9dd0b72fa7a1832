/*
 * Shows the outcome of a finished match from three long extras: the match duration and each team's
 * domination time. These are wrapped in a MatchResult, which supplies the winner, per-team
 * permille shares and neutral time. The winner banner, both team cards and the summary text are
 * styled and filled from that result. Of the two buttons, one just closes the screen and the other
 * reports RESULT_NEW_MATCH to the activity that started this one for a result.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsario.dominacao.core.MatchEngine;
import com.zalsario.dominacao.core.MatchResult;
import com.zalsario.dominacao.core.TimeFormat;

public class ResultActivity extends Activity {
    /**
     * Keys for the long extras read in onCreate; the starter must put long values, because
     * getLongExtra returns its default when the stored value has another type.
     */
    static final String EXTRA_DURATION = "duration";
    static final String EXTRA_BLUE = "blue";
    static final String EXTRA_YELLOW = "yellow";
    /**
     * RESULT_FIRST_USER is 1, so this is 2, which stays distinct from RESULT_OK and
     * RESULT_CANCELED.
     */
    static final int RESULT_NEW_MATCH = RESULT_FIRST_USER + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // A missing duration falls back to 1, while missing team times fall back to 0.
        long duration = getIntent().getLongExtra(EXTRA_DURATION, 1);
        long blue = getIntent().getLongExtra(EXTRA_BLUE, 0);
        long yellow = getIntent().getLongExtra(EXTRA_YELLOW, 0);
        MatchResult result = new MatchResult(duration, blue, yellow);

        int blueColor = Ui.color(this, R.color.blue);
        int yellowColor = Ui.color(this, R.color.yellow);
        int surface = Ui.color(this, R.color.surface);
        int line = Ui.color(this, R.color.line);
        float radius = Ui.dp(this, 8);

        TextView winner = findViewById(R.id.winner);
        TextView winnerDetail = findViewById(R.id.winnerDetail);
        // A winner other than blue or yellow is shown as a draw.
        if (result.winner == MatchEngine.TEAM_BLUE) {
            winner.setText("EQUIPE AZUL VENCEU");
            winner.setTextColor(Color.WHITE);
            Ui.setBg(winner, Ui.shape(blueColor, 0, 0, radius));
            winnerDetail.setText("com " + MatchResult.formatPercent(result.bluePermille)
                    + " do tempo de partida em domínio");
        } else if (result.winner == MatchEngine.TEAM_YELLOW) {
            winner.setText("EQUIPE AMARELA VENCEU");
            winner.setTextColor(Ui.color(this, R.color.on_yellow));
            Ui.setBg(winner, Ui.shape(yellowColor, 0, 0, radius));
            winnerDetail.setText("com " + MatchResult.formatPercent(result.yellowPermille)
                    + " do tempo de partida em domínio");
        } else {
            winner.setText("EMPATE");
            winner.setTextColor(Ui.color(this, R.color.text));
            Ui.setBg(winner, Ui.shape(surface, line, Ui.dp(this, 2), radius));
            // Zero time for both teams gets its own message; any other case reaching this branch
            // shows the equal-time message.
            winnerDetail.setText((blue == 0 && yellow == 0) ? "Nenhuma equipe assumiu a dominação."
                    : "As duas equipes dominaram pelo mesmo tempo.");
        }

        // A card gets a 2dp border in its team colour only when that team won; otherwise,
        // including a draw, the border uses the neutral line colour.
        Ui.setBg(findViewById(R.id.cardBlue), Ui.shape(surface,
                result.winner == MatchEngine.TEAM_BLUE ? blueColor : line, Ui.dp(this, 2), radius));
        Ui.setBg(findViewById(R.id.cardYellow), Ui.shape(surface,
                result.winner == MatchEngine.TEAM_YELLOW ? yellowColor : line, Ui.dp(this, 2), radius));

        ((TextView) findViewById(R.id.blueTime)).setText(TimeFormat.precise(blue));
        ((TextView) findViewById(R.id.bluePct)).setText(MatchResult.formatPercent(result.bluePermille));
        ((TextView) findViewById(R.id.blueWords)).setText(TimeFormat.words(blue) + " de dominação");
        ((TextView) findViewById(R.id.yellowTime)).setText(TimeFormat.precise(yellow));
        ((TextView) findViewById(R.id.yellowPct)).setText(MatchResult.formatPercent(result.yellowPermille));
        ((TextView) findViewById(R.id.yellowWords)).setText(TimeFormat.words(yellow) + " de dominação");
        ((TextView) findViewById(R.id.summary)).setText("Duração da partida: " + TimeFormat.words(duration)
                + "\nCampo neutro (sem dono): " + TimeFormat.words(result.neutralMs)
                + "\nPercentuais calculados sobre a duração total da partida.");

        // Close calls finish() without setResult, so the caller receives the default
        // RESULT_CANCELED.
        Button close = findViewById(R.id.btnClose);
        Button again = findViewById(R.id.btnNewMatch);
        Ui.setBg(close, Ui.button(this, surface, line, line, 1));
        Ui.setBg(again, Ui.button(this, Ui.color(this, R.color.running), 0xFF2A9A5C, 0, 0));

        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        again.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The result code must be set before finish() so that it is delivered to the
                // caller.
                setResult(RESULT_NEW_MATCH);
                finish();
            }
        });
    }
}
