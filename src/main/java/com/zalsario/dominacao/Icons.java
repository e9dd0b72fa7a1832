/*
 * Draws a fixed set of vector symbols and wraps them as map-marker pins and as Android Drawables.
 * draw() maps a 24-unit square onto the canvas at a given centre and size, resets the shared
 * paints, then one switch case paints the shapes. Cut-out parts are painted in an overlay colour
 * that matches whatever lies underneath. marker() layers a shadow, a rim, a coloured disc and an
 * optional ring, then calls draw() with a symbol colour picked by onColor(). MarkerDrawable and
 * IconDrawable take their centre and size from their bounds and delegate to these methods. The
 * static Paint, Path and RectF objects are reused by every call, so the two public drawing methods
 * are synchronized on the class.
 */
package com.zalsario.dominacao;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zalsario.dominacao.core.mission.Objective;

/**
 * Ícones vetoriais desenhados em um viewBox 24x24.
 * As partes vazadas de cada ícone são pintadas com a cor de overlay
 * (a cor de fundo onde o ícone fica), assim o ícone mantém a mesma
 * legibilidade tanto nos botões quanto nos marcadores (fundo na cor do time).
 * Os IDs 0 a 16 são símbolos de marcador; os IDs a partir de 100 são
 * ícones de interface.
 */
final class Icons {

    /**
     * Private constructor: the class holds only static members and nested Drawable types, so it is
     * never instantiated.
     */
    private Icons() {
    }

    // IDs dos ícones de interface
    static final int SHARE = 101;
    static final int IMAGE = 102;
    static final int LIST = 103;
    static final int TRASH = 104;
    static final int EDIT = 105;
    static final int LOCK = 106;
    static final int UNLOCK = 107;
    static final int BACK = 108;
    static final int FILE = 109;
    static final int MAP = 110;
    static final int MOVE = 111;
    static final int CHECK = 112;
    static final int CLOSE = 113;
    static final int GRID = 114;
    static final int GEAR = 115;
    static final int PHOTO_SEND = 116;
    static final int OPEN = 117;
    static final int PLAY = 118;
    static final int MORE = 119;
    static final int TEAM = 120;
    static final int INFO = 121;
    static final int DRAW = 122;
    static final int UNDO = 123;
    static final int AREA = 124;
    static final int LINE = 125;
    static final int TROPHY = 126;
    static final int SYNC = 127;
    static final int CLOUD = 128;
    static final int SOUND = 129;
    static final int MUTE = 130;
    static final int SOS = 131;
    static final int TIMER = 132;
    static final int PAUSE = 133;
    static final int STOP = 134;
    /**
     * Every ID here and every Objective.SYM_* is a case label in draw(). A new ID that equals an
     * existing one will not compile, and an ID with no case draws the default dot.
     */
    static final int ADD = 100;

    /**
     * Shared fill paint. Every draw() call resets its style and colour at the start, so a case may
     * switch it to the overlay colour without affecting the next call.
     */
    private static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared stroke paint. draw() resets only its colour and width per call. Style, cap and join
     * are set once in the static block, so any case that changes the cap must restore it before it
     * returns.
     */
    private static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Single Path reused by every case and by arrow(). Each use calls reset() first, so no
     * contours carry over from an earlier shape.
     */
    private static final Path p = new Path();
    /**
     * Single RectF reused for rects, rounded rects and arc bounds. Each use overwrites it with
     * set() right before drawing.
     */
    private static final RectF r = new RectF();

    static {
        // Runs once when the class loads. Round caps and joins are what every case assumes unless
        // it switches them, as SYM_EXTRACT does.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Desenha o ícone {@code icon} centrado em (cx, cy), num quadrado de
     * {@code size} px, na cor {@code color}. {@code overlay} deve ser a cor de
     * fundo onde o ícone ficará (vai para as partes vazadas).
     */
    static synchronized void draw(Canvas c, int icon, float cx, float cy,
                                  float size, int color, int overlay) {
        // The save()/restore() pair around the whole method keeps the caller's matrix unchanged
        // after the translate and scale. The SYM_BOMB and GEAR cases nest their own save/restore
        // inside this one.
        c.save();
        // Pixels per viewBox unit. For example, size 48 gives s = 2, so a stroke width of 2.2
        // units becomes 4.4 px.
        final float s = size / 24f;
        // The translation comes first, so it is in pixels. A viewBox point (x, y) then lands at
        // (cx - size/2 + s*x, cy - size/2 + s*y). With cx = cy = 100 and size 48, the point (12,
        // 12) lands at (100, 100). Nothing is clipped, so shapes drawn past 0..24 spill outside
        // the square.
        c.translate(cx - size / 2f, cy - size / 2f);
        c.scale(s, s);
        // Resets per call, because earlier cases leave fillPaint on the overlay colour and
        // strokePaint on some other width.
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(2.2f);
        // Marker symbols come from Objective.SYM_* and interface icons from the constants above.
        // An unmatched ID falls to the default dot.
        switch (icon) {
            case Objective.SYM_POINT: { // alvo
                // Filled centre dot plus a ring. With the 2.2 stroke, the ring's outer edge sits
                // at 8.6 + 1.1 = 9.7 units, inside the 12-unit half-size.
                c.drawCircle(12, 12, 4.2f, fillPaint);
                c.drawCircle(12, 12, 8.6f, strokePaint);
                break;
            }
            case Objective.SYM_FLAG: { // bandeira
                // A thicker pole. The pennant starts at x = 6.5, so it meets the pole's 1.2-unit
                // half-width and leaves no gap.
                strokePaint.setStrokeWidth(2.4f);
                c.drawLine(6, 3, 6, 21.5f, strokePaint);
                p.reset();
                p.moveTo(6.5f, 3.5f);
                p.lineTo(20f, 3.5f);
                p.lineTo(16.2f, 8.5f);
                p.lineTo(20f, 13.5f);
                p.lineTo(6.5f, 13.5f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case Objective.SYM_SUPPLY: { // caixa com tampa
                // Lid as a filled rounded rect, then the crate as an outline with crossed
                // diagonals. The diagonals are inset 0.3 units from the box corners, so their
                // round caps stay within the frame.
                r.set(2.5f, 4f, 21.5f, 8.2f);
                c.drawRoundRect(r, 1f, 1f, fillPaint);
                strokePaint.setStrokeWidth(2.2f);
                r.set(4.2f, 10f, 19.8f, 20.8f);
                c.drawRect(r, strokePaint);
                strokePaint.setStrokeWidth(1.9f);
                c.drawLine(4.5f, 10.5f, 19.5f, 20.5f, strokePaint);
                c.drawLine(19.5f, 10.5f, 4.5f, 20.5f, strokePaint);
                break;
            }
            case Objective.SYM_RADIO: { // rádio
                r.set(6.5f, 9f, 17.5f, 22f);
                c.drawRoundRect(r, 2f, 2f, fillPaint);
                // From here fillPaint holds the overlay colour. The speaker grille and the two
                // knobs are cut out of the radio body, while the strokes below still use the
                // symbol colour.
                fillPaint.setColor(overlay);
                r.set(9f, 11.5f, 15f, 15f);
                c.drawRect(r, fillPaint);
                c.drawCircle(10f, 18.5f, 1.1f, fillPaint);
                c.drawCircle(14f, 18.5f, 1.1f, fillPaint);
                strokePaint.setStrokeWidth(2f);
                c.drawLine(9f, 9f, 9f, 2.5f, strokePaint);
                strokePaint.setStrokeWidth(1.7f);
                r.set(10.5f, 0.5f, 16.5f, 6.5f);
                // Android arc angles run clockwise from 3 o'clock. The two arcs are signal waves
                // to the upper right, and the larger box reaches y = -2.5, so part of it is drawn
                // above the square.
                c.drawArc(r, -70f, 80f, false, strokePaint);
                r.set(9.5f, -2.5f, 21.5f, 9.5f);
                c.drawArc(r, -50f, 60f, false, strokePaint);
                break;
            }
            case Objective.SYM_RALLY: { // quatro setas apontando para o centro
                // Centre dot plus four arrows, each pointing inward from an edge. arrow() sets the
                // stroke width to 2 itself.
                c.drawCircle(12, 12, 3f, fillPaint);
                arrow(c, 2.5f, 12, 7.5f, 12);
                arrow(c, 21.5f, 12, 16.5f, 12);
                arrow(c, 12, 2.5f, 12, 7.5f);
                arrow(c, 12, 21.5f, 12, 16.5f);
                break;
            }
            case Objective.SYM_TARGET: { // mira
                strokePaint.setStrokeWidth(2f);
                // A ring of radius 7 with four ticks. Each tick runs from near the edge (1.5 or
                // 22.5) across the ring to 7.5 or 16.5, leaving the centre clear for the dot.
                c.drawCircle(12, 12, 7f, strokePaint);
                c.drawLine(12, 1.5f, 12, 7.5f, strokePaint);
                c.drawLine(12, 16.5f, 12, 22.5f, strokePaint);
                c.drawLine(1.5f, 12, 7.5f, 12, strokePaint);
                c.drawLine(16.5f, 12, 22.5f, 12, strokePaint);
                c.drawCircle(12, 12, 1.8f, fillPaint);
                break;
            }
            case Objective.SYM_INTEL: { // pasta com linhas de texto
                // Folder silhouette: a tab from x 2.5 to 9.5 steps down to the body at y 8.5. The
                // two overlay bars below read as lines of text.
                p.reset();
                p.moveTo(2.5f, 6.5f);
                p.lineTo(9.5f, 6.5f);
                p.lineTo(11.5f, 8.5f);
                p.lineTo(21.5f, 8.5f);
                p.lineTo(21.5f, 19.5f);
                p.lineTo(2.5f, 19.5f);
                p.close();
                c.drawPath(p, fillPaint);
                fillPaint.setColor(overlay);
                r.set(6f, 12f, 18f, 13.6f);
                c.drawRect(r, fillPaint);
                r.set(6f, 15.2f, 14f, 16.8f);
                c.drawRect(r, fillPaint);
                break;
            }
            case Objective.SYM_DANGER: { // triângulo de aviso
                // Warning triangle, then an overlay bar and dot form the cut-out exclamation mark.
                // The SOS case repeats this geometry with slightly different bar sizes.
                p.reset();
                p.moveTo(12, 2.5f);
                p.lineTo(22.5f, 20.5f);
                p.lineTo(1.5f, 20.5f);
                p.close();
                c.drawPath(p, fillPaint);
                fillPaint.setColor(overlay);
                r.set(10.8f, 8.5f, 13.2f, 14.8f);
                c.drawRoundRect(r, 1f, 1f, fillPaint);
                c.drawCircle(12, 17.4f, 1.4f, fillPaint);
                break;
            }
            case Objective.SYM_HOSTAGE: { // pessoa com algemas
                // Head circle and a torso built from two cubics that meet at (12, 11). The
                // handcuffs are two stroked rings joined by a short link at y = 21.
                c.drawCircle(12, 6.2f, 3.8f, fillPaint);
                p.reset();
                p.moveTo(4.5f, 18.5f);
                p.cubicTo(4.5f, 12f, 7.5f, 11f, 12f, 11f);
                p.cubicTo(16.5f, 11f, 19.5f, 12f, 19.5f, 18.5f);
                p.close();
                c.drawPath(p, fillPaint);
                strokePaint.setStrokeWidth(1.7f);
                c.drawCircle(9f, 21f, 2f, strokePaint);
                c.drawCircle(15f, 21f, 2f, strokePaint);
                c.drawLine(11f, 21f, 13f, 21f, strokePaint);
                break;
            }
            case Objective.SYM_BOMB: { // bomba com pavio
                c.drawCircle(10.5f, 14f, 7.5f, fillPaint);
                r.set(12.5f, 4.8f, 17.5f, 9.2f);
                // The cap rect's centre is (15, 7), so rotating 45 degrees about that point tilts
                // it in place. The nested save/restore keeps the rotation off the fuse and sparks.
                c.save();
                c.rotate(45f, 15f, 7f);
                c.drawRect(r, fillPaint);
                c.restore();
                strokePaint.setStrokeWidth(1.6f);
                p.reset();
                p.moveTo(16.5f, 5.5f);
                p.quadTo(17.5f, 2f, 20.5f, 2.8f);
                c.drawPath(p, strokePaint);
                strokePaint.setStrokeWidth(1.3f);
                // Three short spark strokes. Some endpoints (24, -0.4) sit on or past the square's
                // edge.
                c.drawLine(21.5f, 0.6f, 22.3f, -0.4f, strokePaint);
                c.drawLine(22.8f, 3f, 24f, 3.2f, strokePaint);
                c.drawLine(21.8f, 5f, 22.6f, 6f, strokePaint);
                fillPaint.setColor(overlay);
                r.set(5.5f, 9f, 11f, 14.5f);
                // The highlight arc is stroked in the overlay colour on the upper-left of the
                // body: it starts at 190 degrees and sweeps 70.
                strokePaint.setColor(overlay);
                strokePaint.setStrokeWidth(1.6f);
                c.drawArc(r, 190f, 70f, false, strokePaint);
                break;
            }
            case Objective.SYM_BASE: { // castelo / base
                // Wall outline with three merlons at x 3.5–7, 10.2–13.8 and 17–20.5, separated by
                // notches 3 units deep (y 5 to 8).
                p.reset();
                p.moveTo(3.5f, 21f);
                p.lineTo(3.5f, 5f);
                p.lineTo(7f, 5f);
                p.lineTo(7f, 8f);
                p.lineTo(10.2f, 8f);
                p.lineTo(10.2f, 5f);
                p.lineTo(13.8f, 5f);
                p.lineTo(13.8f, 8f);
                p.lineTo(17f, 8f);
                p.lineTo(17f, 5f);
                p.lineTo(20.5f, 5f);
                p.lineTo(20.5f, 21f);
                p.close();
                c.drawPath(p, fillPaint);
                fillPaint.setColor(overlay);
                // Arched door cut out in the overlay colour. The quad peak at y 13 gives the
                // rounded top.
                p.reset();
                p.moveTo(9.5f, 21f);
                p.lineTo(9.5f, 16f);
                p.quadTo(12f, 13f, 14.5f, 16f);
                p.lineTo(14.5f, 21f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case Objective.SYM_EXTRACT: { // "H" num círculo
                strokePaint.setStrokeWidth(2f);
                c.drawCircle(12, 12, 9.5f, strokePaint);
                strokePaint.setStrokeWidth(2.6f);
                // Butt caps make the H strokes end exactly at y 7 and 17, instead of 1.3 units
                // further out.
                strokePaint.setStrokeCap(Paint.Cap.BUTT);
                c.drawLine(8.5f, 7f, 8.5f, 17f, strokePaint);
                c.drawLine(15.5f, 7f, 15.5f, 17f, strokePaint);
                c.drawLine(8.5f, 12f, 15.5f, 12f, strokePaint);
                // Restores the shared cap. The static block never runs again, so without this
                // every later call would stroke with butt caps.
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                break;
            }
            case Objective.SYM_LAPTOP: { // notebook com prompt
                r.set(4.5f, 4f, 19.5f, 15f);
                c.drawRoundRect(r, 1.5f, 1.5f, fillPaint);
                // The screen is cut out in overlay, then fillPaint goes back to the symbol colour
                // for the keyboard base. The prompt chevron and underscore are drawn with
                // strokePaint, which is still the symbol colour.
                fillPaint.setColor(overlay);
                r.set(6.5f, 6f, 17.5f, 13f);
                c.drawRect(r, fillPaint);
                fillPaint.setColor(color);
                p.reset();
                p.moveTo(2f, 16.5f);
                p.lineTo(22f, 16.5f);
                p.lineTo(20.5f, 20f);
                p.lineTo(3.5f, 20f);
                p.close();
                c.drawPath(p, fillPaint);
                strokePaint.setStrokeWidth(1.3f);
                c.drawLine(8f, 8f, 9.6f, 9.5f, strokePaint);
                c.drawLine(9.6f, 9.5f, 8f, 11f, strokePaint);
                c.drawLine(10.8f, 11f, 13f, 11f, strokePaint);
                break;
            }
            case Objective.SYM_VEHICLE: { // veículo
                // Car body silhouette. Overlay then cuts the window and two wheel wells of radius
                // 3.4.
                p.reset();
                p.moveTo(2.5f, 16f);
                p.lineTo(2.5f, 12f);
                p.lineTo(5.5f, 11.2f);
                p.lineTo(8f, 6.5f);
                p.lineTo(16f, 6.5f);
                p.lineTo(18.5f, 11.2f);
                p.lineTo(21.5f, 12f);
                p.lineTo(21.5f, 16f);
                p.close();
                c.drawPath(p, fillPaint);
                fillPaint.setColor(overlay);
                p.reset();
                p.moveTo(9f, 8.3f);
                p.lineTo(15f, 8.3f);
                p.lineTo(16.4f, 11f);
                p.lineTo(7.6f, 11f);
                p.close();
                c.drawPath(p, fillPaint);
                c.drawCircle(7.5f, 16.5f, 3.4f, fillPaint);
                c.drawCircle(16.5f, 16.5f, 3.4f, fillPaint);
                // Refilling the wheels at radius 2.2 in the symbol colour leaves a 1.2-unit
                // overlay ring that separates each wheel from the body.
                fillPaint.setColor(color);
                c.drawCircle(7.5f, 16.5f, 2.2f, fillPaint);
                c.drawCircle(16.5f, 16.5f, 2.2f, fillPaint);
                break;
            }
            case Objective.SYM_AMMO: { // três munições
                // Three cartridges centred at x = 6, 12 and 18. Each has a tip made of two quads
                // peaking at (x, 2), a case from y 10.4 to 19.6, and a rim 0.5 wider on each side.
                // The gaps between these parts stay unpainted.
                for (int n = 0; n < 3; n++) {
                    final float x = 6 + n * 6;
                    p.reset();
                    p.moveTo(x - 2f, 9f);
                    p.quadTo(x - 2f, 4f, x, 2f);
                    p.quadTo(x + 2f, 4f, x + 2f, 9f);
                    p.close();
                    c.drawPath(p, fillPaint);
                    r.set(x - 2f, 10.4f, x + 2f, 19.6f);
                    c.drawRect(r, fillPaint);
                    r.set(x - 2.5f, 20.2f, x + 2.5f, 22f);
                    c.drawRect(r, fillPaint);
                }
                break;
            }
            case Objective.SYM_MEDIC: { // cruz
                // Two overlapping rounded bars, each 5.6 by 17 units, form the cross.
                r.set(9.2f, 3.5f, 14.8f, 20.5f);
                c.drawRoundRect(r, 1.2f, 1.2f, fillPaint);
                r.set(3.5f, 9.2f, 20.5f, 14.8f);
                c.drawRoundRect(r, 1.2f, 1.2f, fillPaint);
                break;
            }
            case Objective.SYM_RESPAWN: { // seta circular com ponto central
                strokePaint.setStrokeWidth(2.4f);
                r.set(4.5f, 4.5f, 19.5f, 19.5f);
                // The arc runs from -60 to 230 degrees, leaving a 70-degree gap across the top.
                // The triangle near the gap's right end serves as the arrowhead.
                c.drawArc(r, -60f, 290f, false, strokePaint);
                p.reset();
                p.moveTo(20.5f, 2.5f);
                p.lineTo(20.5f, 9.5f);
                p.lineTo(13.5f, 9.5f);
                p.close();
                c.drawPath(p, fillPaint);
                c.drawCircle(12, 12, 2.2f, fillPaint);
                break;
            }
            case SOS: { // triângulo de aviso do SOS com "!" vazado
                p.reset();
                p.moveTo(12, 2.5f);
                p.lineTo(22.5f, 20.5f);
                p.lineTo(1.5f, 20.5f);
                p.close();
                c.drawPath(p, fillPaint);
                fillPaint.setColor(overlay);
                r.set(10.8f, 8.0f, 13.2f, 15.0f);
                c.drawRoundRect(r, 1.2f, 1.2f, fillPaint);
                c.drawCircle(12, 17.6f, 1.35f, fillPaint);
                break;
            }
            case TIMER: { // cronômetro
                strokePaint.setStrokeWidth(2.2f);
                // The dial is centred at y 13.5 rather than 12, so the crown rect at y 1.5–3.6
                // fits above it. The two hands start at the dial centre.
                c.drawCircle(12, 13.5f, 8f, strokePaint);
                r.set(9.5f, 1.5f, 14.5f, 3.6f);
                c.drawRect(r, fillPaint);
                c.drawLine(12, 13.5f, 12, 8.5f, strokePaint);
                c.drawLine(12, 13.5f, 15.2f, 15.4f, strokePaint);
                break;
            }
            case PAUSE: {
                // Two 4-unit bars with a 4-unit gap between them.
                r.set(6f, 4.5f, 10f, 19.5f);
                c.drawRect(r, fillPaint);
                r.set(14f, 4.5f, 18f, 19.5f);
                c.drawRect(r, fillPaint);
                break;
            }
            case STOP: {
                r.set(5.5f, 5.5f, 18.5f, 18.5f);
                c.drawRoundRect(r, 2f, 2f, fillPaint);
                break;
            }
            case SHARE: {
                // Three nodes, then the two connecting lines between their centres. The lines use
                // the same colour, so where they overlap the nodes it doesn't show.
                c.drawCircle(18, 5.5f, 3f, fillPaint);
                c.drawCircle(6, 12, 3f, fillPaint);
                c.drawCircle(18, 18.5f, 3f, fillPaint);
                strokePaint.setStrokeWidth(1.8f);
                c.drawLine(6, 12, 18, 5.5f, strokePaint);
                c.drawLine(6, 12, 18, 18.5f, strokePaint);
                break;
            }
            case TRASH: {
                strokePaint.setStrokeWidth(2f);
                // Lid line and handle drawn as separate strokes. The bin body is an open path, so
                // only its two sides and bottom are stroked.
                c.drawLine(3.5f, 6, 20.5f, 6, strokePaint);
                c.drawLine(9.5f, 6, 9.5f, 3.5f, strokePaint);
                c.drawLine(9.5f, 3.5f, 14.5f, 3.5f, strokePaint);
                c.drawLine(14.5f, 3.5f, 14.5f, 6, strokePaint);
                p.reset();
                p.moveTo(5.5f, 7.5f);
                p.lineTo(7f, 21f);
                p.lineTo(17f, 21f);
                p.lineTo(18.5f, 7.5f);
                c.drawPath(p, strokePaint);
                c.drawLine(10, 11, 10, 17, strokePaint);
                c.drawLine(14, 11, 14, 17, strokePaint);
                break;
            }
            case CHECK: {
                // An open two-segment path stroked at 2.8, the widest stroke among the icons.
                strokePaint.setStrokeWidth(2.8f);
                p.reset();
                p.moveTo(4, 12.5f);
                p.lineTo(9.5f, 18f);
                p.lineTo(20, 6.5f);
                c.drawPath(p, strokePaint);
                break;
            }
            case CLOSE: {
                strokePaint.setStrokeWidth(2.6f);
                c.drawLine(5.5f, 5.5f, 18.5f, 18.5f, strokePaint);
                c.drawLine(18.5f, 5.5f, 5.5f, 18.5f, strokePaint);
                break;
            }
            case INFO: {
                // Filled disc with an overlay dot and bar cut out for the letter i.
                c.drawCircle(12, 12, 10f, fillPaint);
                fillPaint.setColor(overlay);
                c.drawCircle(12, 7.2f, 1.6f, fillPaint);
                r.set(10.6f, 10f, 13.4f, 18f);
                c.drawRoundRect(r, 1f, 1f, fillPaint);
                break;
            }
            case TEAM: { // duas pessoas
                // The front figure has a larger head and a torso that meets at (8.5, 12.5). The
                // rear figure's torso is a separate path whose first curve dips toward x = 14 so
                // it tucks behind the front figure.
                c.drawCircle(8.5f, 7.5f, 3.2f, fillPaint);
                c.drawCircle(16f, 8.5f, 2.7f, fillPaint);
                p.reset();
                p.moveTo(2f, 19.5f);
                p.cubicTo(2f, 13.5f, 5f, 12.5f, 8.5f, 12.5f);
                p.cubicTo(12f, 12.5f, 15f, 13.5f, 15f, 19.5f);
                p.close();
                c.drawPath(p, fillPaint);
                p.reset();
                p.moveTo(16f, 19.5f);
                p.cubicTo(16f, 15.5f, 15f, 14.5f, 14f, 13.6f);
                p.cubicTo(18.5f, 12.8f, 22f, 13.5f, 22f, 19.5f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case SOUND: {
                // Speaker body. The rect ends at 7.5 and the cone begins at 6.5, so the two shapes
                // overlap and leave no seam. MUTE repeats this geometry.
                r.set(3f, 9f, 7.5f, 15f);
                c.drawRect(r, fillPaint);
                p.reset();
                p.moveTo(6.5f, 9f);
                p.lineTo(12f, 4.5f);
                p.lineTo(12f, 19.5f);
                p.lineTo(6.5f, 15f);
                p.close();
                c.drawPath(p, fillPaint);
                strokePaint.setStrokeWidth(2f);
                r.set(10f, 8f, 16f, 16f);
                // Two arcs, each spanning -50 to 50 degrees on the right side, as sound waves.
                // Their boxes are not concentric, so the waves fan out.
                c.drawArc(r, -50f, 100f, false, strokePaint);
                r.set(9f, 4.5f, 20.5f, 19.5f);
                c.drawArc(r, -50f, 100f, false, strokePaint);
                break;
            }
            case MUTE: {
                r.set(3f, 9f, 7.5f, 15f);
                c.drawRect(r, fillPaint);
                p.reset();
                p.moveTo(6.5f, 9f);
                p.lineTo(12f, 4.5f);
                p.lineTo(12f, 19.5f);
                p.lineTo(6.5f, 15f);
                p.close();
                c.drawPath(p, fillPaint);
                strokePaint.setStrokeWidth(2f);
                // Two crossed strokes to the right of the speaker, in place of the sound waves.
                c.drawLine(15f, 9f, 21f, 15f, strokePaint);
                c.drawLine(21f, 9f, 15f, 15f, strokePaint);
                break;
            }
            case PLAY: {
                p.reset();
                // A filled triangle pointing right, with its tip at (20, 12).
                p.moveTo(7f, 4f);
                p.lineTo(20f, 12f);
                p.lineTo(7f, 20f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case MORE: {
                // Three dots spaced 7 units apart vertically.
                c.drawCircle(12, 5f, 2.2f, fillPaint);
                c.drawCircle(12, 12, 2.2f, fillPaint);
                c.drawCircle(12, 19f, 2.2f, fillPaint);
                break;
            }
            case LIST: {
                strokePaint.setStrokeWidth(2.2f);
                // Rows at y = 6, 12 and 18. Each row is a bullet dot plus a line from x 9 to 20.5.
                for (int row = 0; row < 3; row++) {
                    final float y = 6 + row * 6;
                    c.drawCircle(4.5f, y, 1.6f, fillPaint);
                    c.drawLine(9, y, 20.5f, y, strokePaint);
                }
                break;
            }
            case IMAGE: {
                strokePaint.setStrokeWidth(2f);
                // Stroked frame with a sun dot and a filled mountain outline.
                r.set(3f, 4.5f, 21f, 19.5f);
                c.drawRoundRect(r, 2f, 2f, strokePaint);
                c.drawCircle(8.5f, 9.5f, 1.8f, fillPaint);
                p.reset();
                p.moveTo(4f, 18.5f);
                p.lineTo(10f, 12.5f);
                p.lineTo(13.5f, 16f);
                p.lineTo(16f, 13.5f);
                p.lineTo(20f, 18.5f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case PHOTO_SEND: {
                strokePaint.setStrokeWidth(2f);
                // A smaller picture frame in the lower left. The arrow leaves from inside it
                // toward the top-right corner (22, 2).
                r.set(2.5f, 6.5f, 17.5f, 20.5f);
                c.drawRoundRect(r, 2f, 2f, strokePaint);
                p.reset();
                p.moveTo(3.5f, 19.5f);
                p.lineTo(8.5f, 14f);
                p.lineTo(11.5f, 17f);
                p.lineTo(13.5f, 15f);
                p.lineTo(16.5f, 19.5f);
                p.close();
                c.drawPath(p, fillPaint);
                arrow(c, 14.5f, 9.5f, 22f, 2f);
                break;
            }
            case ADD: {
                // Plus sign: two 15-unit strokes crossing at the centre.
                strokePaint.setStrokeWidth(2.6f);
                c.drawLine(12, 4.5f, 12, 19.5f, strokePaint);
                c.drawLine(4.5f, 12, 19.5f, 12, strokePaint);
                break;
            }
            case EDIT: {
                // Pencil shaft as a slanted quad. The eraser is a separate small quad, leaving a
                // thin unpainted gap between them.
                p.reset();
                p.moveTo(4f, 20f);
                p.lineTo(5f, 15.5f);
                p.lineTo(15.5f, 5f);
                p.lineTo(19f, 8.5f);
                p.lineTo(8.5f, 19f);
                p.close();
                c.drawPath(p, fillPaint);
                p.reset();
                p.moveTo(16.8f, 3.7f);
                p.lineTo(18.2f, 2.3f);
                p.lineTo(21.7f, 5.8f);
                p.lineTo(20.3f, 7.2f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case LOCK:
            case UNLOCK: {
                // LOCK and UNLOCK share the body and the keyhole. The branch only changes the
                // shackle.
                r.set(4.5f, 10.5f, 19.5f, 21.5f);
                c.drawRoundRect(r, 2f, 2f, fillPaint);
                strokePaint.setStrokeWidth(2.4f);
                r.set(7.5f, 3f, 16.5f, 14f);
                if (icon == LOCK) {
                    // A sweep from 180 to 360 degrees gives the full top half of the shackle, and
                    // both legs then reach down into the body at y 10.5.
                    c.drawArc(r, 180f, 180f, false, strokePaint);
                    c.drawLine(7.5f, 8.5f, 7.5f, 10.5f, strokePaint);
                    c.drawLine(16.5f, 8.5f, 16.5f, 10.5f, strokePaint);
                } else {
                    // A 150-degree sweep stops short of the right leg, and only the left leg is
                    // drawn, so the shackle reads as open.
                    c.drawArc(r, 180f, 150f, false, strokePaint);
                    c.drawLine(7.5f, 8.5f, 7.5f, 10.5f, strokePaint);
                }
                // Keyhole cut out of the body in the overlay colour.
                fillPaint.setColor(overlay);
                c.drawCircle(12, 15.5f, 1.7f, fillPaint);
                break;
            }
            case BACK: {
                strokePaint.setStrokeWidth(2.4f);
                // Shaft plus two head strokes, all starting from the tip at (4.5, 12).
                c.drawLine(4.5f, 12, 20, 12, strokePaint);
                c.drawLine(4.5f, 12, 11, 5.5f, strokePaint);
                c.drawLine(4.5f, 12, 11, 18.5f, strokePaint);
                break;
            }
            case FILE: {
                // Page outline with the top-right corner cut at 45 degrees. The overlay triangle
                // and two bars then draw the fold and the text lines.
                p.reset();
                p.moveTo(5f, 2.5f);
                p.lineTo(14f, 2.5f);
                p.lineTo(19.5f, 8f);
                p.lineTo(19.5f, 21.5f);
                p.lineTo(5f, 21.5f);
                p.close();
                c.drawPath(p, fillPaint);
                fillPaint.setColor(overlay);
                p.reset();
                p.moveTo(13.5f, 3.5f);
                p.lineTo(13.5f, 8.5f);
                p.lineTo(18.5f, 8.5f);
                p.close();
                c.drawPath(p, fillPaint);
                r.set(8f, 12f, 16.5f, 13.6f);
                c.drawRect(r, fillPaint);
                r.set(8f, 15.6f, 14f, 17.2f);
                c.drawRect(r, fillPaint);
                break;
            }
            case MAP: {
                // A three-panel folded map. The two fold lines are stroked in the overlay colour
                // at the panel joins.
                p.reset();
                p.moveTo(2.5f, 5.5f);
                p.lineTo(8.5f, 3f);
                p.lineTo(15.5f, 5.5f);
                p.lineTo(21.5f, 3f);
                p.lineTo(21.5f, 18.5f);
                p.lineTo(15.5f, 21f);
                p.lineTo(8.5f, 18.5f);
                p.lineTo(2.5f, 21f);
                p.close();
                c.drawPath(p, fillPaint);
                strokePaint.setColor(overlay);
                strokePaint.setStrokeWidth(1.4f);
                c.drawLine(8.5f, 3.5f, 8.5f, 18.5f, strokePaint);
                c.drawLine(15.5f, 5.5f, 15.5f, 20.5f, strokePaint);
                break;
            }
            case MOVE: { // cruz direcional
                // Four arrows drawn outward from the centre. Their shafts overlap at (12, 12),
                // forming the cross.
                arrow(c, 12, 12, 12, 2.5f);
                arrow(c, 12, 12, 12, 21.5f);
                arrow(c, 12, 12, 2.5f, 12);
                arrow(c, 12, 12, 21.5f, 12);
                break;
            }
            case GRID: {
                strokePaint.setStrokeWidth(1.8f);
                // An 18-unit rounded frame split into a 3x3 grid by lines at 9 and 15.
                r.set(3, 3, 21, 21);
                c.drawRoundRect(r, 1.5f, 1.5f, strokePaint);
                c.drawLine(9, 3, 9, 21, strokePaint);
                c.drawLine(15, 3, 15, 21, strokePaint);
                c.drawLine(3, 9, 21, 9, strokePaint);
                c.drawLine(3, 15, 21, 15, strokePaint);
                break;
            }
            case GEAR: {
                // Eight teeth, each drawn at the top and rotated in 45-degree steps about the
                // centre. The save/restore per tooth keeps the rotations from adding up.
                for (int t = 0; t < 8; t++) {
                    c.save();
                    c.rotate(t * 45f, 12, 12);
                    r.set(10.2f, 1.8f, 13.8f, 6f);
                    c.drawRoundRect(r, 0.8f, 0.8f, fillPaint);
                    c.restore();
                }
                // The body disc reaches y 4.5, which covers the inner ends of the teeth (y 1.8 to
                // 6). The overlay hub then cuts the centre hole.
                c.drawCircle(12, 12, 7.5f, fillPaint);
                fillPaint.setColor(overlay);
                c.drawCircle(12, 12, 3f, fillPaint);
                break;
            }
            case OPEN: { // pasta aberta
                // The back panel of the folder, with its tab. The second path is the front flap,
                // slanted so that it covers the lower part of the back panel.
                p.reset();
                p.moveTo(2.5f, 5f);
                p.lineTo(9f, 5f);
                p.lineTo(11f, 7f);
                p.lineTo(19.5f, 7f);
                p.lineTo(19.5f, 10f);
                p.lineTo(6.5f, 10f);
                p.lineTo(2.5f, 20f);
                p.close();
                c.drawPath(p, fillPaint);
                p.reset();
                p.moveTo(7.5f, 11.5f);
                p.lineTo(22.5f, 11.5f);
                p.lineTo(18.5f, 20f);
                p.lineTo(3.8f, 20f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case DRAW: {
                strokePaint.setStrokeWidth(2.4f);
                p.reset();
                // A curved stroke ending at (16, 7.5), plus a filled triangle beyond it as the
                // arrowhead.
                p.moveTo(3.5f, 20.5f);
                p.quadTo(5f, 8f, 16f, 7.5f);
                c.drawPath(p, strokePaint);
                p.reset();
                p.moveTo(21.5f, 7.5f);
                p.lineTo(15f, 2.5f);
                p.lineTo(15f, 12.5f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case UNDO: {
                strokePaint.setStrokeWidth(2.4f);
                p.reset();
                // A U-turn path from the arrowhead around to (9, 20). The triangle pointing left
                // at x 2.5 is the head.
                p.moveTo(7f, 10f);
                p.lineTo(15f, 10f);
                p.quadTo(21f, 10f, 21f, 15f);
                p.quadTo(21f, 20f, 15f, 20f);
                p.lineTo(9f, 20f);
                c.drawPath(p, strokePaint);
                p.reset();
                p.moveTo(2.5f, 10f);
                p.lineTo(9f, 4.5f);
                p.lineTo(9f, 15.5f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case AREA: { // polígono (área)
                p.reset();
                p.moveTo(4f, 7f);
                p.lineTo(14f, 3f);
                p.lineTo(21f, 10f);
                p.lineTo(17f, 20.5f);
                p.lineTo(6f, 18.5f);
                p.close();
                // setAlpha replaces the alpha that came from color with 110 of 255 (about 43%), so
                // the interior is translucent under a fully opaque outline.
                fillPaint.setAlpha(110);
                c.drawPath(p, fillPaint);
                // Puts the shared paint back to full alpha before the outline is drawn.
                fillPaint.setAlpha(255);
                strokePaint.setStrokeWidth(2f);
                c.drawPath(p, strokePaint);
                break;
            }
            case LINE: {
                strokePaint.setStrokeWidth(2.6f);
                p.reset();
                // A single cubic with control points on opposite sides gives an S-shaped stroke.
                p.moveTo(3f, 18f);
                p.cubicTo(8f, 4f, 14f, 22f, 21f, 6f);
                c.drawPath(p, strokePaint);
                break;
            }
            case TROPHY: { // taça
                // Cup body. Its sides drop straight from y 3 to 9, then two cubics round the bowl
                // to the bottom point (12, 15.5).
                p.reset();
                p.moveTo(6f, 3f);
                p.lineTo(18f, 3f);
                p.lineTo(18f, 9f);
                p.cubicTo(18f, 13.5f, 15f, 15.5f, 12f, 15.5f);
                p.cubicTo(9f, 15.5f, 6f, 13.5f, 6f, 9f);
                p.close();
                c.drawPath(p, fillPaint);
                strokePaint.setStrokeWidth(2f);
                r.set(1.8f, 4.5f, 8f, 11.5f);
                // A start of 90 with a sweep of 180 draws the left half of its box, and a start of
                // 270 with a sweep of 180 draws the right half. The results are the two handles.
                c.drawArc(r, 90f, 180f, false, strokePaint);
                r.set(16f, 4.5f, 22.2f, 11.5f);
                c.drawArc(r, 270f, 180f, false, strokePaint);
                r.set(10.6f, 15f, 13.4f, 18.5f);
                c.drawRect(r, fillPaint);
                r.set(7, 18.5f, 17, 21.5f);
                c.drawRoundRect(r, 1f, 1f, fillPaint);
                break;
            }
            case SYNC: {
                strokePaint.setStrokeWidth(2.3f);
                // Two 130-degree arcs (200–330 and 20–150) leave gaps at the left and right. A
                // filled triangle at the upper-right and one at the lower-left act as their
                // arrowheads.
                r.set(4.5f, 4.5f, 19.5f, 19.5f);
                c.drawArc(r, 200f, 130f, false, strokePaint);
                c.drawArc(r, 20f, 130f, false, strokePaint);
                p.reset();
                p.moveTo(19.8f, 3.5f);
                p.lineTo(20.5f, 10f);
                p.lineTo(14.2f, 8.4f);
                p.close();
                c.drawPath(p, fillPaint);
                p.reset();
                p.moveTo(4.2f, 20.5f);
                p.lineTo(3.5f, 14f);
                p.lineTo(9.8f, 15.6f);
                p.close();
                c.drawPath(p, fillPaint);
                break;
            }
            case CLOUD: {
                // Three overlapping circles plus a rect, whose flat bottom at y 17.5 squares off
                // the cloud. The up arrow is then stroked in the overlay colour.
                c.drawCircle(9f, 12.5f, 4.5f, fillPaint);
                c.drawCircle(14.5f, 10f, 5.5f, fillPaint);
                c.drawCircle(18.5f, 14f, 3.5f, fillPaint);
                r.set(4.5f, 13f, 20f, 17.5f);
                c.drawRect(r, fillPaint);
                fillPaint.setColor(overlay);
                strokePaint.setColor(overlay);
                strokePaint.setStrokeWidth(1.8f);
                c.drawLine(12.5f, 16.5f, 12.5f, 10.5f, strokePaint);
                c.drawLine(12.5f, 10.5f, 10f, 13f, strokePaint);
                c.drawLine(12.5f, 10.5f, 15f, 13f, strokePaint);
                break;
            }
            default: {
                // Fallback for any unmatched ID: a plain dot of radius 4.
                c.drawCircle(12, 12, 4f, fillPaint);
                break;
            }
        }
        // Undoes the translate and scale from the start of draw().
        c.restore();
    }

    /**
     * Strokes a shaft from (x1, y1) to (x2, y2) and fills a triangular head at the far end. It
     * uses the shared paints and path, so callers must already hold the class lock through draw().
     * It also leaves strokePaint at width 2 for the rest of the case.
     */
    private static void arrow(Canvas c, float x1, float y1, float x2, float y2) {
        strokePaint.setStrokeWidth(2f);
        c.drawLine(x1, y1, x2, y2, strokePaint);
        // Direction of the shaft. For example, (2.5, 12) to (7.5, 12) gives angle 0.
        final double angle = Math.atan2(y2 - y1, x2 - x1);
        p.reset();
        // The tip is pushed 0.8 units past the endpoint so it covers the shaft's round cap. With
        // angle 0 the tip lands at (8.3, 12).
        p.moveTo(x2 + 0.8f * (float) Math.cos(angle),
                y2 + 0.8f * (float) Math.sin(angle));
        // Each barb sits 3.4 units back from the endpoint, 0.6 rad (about 34 degrees) off the
        // shaft. With angle 0 the two barbs land at about (4.69, 13.92) and (4.69, 10.08).
        p.lineTo(x2 - (float) (Math.cos(angle - 0.6) * 3.4f),
                y2 - (float) (Math.sin(angle - 0.6) * 3.4f));
        p.lineTo(x2 - (float) (Math.cos(angle + 0.6) * 3.4f),
                y2 - (float) (Math.sin(angle + 0.6) * 3.4f));
        p.close();
        c.drawPath(p, fillPaint);
    }

    /**
     * Cor (escura/branca) que dá melhor contraste com {@code bg}, para usar
     * como "cor do símbolo" naquela superfície.
     */
    static int onColor(int bg) {
        // Weighted sum with R×3, G×6, B×1, so luminance ranges over 0..2550. Alpha is masked out.
        // For example, yellow 0xffffff00 gives 2295, which returns the dark colour. Red 0xffff0000
        // gives 765, which returns white.
        final int luminance = ((bg >> 16) & 0xff) * 3 + ((bg >> 8) & 0xff) * 6 + (bg & 0xff);
        // 1650 is about 65% of the 2550 maximum, so only fairly bright backgrounds get the dark
        // symbol colour.
        return luminance > 1650 ? 0xff14181c : 0xffffffff;
    }

    /**
     * Kept apart from fillPaint and strokePaint, which draw() resets at the start of each call.
     */
    private static final Paint markerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint markerStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        // markerStroke is only used for the selection ring, so its stroke style is set once here.
        markerStroke.setStyle(Paint.Style.STROKE);
    }

    /**
     * Marcador (pin): sombra, disco claro de borda, disco na cor {@code fill}
     * e símbolo no centro, na cor de melhor contraste com o disco.
     * {@code muted} troca o disco e o símbolo por cores apagadas; anel
     * amarelo se selecionado.
     */
    static synchronized void marker(Canvas c, int icon, float cx, float cy,
                                    float radius, int fill, boolean selected,
                                    boolean muted) {
        // A muted marker ignores fill and uses a fixed grey disc. That grey is also passed below
        // as the overlay colour.
        final int disc = muted ? 0xff4a535c : fill;
        markerFill.setColor(0x55000000);
        // The shadow is offset 0.08r right and 0.14r down, with radius 1.04r at roughly one-third
        // alpha, so it shows below and to the right of the rim.
        c.drawCircle(cx + radius * 0.08f, cy + radius * 0.14f, radius * 1.04f, markerFill);
        // The rim is pure white when selected and light grey otherwise.
        markerFill.setColor(selected ? 0xffffffff : 0xfff2f4f6);
        c.drawCircle(cx, cy, radius, markerFill);
        markerFill.setColor(disc);
        // The disc shrinks from 0.86r to 0.8r when selected, widening the rim band from 0.14r to
        // 0.2r.
        c.drawCircle(cx, cy, radius * (selected ? 0.8f : 0.86f), markerFill);
        if (selected) {
            markerStroke.setColor(0xffffc400);
            markerStroke.setStrokeWidth(radius * 0.16f);
            // The ring is centred at 1.22r with a width of 0.16r, so its outer edge reaches 1.30r.
            c.drawCircle(cx, cy, radius * 1.22f, markerStroke);
        }
        // The icon square is 1.22r wide, so it reaches 0.61r from the centre, inside the disc. The
        // overlay is the disc colour, so cut-outs match the disc. draw() is also synchronized on
        // the class, and the lock is re-entrant for this nested call.
        draw(c, icon, cx, cy, radius * 1.22f,
                muted ? 0xffb8c0c8 : onColor(disc), disc);
    }

    /** Drawable que desenha um marcador (ver {@link #marker}) centrado. */
    static final class MarkerDrawable extends android.graphics.drawable.Drawable {

        /**
         * Objective symbol ID passed through to marker().
         */
        private final int symbol;
        private final int fill;
        /**
         * Returned only as the intrinsic size. The drawn size comes from the bounds.
         */
        private final int sizePx;
        private final boolean selected;

        /**
         * Marker rendering is never muted here. The constructor only records the values used on
         * every draw.
         */
        MarkerDrawable(int symbol, int fill, int sizePx, boolean selected) {
            this.symbol = symbol;
            this.fill = fill;
            this.sizePx = sizePx;
            this.selected = selected;
        }

        @Override
        public void draw(Canvas c) {
            final android.graphics.Rect b = getBounds();
            final float cx = b.exactCenterX();
            final float cy = b.exactCenterY();
            // The radius is sized so the outermost ring fits the bounds. When selected, 1.3r
            // equals half the smaller side, matching the ring's 1.30r outer edge. For example, 100
            // px bounds give r ≈ 38.46 when selected and about 45.45 when not.
            final float radius = Math.min(b.width(), b.height()) / 2f
                    / (selected ? 1.3f : 1.1f);
            marker(c, symbol, cx, cy, radius, fill, selected, false);
        }

        @Override
        public int getIntrinsicWidth() {
            // Width and height are both sizePx, so the intrinsic shape is square.
            return sizePx;
        }

        @Override
        public int getIntrinsicHeight() {
            return sizePx;
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Only circles are painted, so the corners of the bounds stay transparent.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /** Drawable de ícone: círculo de fundo opcional + ícone centrado. */
    static final class IconDrawable extends android.graphics.drawable.Drawable {

        /**
         * Icon ID passed to Icons.draw().
         */
        private final int id;
        /**
         * Background circle colour. The value 0 (fully transparent) means no circle. The same
         * value is also used as the overlay colour for cut-outs.
         */
        private final int circle;
        private final int fg;
        private final int sizePx;
        /**
         * A per-instance paint, separate from the shared static ones, so the background circle is
         * drawn without entering the class lock.
         */
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IconDrawable(int id, int fg, int circle, int sizePx) {
            this.id = id;
            this.fg = fg;
            this.circle = circle;
            this.sizePx = sizePx;
            // The colour is fixed at construction. draw() never changes this paint.
            circlePaint.setColor(circle);
        }

        @Override
        public void draw(Canvas c) {
            final android.graphics.Rect b = getBounds();
            final float cx = b.exactCenterX();
            final float cy = b.exactCenterY();
            final int min = Math.min(b.width(), b.height());
            // With a circle, the icon is shrunk to 56% of the smaller side, so it sits within the
            // disc. For example, a 40 px bound gives a 20 px radius disc and a 22.4 px icon.
            if (circle != 0) {
                c.drawCircle(cx, cy, min / 2f, circlePaint);
                Icons.draw(c, id, cx, cy, min * 0.56f, fg, circle);
            } else {
                // Without a circle, the icon fills the whole smaller side, and its cut-outs use a
                // fixed dark colour.
                Icons.draw(c, id, cx, cy, min, fg, 0xff1a1f24);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            // Same square intrinsic size as MarkerDrawable.
            return sizePx;
        }

        @Override
        public int getIntrinsicHeight() {
            return sizePx;
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Translucent, because only the icon's shapes and the optional circle are painted.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
