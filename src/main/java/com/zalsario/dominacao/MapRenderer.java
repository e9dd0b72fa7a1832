/*
 * Renders mission maps onto an Android Canvas: a plain paper board or an image board with a sector
 * grid and labels, pencil annotations, marker name callouts, and a complete PNG with header,
 * legend and footer. Every drawing method reuses the same static Paint and Path objects, and each
 * method sets the properties it needs before drawing. All of them are static synchronized methods,
 * so callers share one class lock and cannot interleave those settings. render builds the export
 * in this order: header, then the clipped board (drawBoard, drawDrawings, markers, label), then
 * the legend. The legend uses sectorOf, which divides the board with the same cell rule as
 * drawBoard, so its names match the drawn grid.
 */
package com.zalsario.dominacao;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.zalsario.dominacao.core.mission.Drawing;
import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.Objective;

import java.util.List;

/**
 * Shared renderer: the battle board/objectives used by the live map and the
 * exported PNG, the drawing-annotation renderer shared by the in-app view and
 * the export, the sector naming used by both, and the PNG exporter.
 */
final class MapRenderer {

    private MapRenderer() {}

    /**
     * Opaque ARGB colours for the paper board: its fill, its grid lines and its outer frame.
     */
    static final int PAPER = 0xFF1F2B23, PAPER_LINE = 0xFF34493B, PAPER_EDGE = 0xFF557A60;

    /**
     * Shared mutable state: colour, width, text size and path effect carry over between calls,
     * which is why each method resets what it uses before drawing.
     */
    private static final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint dStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint dFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path dPath = new Path();
    static {
        // Only the stroke style, caps and joins are fixed once; colour, width and dash are set for
        // each shape in drawShape.
        dStroke.setStyle(Paint.Style.STROKE);
        dStroke.setStrokeCap(Paint.Cap.ROUND);
        dStroke.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Approx world-unit size of one sector cell (paper boards get a finer grid). */
    static float cell(float w, float h, boolean paper) {
        // Divides the shorter side by 8 on paper and by 6 on images; an 800x1000 paper board gives
        // 100-unit cells and a 1200x900 image gives 150.
        return Math.min(w, h) / (paper ? 8f : 6f);
    }

    /** Excel-style sector label: 0 → A1, 25 → Z1, 26 → AA1, 27 → AB1 … */
    static String sector(int col, int row) {
        // Builds the column letters as bijective base 26, prepending one letter per step; col 27
        // gives 'B', then c becomes 27/26-1 = 0, which gives 'A', so the result is "AB" followed
        // by the 1-based row.
        StringBuilder sb = new StringBuilder();
        int c = col;
        do {
            sb.insert(0, (char) ('A' + (c % 26)));
            c = (c / 26) - 1;
        } while (c >= 0);
        return sb.append(row + 1).toString();
    }

    /** Sector (column+row label, letter AND number included) containing the normalized position. */
    static String sectorOf(Mission m, boolean paper, double nx, double ny) {
        // A paper board (no image, or its bitmap unavailable) uses the same 800x1000 size as
        // render(), so these labels match the exported grid.
        float w = paper ? Mission.BLANK_W : m.imageW, h = paper ? Mission.BLANK_H : m.imageH;
        // The 0.01 subtracted before ceil stops a float quotient that lands just above a whole
        // number from adding an empty extra column or row.
        float cell = cell(w, h, paper);
        int cols = (int) Math.ceil(w / cell - 0.01);
        int rows = (int) Math.ceil(h / cell - 0.01);
        // Clamping to the last index keeps nx or ny of exactly 1.0 inside the board; on an
        // 800x1000 paper board (8x10 cells), nx=0.5, ny=1.0 gives col 4 and row 10, clamped to 9,
        // so "E10".
        int col = (int) Math.min(Math.floor(w * nx / cell), cols - 1.0);
        int row = (int) Math.min(Math.floor(h * ny / cell), rows - 1.0);
        // Negative positions are clamped to the first column and row rather than producing a
        // negative label.
        return sector(Math.max(0, col), Math.max(0, row));
    }

    /** Paints the board rectangle at pixel offset (ox,oy) and scale s. */
    static synchronized void drawBoard(Canvas cv, float s, float ox, float oy, float w, float h,
                                       float pu, boolean paper, boolean gridOn) {
        // Right and bottom pixel edges of the board after scaling the world size by s.
        float r = ox + w * s, b = oy + h * s;
        if (paper) { fill.setStyle(Paint.Style.FILL); fill.setColor(PAPER); cv.drawRect(ox, oy, r, b, fill); }
        // An image board with its grid off only needs the image itself, so nothing else is drawn.
        if (!paper && !gridOn) return;

        float cell = cell(w, h, paper);
        // When the shorter side is not a whole number of cells, the last column or row is partial;
        // lines are drawn only at indices 1..cols-1, so no line sits on the frame.
        int cols = (int) Math.ceil(w / cell - 0.01), rows = (int) Math.ceil(h / cell - 0.01);
        line.setStyle(Paint.Style.STROKE);
        // A fine quarter-cell grid appears only on paper once a cell exceeds 90 pu on screen;
        // every fourth line is skipped because a major line covers it, and Math.min stops lines in
        // a partial last cell at the board edge.
        if (paper && cell * s > 90f * pu) {
            line.setColor(0xFF27362C); line.setStrokeWidth(Math.max(1f, .8f * pu));
            for (int i = 1; i < cols * 4; i++) if (i % 4 != 0) { float x = ox + Math.min(w, i * cell / 4f) * s; cv.drawLine(x, oy, x, b, line); }
            for (int i = 1; i < rows * 4; i++) if (i % 4 != 0) { float y = oy + Math.min(h, i * cell / 4f) * s; cv.drawLine(ox, y, r, y, line); }
        }
        // Image boards run pass 0 first, drawing a wider dark line under each light line so the
        // grid stays visible on any image; paper starts at pass 1 and draws only the coloured
        // line.
        for (int pass = paper ? 1 : 0; pass < 2; pass++) {
            line.setColor(pass == 0 ? 0x66000000 : (paper ? PAPER_LINE : 0xB3FFFFFF));
            line.setStrokeWidth(pass == 0 ? Math.max(2f, 3f * pu) : Math.max(1f, (paper ? 1.4f : 1.2f) * pu));
            for (int i = 1; i < cols; i++) { float x = ox + i * cell * s; cv.drawLine(x, oy, x, b, line); }
            for (int i = 1; i < rows; i++) { float y = oy + i * cell * s; cv.drawLine(ox, y, r, y, line); }
        }
        line.setColor(paper ? PAPER_EDGE : 0xB3FFFFFF); line.setStrokeWidth(Math.max(1f, 2f * pu));
        cv.drawRect(ox, oy, r, b, line);

        float cs = cell * s;
        // Labels are skipped once a cell is narrower than 34 pu on screen, where they would not
        // fit.
        if (cs < 34f * pu) return;
        text.setTypeface(Typeface.DEFAULT_BOLD); text.setTextAlign(Paint.Align.LEFT);
        // Text is capped at 12 pu and at 16% of the cell width, so it shrinks with small cells.
        text.setTextSize(Math.min(12f * pu, .16f * cs));
        float pad = text.getTextSize() * .4f;
        for (int c = 0; c < cols; c++) {
            float cx = ox + c * cs;
            // Columns and rows entirely outside the canvas are skipped to save text measuring and
            // drawing.
            if (cx > cv.getWidth() || cx + cs < 0) continue;
            for (int r2 = 0; r2 < rows; r2++) {
                float cy = oy + r2 * cs;
                if (cy > cv.getHeight() || cy + cs < 0) continue;
                String sectorLabel = sector(c, r2);
                // On images, a translucent dark box sized from the measured text width sits behind
                // each label.
                if (!paper) {
                    float tw = text.measureText(sectorLabel);
                    fill.setColor(0x99000000);
                    cv.drawRect(cx + 1, cy + 1, cx + tw + 2f * pad, cy + text.getTextSize() + 1.6f * pad, fill);
                }
                text.setColor(paper ? 0xFF7FA58A : 0xFFFFFFFF);
                cv.drawText(sectorLabel, cx + pad, cy + text.getTextSize() + .4f * pad, text);
            }
        }
    }

    // ------------------------------------------------------------------
    // Drawing annotations
    // ------------------------------------------------------------------

    /** Paints all drawings, converting normalized coords to this view's pixels. */
    static synchronized void drawDrawings(Canvas cv, List<Drawing> ds, float s, float ox, float oy,
                                          float w, float h, float pu, int selected) {
        // Each normalized point maps to pixels as ox + nx*w*s; with ox=0, nx=0.25, w=800 and
        // s=0.5, x is 100. The index equal to selected gets the highlight, and render passes -1 so
        // nothing is highlighted.
        for (int i = 0; i < ds.size(); i++) {
            Drawing d = ds.get(i);
            float[] px = new float[d.pts.length];
            for (int j = 0; j < d.pointCount(); j++) {
                px[j * 2] = ox + d.pts[j * 2] * w * s;
                px[j * 2 + 1] = oy + d.pts[j * 2 + 1] * h * s;
            }
            drawShape(cv, d.type, d.argb(), px, pu, i == selected);
        }
    }

    /**
     * Paints one pencil shape in pixel coords; pu scales thickness.
     * Type 0 is an arrow, 1 a dashed line, 2 a closed area.
     */
    static synchronized void drawShape(Canvas cv, int type, int color, float[] px, float pu, boolean selected) {
        // Points are interleaved x,y pairs; with fewer than two points there is no segment, so
        // nothing is drawn.
        int n = px.length / 2;
        if (n < 2) return;
        dPath.reset();
        dPath.moveTo(px[0], px[1]);
        for (int i = 1; i < n; i++) dPath.lineTo(px[i * 2], px[i * 2 + 1]);
        // Clears any dash left by an earlier call before the path is stroked.
        dStroke.setPathEffect(null);
        if (type != 2) {
            // Arrowhead direction: from the first earlier point far enough from the last point.
            float hx = px[(n - 1) * 2], hy = px[(n - 1) * 2 + 1];
            // The loop walks back from the end to the first point more than 14 units away, so
            // hand-drawn jitter at the tip doesn't skew the arrowhead. If none qualifies, the
            // first point is used, and backDist holds its distance.
            float bx = px[0], by = px[1], backDist = 0;
            for (int i = n - 2; i >= 0; i--) {
                bx = px[i * 2]; by = px[i * 2 + 1];
                backDist = (float) Math.hypot(hx - bx, hy - by);
                if (backDist > 14f * pu) break;
            }
            // Angle from the back point toward the tip, used to orient the arrowhead.
            double ang = Math.atan2(hy - by, hx - bx);
            float al = 18f * pu;
            // white halo when selected, dark backdrop under the coloured stroke
            if (selected) { dStroke.setColor(0xFFFFFFFF); dStroke.setStrokeWidth(11f * pu); cv.drawPath(dPath, dStroke); }
            dStroke.setColor(0x99000000); dStroke.setStrokeWidth(7.5f * pu); cv.drawPath(dPath, dStroke);

            dStroke.setColor(color); dStroke.setStrokeWidth(4.5f * pu);
            // Dashed line type: 12 pu on, 7 pu off.
            if (type == 1) dStroke.setPathEffect(new DashPathEffect(new float[]{12f * pu, 7f * pu}, 0));
            cv.drawPath(dPath, dStroke);
            // Resets the dash so the arrowhead outline is solid.
            dStroke.setPathEffect(null);
            // If the back point is within 2 pu of the tip, the angle is unreliable and the
            // arrowhead is left off.
            if (type == 0 && backDist > 2f * pu) {  // solid triangular arrowhead
                dPath.reset();
                double sp = .55;
                // The tip lies 0.55*al ahead of the last point, and the two base corners lie al
                // behind it at ±0.55 rad; with pu=1, al=18, so the tip is 9.9 px ahead.
                dPath.moveTo(hx + (float) Math.cos(ang) * al * .55f, hy + (float) Math.sin(ang) * al * .55f);
                dPath.lineTo(hx - (float) Math.cos(ang - sp) * al, hy - (float) Math.sin(ang - sp) * al);
                dPath.lineTo(hx - (float) Math.cos(ang + sp) * al, hy - (float) Math.sin(ang + sp) * al);
                dPath.close();
                dStroke.setColor(0x99000000); dStroke.setStrokeWidth(3f * pu); cv.drawPath(dPath, dStroke);
                dFill.setStyle(Paint.Style.FILL); dFill.setColor(color); cv.drawPath(dPath, dFill);
            }
            return;
        }
        // Area type: closing the path joins the last point back to the first.
        dPath.close();
        // Keeps the colour's RGB and replaces its alpha byte with 0x4D, about 30% opacity.
        dFill.setStyle(Paint.Style.FILL); dFill.setColor((color & 0x00FFFFFF) | 0x4D000000);
        cv.drawPath(dPath, dFill);                          // readable tint inside the zone
        if (selected) { dStroke.setColor(0xFFFFFFFF); dStroke.setStrokeWidth(6f * pu); cv.drawPath(dPath, dStroke); }
        dStroke.setColor(0x99000000); dStroke.setStrokeWidth(4f * pu); cv.drawPath(dPath, dStroke);
        dStroke.setColor(color); dStroke.setStrokeWidth(2.4f * pu);
        dStroke.setPathEffect(new DashPathEffect(new float[]{9f * pu, 6f * pu}, 0));
        cv.drawPath(dPath, dStroke);
        dStroke.setPathEffect(null);
    }

    // ------------------------------------------------------------------
    // Marker callout (live map)
    // ------------------------------------------------------------------

    /** Draws a pill-shaped name callout horizontally centered at cx, with its top at top. */
    static synchronized void label(Canvas cv, String s, float cx, float top, float ts) {
        if (s == null || s.isEmpty()) return;
        // Names longer than 22 characters are cut to 21 plus an ellipsis, 22 in total.
        if (s.length() > 22) s = s.substring(0, 21) + "\u2026";
        text.setTypeface(Typeface.DEFAULT_BOLD); text.setTextAlign(Paint.Align.CENTER); text.setTextSize(ts);
        // The pill is 1.45*ts tall with 0.45*ts of padding on each side; a corner radius of half
        // the height makes its ends fully round.
        float tw = text.measureText(s), ph = ts * 1.45f, pw = tw + ts * 0.9f;
        fill.setColor(0xD90E1114);
        cv.drawRoundRect(new RectF(cx - pw / 2, top, cx + pw / 2, top + ph), ph / 2, ph / 2, fill);
        text.setColor(0xFFFFFFFF);
        // ascent is negative, so subtracting (descent+ascent)/2 from the pill's middle puts the
        // baseline where the glyphs are vertically centered.
        cv.drawText(s, cx, top + ph / 2 - (text.descent() + text.ascent()) / 2f, text);
    }

    // ------------------------------------------------------------------
    // PNG export
    // ------------------------------------------------------------------
    /** Renders header, board and legend onto one bitmap. */
    static synchronized Bitmap render(Mission m, Bitmap base, int maxDim) {
        // Falls back to the paper board when the mission has no image or the bitmap could not be
        // supplied.
        boolean paper = !m.hasImage() || base == null;
        float w = paper ? Mission.BLANK_W : m.imageW, h = paper ? Mission.BLANK_H : m.imageH;
        // Fits the longer side to maxDim: a paper board (800x1000) with maxDim 2000 gives s=2, a
        // 1600x2000 board, pu=4 and a 216-pixel header.
        float s = maxDim / Math.max(w, h);
        int bw = Math.round(w * s), bh = Math.round(h * s);
        float pu = bw / 400f;
        int headerH = Math.round(54 * pu);

        List<Objective> os = m.objectives;
        // More than five objectives use two legend columns; with 7 objectives, rows per column =
        // (7+1)/2 = 4.
        int cols = os.size() > 5 ? 2 : 1;
        int rowH = Math.round(30 * pu);
        int legendH = os.isEmpty() ? 0
                : Math.round(30 * pu) + ((os.size() + cols - 1) / cols) * rowH + Math.round(10 * pu);
        // Total height is header + board + legend + a 20 pu footer strip.
        Bitmap out = Bitmap.createBitmap(bw, headerH + bh + legendH + Math.round(20 * pu),
                Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        cv.drawColor(0xFF0E1114);

        // Header band
        fill.setColor(0xFF161B20); cv.drawRect(0, 0, bw, headerH, fill);
        // 3 pu accent strip along the bottom edge of the header.
        fill.setColor(0xFFFFC400); cv.drawRect(0, headerH - 3 * pu, bw, headerH, fill);
        Icons.draw(cv, Icons.MAP, 26 * pu, headerH / 2f - 1.5f * pu, 26 * pu, 0xFFFFC400, 0xFF161B20);
        text.setTypeface(Typeface.DEFAULT_BOLD); text.setTextAlign(Paint.Align.LEFT);
        text.setColor(0xFFFFFFFF); text.setTextSize(19 * pu);
        cv.drawText(ellipsize(m.name, text, bw - 60 * pu), 48 * pu, headerH / 2f - 1 * pu, text);
        text.setTypeface(Typeface.DEFAULT); text.setColor(0xFF9AA6B2); text.setTextSize(11 * pu);
        // Mentions sectors only when the grid is actually drawn, which is the same condition
        // passed to drawBoard below.
        cv.drawText(os.size() + (os.size() == 1 ? " objetivo" : " objetivos")
                + ((m.grid || paper) ? " · setores A1, B2…" : ""), 48 * pu, headerH / 2f + 14 * pu, text);

        // Board + drawings + labels, clipped to the board area
        cv.save();
        // Clipping keeps markers and callouts near the board edge from spilling into the header or
        // legend.
        cv.clipRect(0, headerH, bw, headerH + bh);
        if (!paper) {
            Matrix mx = new Matrix();
            // The image is scaled by its own pixel width to the board width, which does not depend
            // on s or imageW.
            float sc = bw / (float) base.getWidth();
            mx.postScale(sc, sc); mx.postTranslate(0, headerH);
            cv.drawBitmap(base, mx, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        // Paper boards always get the grid; image boards only when m.grid is set.
        drawBoard(cv, s, 0, headerH, w, h, pu, paper, m.grid || paper);
        drawDrawings(cv, m.drawings, s, 0, headerH, w, h, pu, -1);
        float markerR = 15f * pu;
        // All markers are drawn before any callout, so no marker covers a neighbour's name.
        for (Objective o : os) if (o.hasImagePos())
            Icons.marker(cv, o.symbol, (float) (o.x * bw), (float) (headerH + o.y * bh), markerR,
                    MissionUi.teamColor(o.team), false, false);
        for (int i = 0; i < os.size(); i++) {
            Objective o = os.get(i);
            if (!o.hasImagePos()) continue;
            // Each callout's top sits one marker radius plus 3 pu below the marker's position.
            label(cv, o.name, (float) (o.x * bw), (float) (headerH + o.y * bh) + markerR + 3 * pu, 10 * pu);
        }
        cv.restore();

        if (!os.isEmpty()) {
            float ly = headerH + bh + 10 * pu;
            text.setTypeface(Typeface.DEFAULT_BOLD); text.setTextAlign(Paint.Align.LEFT);
            text.setColor(0xFFFFC400); text.setTextSize(11 * pu);
            cv.drawText("OBJETIVOS", 14 * pu, ly + 12 * pu, text);
            float cw = (bw - 14 * pu) / cols;
            for (int i = 0; i < os.size(); i++) {
                Objective o = os.get(i);
                // The legend fills column by column: with 7 objectives and 4 rows per column, i=5
                // lands in column 1, row 1.
                int cc = i / ((os.size() + cols - 1) / cols), rr = i % ((os.size() + cols - 1) / cols);
                float cx = 14 * pu + cc * cw, cy = ly + 22 * pu + rr * rowH;
                Icons.marker(cv, o.symbol, cx + 11 * pu, cy + rowH / 2f, 11 * pu,
                        MissionUi.teamColor(o.team), false, false);
                text.setTypeface(Typeface.DEFAULT_BOLD); text.setColor(0xFFFFFFFF); text.setTextSize(12 * pu);
                // Only objectives placed on the board get a sector; sectorOf receives the same
                // paper flag as the board so its names match the drawn grid.
                String sec = o.hasImagePos() ? "  " + sectorOf(m, paper, o.x, o.y) : "";
                cv.drawText(ellipsize(o.name, text, cw - 70 * pu), cx + 28 * pu, cy + rowH / 2f - 1 * pu, text);
                text.setTypeface(Typeface.DEFAULT); text.setColor(0xFF9AA6B2); text.setTextSize(9.5f * pu);
                // Maps the team constant to its display name; any other value is shown as the
                // all-teams name.
                String team = o.team == Objective.TEAM_BLUE ? "Azul"
                        : o.team == Objective.TEAM_YELLOW ? "Amarela" : "Todas";
                cv.drawText(ellipsize(Objective.SYMBOL_NAMES[o.symbol] + " · " + team
                        + sec, text, cw - 40 * pu), cx + 28 * pu, cy + rowH / 2f + 11 * pu, text);
            }
        }
        text.setTypeface(Typeface.DEFAULT); text.setTextAlign(Paint.Align.RIGHT);
        text.setColor(0xFF5D6874);
        text.setTextSize(9 * pu);
        // Footer text is right-aligned near the bottom-right corner, inside the 20 pu strip.
        cv.drawText("Games Zalsario Brasil", bw - 10 * pu, out.getHeight() - 7 * pu, text);
        return out;
    }

    private static String ellipsize(String s, Paint p, float maxW) {
        // Text that already fits is returned unchanged.
        if (p.measureText(s) <= maxW) return s;
        while (s.length() > 1 && p.measureText(s + "\u2026") > maxW) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }
}
