package com.zalsario.dominacao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bussola em forma de seta: uma seta cheia que gira para apontar a direcao do alvo,
 * dentro de um anel fino; um "N" na borda quando a referencia e o norte real.
 * {@link #set} atualiza o angulo e a cor.
 */
public class CompassArrowView extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private float angle = Float.NaN;
    private boolean relativeToNorth;

    public CompassArrowView(Context context) {
        this(context, null);
    }

    public CompassArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(0xFF2C343C);
        text.setColor(0xFF8A96A3);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(10f * getResources().getDisplayMetrics().density);
    }

    /** Angulo em graus (0 = norte); {@code northRef} = referencia e o norte real. */
    public void set(float angleDeg, boolean northRef, int fillColor) {
        // Skips redraws for changes under 1.5 degrees with the same reference and colour. Any
        // comparison with NaN is false, so the first call, or a NaN angle, always applies.
        if (Math.abs(angleDeg - angle) < 1.5f && relativeToNorth == northRef
                && fill.getColor() == fillColor) {
            return;
        }
        angle = angleDeg;
        relativeToNorth = northRef;
        fill.setColor(fillColor);
        animate().cancel(); // sem animacao: cada amostra ja vem suavizada
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // Radius leaves a few pixels so the stroked ring is not clipped at the view edge.
        float r = Math.min(w, h) / 2f - 3f;

        ring.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        canvas.drawCircle(cx, cy, r, ring);

        if (Float.isNaN(angle)) {
            // NaN angle: no arrow, only "--". The y offset moves the baseline down so the text
            // sits near the centre.
            canvas.drawText("--", cx, cy + text.getTextSize() / 3f, text);
            return;
        }
        canvas.save();
        // Rotates clockwise about the centre; the path is drawn pointing up, so 0 degrees points
        // to the top.
        canvas.rotate(angle, cx, cy);
        path.reset();
        // seta: ponta, asa direita, entalhe central, asa esquerda
        path.moveTo(cx, cy - r * 0.85f);
        path.lineTo(cx + r * 0.5f, cy + r * 0.55f);
        path.lineTo(cx, cy + r * 0.25f);
        path.lineTo(cx - r * 0.5f, cy + r * 0.55f);
        path.close();
        canvas.drawPath(path, fill);
        canvas.restore();

        // Drawn after restore(), so the "N" stays fixed at the top of the ring, just inside it.
        if (relativeToNorth) {
            canvas.drawText("N", cx, cy - r + text.getTextSize() + 1f, text);
        }
    }
}
