/*
 * Draws a circular progress indicator: a full grey ring, a coloured arc over it that grows
 * clockwise from the top, and a bold monospace label centred inside. set() clamps and stores the
 * values and asks for a redraw only on a visible change. onDraw() sizes the ring, stroke and text
 * from the smaller side of the view.
 */
package com.zalsario.dominacao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vista circular de progresso com texto central.
 */
public class ActionProgressView extends View {

    /**
     * The track paint draws the full background ring, the bar paint the progress arc, and the text
     * paint the label.
     */
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Kept within 0..1 by set(), and turned into degrees of sweep in onDraw().
     */
    private float progress;          // 0..1
    private String label = "";

    public ActionProgressView(Context context) {
        this(context, null);
    }

    public ActionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Ui.color(context, R.color.line));
        bar.setColor(Ui.color(context, R.color.finished));
        text.setColor(Ui.color(context, R.color.text));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        track.setStyle(Paint.Style.STROKE);
        bar.setStyle(Paint.Style.STROKE);
        bar.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Atualiza progresso (0..1), texto central e cor da barra. Idempotente. */
    public void set(float progress, String label, int barColor) {
        // Clamping keeps the sweep within one turn: 1.3 becomes 1, a full circle, and -0.2 becomes
        // 0, an empty ring.
        if (progress < 0f) progress = 0f;
        if (progress > 1f) progress = 1f;
        float prevProgress = this.progress;
        String prevLabel = this.label;
        // The old colour is read before it is overwritten, so a change of colour alone still
        // triggers a redraw.
        int prevColor = this.bar.getColor();
        this.label = label;
        this.bar.setColor(barColor);
        // Evita invalidate quando nada visível mudou.
        if (Math.abs(progress - prevProgress) > 0.002f || !label.equals(prevLabel)
                || prevColor != barColor) {
            // A progress step of 0.002 is 0.72° of sweep, below that nothing visible changes. The
            // progress is kept only when drawn, so smaller steps add up until they show.
            this.progress = progress;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Before layout the view may have no size, and then there is nothing to draw.
        if (w <= 0 || h <= 0) return;
        // Example: in a 200×300 view, size is 184, stroke is 14.72 and radius is 84.64.
        float size = Math.min(w, h) * 0.92f;
        float stroke = size * 0.08f;
        track.setStrokeWidth(stroke);
        bar.setStrokeWidth(stroke);
        float cx = w / 2f, cy = h / 2f;
        // The stroke is centred on the arc path, so removing one stroke width keeps the ring
        // inside size.
        float radius = (size - stroke) / 2f;
        float left = cx - radius, top = cy - radius;
        rect.set(left, top, left + radius * 2f, top + radius * 2f);
        canvas.drawArc(rect, 0, 360, false, track);
        // -90° starts the arc at twelve o'clock; progress 0.25 sweeps 90° clockwise.
        canvas.drawArc(rect, -90f, 360f * progress, false, bar);
        text.setTextSize(size * 0.26f);
        // The ascent is negative and the descent positive, so subtracting half their sum centres
        // the glyphs vertically on cy.
        canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2f, text);
    }
}
