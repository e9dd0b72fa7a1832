package com.zalsario.dominacao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zalsario.dominacao.core.mission.Drawing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tactical map editor/viewer: shows a field image, a blank board or a geo
 * grid, pans/zooms, draws POI markers, freehand drawings and live team dots.
 *
 * Coordinate model: "world" units are the image natural pixels for imported
 * maps, and metres for blank / geo maps. World origin is the top-left
 * corner, x→right, y→down.
 *
 * Gestures: one-finger drag pans the map, two fingers pinch-zoom. Long-press
 * a marker to drag it (when editable); tap a marker to select. Markers and
 * dots are screen-scaled so they stay tappable at any zoom.
 */
public class MissionMapView extends View {

    public interface Listener {
        /** Marker dragged to a new position (world coords). */
        void onMarkerMoved(String id, float wx, float wy);
        /** Empty map tapped (world coords). */
        void onMapTap(float wx, float wy);
        /** Marker tapped (selection). */
        void onMarkerTap(String id);
    }

    /** Drawing callbacks (freehand shapes over the map). */
    public interface DrawListener {
        /** A freehand stroke ended; points are world coords. */
        void onStroke(float[] pointsWorld);
        /** A drawing was tapped. */
        void onDrawingTap(int index);
    }

    /** Marker shapes. */
    public static final int SHAPE_CIRCLE = 0, SHAPE_SQUARE = 1, SHAPE_DIAMOND = 2;

    /**
     * A POI marker. Markers without a symbol render as plain shapes
     * (circle/square/diamond) with a letter; markers with a symbol render as
     * icons, optionally with a coverage-radius halo.
     */
    public static final class Marker {
        public String id;
        public float wx, wy;            // world coords
        public String letter;
        public int fill;                // background
        public int textColor = 0xFFFFFFFF;
        public int shape;               // SHAPE_*
        public String label;
        public boolean dim;             // dimmed
        public boolean selected;
        public boolean locked;          // show lock badge
        public boolean done;            // show captured tick
        public int symbol = -1;         // Icons symbol, or -1
        public float radiusWorld = Float.NaN; // coverage radius in world units
    }

    /** A live team dot (or the device's own location, me = true). */
    public static final class Dot {
        public float wx, wy;
        public float accWorld = Float.NaN; // accuracy radius in world units
        public int color;
        public String label;
        public boolean stale;
        public boolean me;         // drawn on top and larger
    }

    private Bitmap image;
    private boolean blank;          // blank board (no image)
    private boolean geo;            // world units are meters (geo area)
    private float worldW = 1, worldH = 1;
    /** Field top/bottom inset (px) used to fit it into the map pane. */
    private float padTop, padBottom;
    private float metersPerUnit = Float.NaN, northAngle = Float.NaN;
    /** Geo area origin (world units). */
    private float boundsMinX, boundsMinY;
    private boolean grid;

    private List<Marker> markers = new java.util.ArrayList<>();
    private List<Dot> dots = new java.util.ArrayList<>();

    private Listener listener;
    private DrawListener drawListener;
    private boolean drawMode;
    private int drawType, drawColor;
    private List<Drawing> drawings = new java.util.ArrayList<>();
    private int selectedDrawing = -1;
    /**
     * Screen-pixel x,y pairs of the stroke in progress.
     */
    private final ArrayList<Float> stroke = new ArrayList<>();
    private boolean strokeCancelled;
    private boolean twoFinger;
    /**
     * Pinch centroid from the previous event, used for the two-finger pan.
     */
    private float lastFx, lastFy;
    private boolean editable;

    // View transform: out = world * scale + (tx, ty)
    private float scale = 1f, tx = 0f, ty = 0f;
    /**
     * False until a fit() has run with a real view size. onDraw fits lazily when it is false.
     */
    private boolean fitted;
    private final float density;

    private final Paint pImage = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLabelBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pGrid = new Paint();
    private final Paint pGridText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();

    // Screen-space marker geometry
    private final float markerR;    // screen radius (px)

    // Interaction state
    private String dragging;
    private float dragWx, dragWy;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public MissionMapView(Context ctx) { this(ctx, null); }

    public MissionMapView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        density = getResources().getDisplayMetrics().density;
        markerR = 21 * density;
        pStroke.setStyle(Paint.Style.STROKE);
        pText.setTextAlign(Paint.Align.CENTER);
        pText.setTypeface(Typeface.DEFAULT_BOLD);
        pText.setTextSize(markerR * 0.95f);
        pLabel.setTextAlign(Paint.Align.CENTER);
        pLabel.setTypeface(Typeface.DEFAULT_BOLD);
        pLabel.setTextSize(12 * density);
        pLabel.setColor(0xFFFFFFFF);
        pLabelBg.setColor(0xCC0E1114);
        pGrid.setColor(0xFF34503F);
        pGrid.setStrokeWidth(Math.max(1f, density));
        pGridText.setColor(0xFF6F7C88);
        pGridText.setTextSize(10 * density);

        scaleDetector = new ScaleGestureDetector(ctx,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    zoomAt(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                    return true;
                }
            });
        gestureDetector = new GestureDetector(ctx,
            new GestureDetector.SimpleOnGestureListener() {
                // Returning true on down lets GestureDetector deliver the scroll, tap and
                // long-press that follow.
                @Override public boolean onDown(MotionEvent e) { return true; }

                @Override public boolean onScroll(MotionEvent d1, MotionEvent d2, float dx, float dy) {
                    // While a marker is being dragged, scrolling must not pan the map underneath
                    // it.
                    if (dragging == null) {
                        tx -= dx; ty -= dy;
                        clamp();
                        invalidate();
                    }
                    return true;
                }

                // Confirmed only when no second tap follows, so a double tap zooms and selects or
                // places nothing.
                @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                    String hit = hitMarker(e.getX(), e.getY());
                    if (listener != null) {
                        if (hit != null) listener.onMarkerTap(hit);
                        else {
                            int d = drawListener == null ? -1
                                : hitDrawing(e.getX(), e.getY());
                            if (d >= 0) drawListener.onDrawingTap(d);
                            else listener.onMapTap(toWorldX(e.getX()), toWorldY(e.getY()));
                        }
                    }
                    return true;
                }

                @Override public boolean onDoubleTap(MotionEvent e) {
                    zoomAt(2f, e.getX(), e.getY());
                    return true;
                }

                @Override public void onLongPress(MotionEvent e) {
                    if (!editable) return;
                    String hit = hitMarker(e.getX(), e.getY());
                    if (hit != null) {
                        dragging = hit;
                        // The drag position is seeded at the press point, so the marker follows
                        // the finger before the first MOVE arrives.
                        dragWx = toWorldX(e.getX());
                        dragWy = toWorldY(e.getY());
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        invalidate();
                    }
                }
            });
    }

    // ---- public API ----

    public void setListener(Listener l) { this.listener = l; }

    public void setDrawListener(DrawListener l) { this.drawListener = l; }

    public void setDrawings(List<Drawing> shapes, int sel) {
        // The list is kept, not copied. Later changes to it show up on the next redraw.
        this.drawings = shapes;
        this.selectedDrawing = sel;
        invalidate();
    }

    /** Enter/leave drawing mode (freehand over the map). */
    public void setDrawMode(boolean on, int type, int color) {
        this.drawMode = on;
        this.drawType = type;
        this.drawColor = color;
        // Switching mode drops any half-drawn stroke.
        stroke.clear();
        invalidate();
    }

    public void setEditable(boolean e) { this.editable = e; }

    /** Load a field (image-natural coords). */
    public void setImage(Bitmap b, int imageWPx, int imageHPx) {
        image = b; geo = false; blank = false;
        worldW = imageWPx; worldH = imageHPx;
        fitted = false;
        invalidate();
    }

    /** Blank tactical board in meters. */
    public void setBlank(int widthMeters, int heightMeters) {
        image = null; geo = false; blank = true;
        worldW = widthMeters; worldH = heightMeters;
        // A blank board has no geo reference, so the scale bar and north arrow are hidden.
        metersPerUnit = Float.NaN; northAngle = Float.NaN;
        fitted = false;
        invalidate();
    }

    /** Show the grid over an uploaded image. */
    public void setGrid(boolean on) { this.grid = on; invalidate(); }

    /** Top/bottom chrome overlap to fit the field into the visible middle. */
    public void setFitPadding(float topPx, float bottomPx) {
        this.padTop = topPx; this.padBottom = bottomPx;
        fitted = false;
        invalidate();
    }

    /** Geo area mode: world units are meters, origin at the area bounds. */
    public void setGeoArea(float westWorld, float southWorld,
                           float eastWorld, float northWorld) {
        image = null; geo = true; blank = false;
        metersPerUnit = 1f; northAngle = 0f;
        this.boundsMinX = westWorld;
        this.boundsMinY = southWorld;
        // Each side is at least 40 m. This keeps fit() from dividing by a tiny or negative extent.
        worldW = Math.max(40f, eastWorld - westWorld);
        worldH = Math.max(40f, northWorld - southWorld);
        fitted = false;
        invalidate();
    }

    public void setGeoReference(float metersPerUnit, float northAngleDeg) {
        this.metersPerUnit = metersPerUnit;
        this.northAngle = northAngleDeg;
        invalidate();
    }

    /**
     * The list is kept, not copied. Every marker must have a non-null id.
     */
    public void setMarkers(List<Marker> m) { this.markers = m; invalidate(); }

    public void setDots(List<Dot> d) { this.dots = d; invalidate(); }

    public float worldW() { return worldW; }
    public float worldH() { return worldH; }

    /**
     * Fit the whole field to the map pane. Uses the visible band between the
     * top/bottom padding; if that band is too small, the whole height is used.
     */
    public void fit() {
        // Before layout the width is 0. Staying unfitted lets onSizeChanged or onDraw retry.
        if (getWidth() == 0) { fitted = false; return; }
        float margin = 12 * density;
        float availH = getHeight() - padTop - padBottom - 2 * margin;
        // When the chrome leaves less than 40% of the height, the padding is ignored. Example with
        // density 1: height 800 and 300/300 padding give 176, which is under 320, so 776 is used.
        if (availH < getHeight() * 0.4f) availH = getHeight() - 2 * margin;
        scale = Math.min((getWidth() - 2 * margin) / worldW, availH / worldH);
        float ox = geo ? boundsMinX : 0, oy = geo ? boundsMinY : 0;
        // In geo mode the bounds origin is subtracted, so world point (boundsMinX, boundsMinY)
        // lands at the fitted corner rather than world 0.
        tx = (getWidth() - worldW * scale) / 2f - ox * scale;
        ty = margin + padTop + (availH - worldH * scale) / 2f - oy * scale;
        fitted = true;
        invalidate();
    }

    /** Center the view on a world point at the current scale. */
    public void centerOn(float wx, float wy) {
        tx = getWidth() / 2f - wx * scale;
        ty = getHeight() / 2f - wy * scale;
        clamp();
        invalidate();
    }

    // ---- transform ----

    private float minScale() {
        // The field can shrink to 40% of the size that would fit it whole in the view.
        return Math.min(getWidth() / worldW, getHeight() / worldH) * 0.4f;
    }

    private float maxScale() {
        // Geo maps allow a deeper zoom.
        return geo ? 40 * density : 8 * density;
    }

    private void zoomAt(float factor, float fx, float fy) {
        // Zoom is limited between minScale() and maxScale(), so k can be 1 when already at a
        // limit.
        float s = Math.max(minScale(), Math.min(maxScale(), scale * factor));
        float k = s / scale;
        // Keeps the world point under the focus fixed. Example: scale 2, tx 0, fx 100, factor 2
        // gives s 4, k 2 and tx -100; world x under fx is 50 both before and after.
        tx = fx - (fx - tx) * k;
        ty = fy - (fy - ty) * k;
        scale = s;
        clamp();
        invalidate();
    }

    /** Keep the field from drifting off-screen (≥ 80 dp of it stays). */
    private void clamp() {
        float ox = geo ? boundsMinX : 0, oy = geo ? boundsMinY : 0;
        // Field edges in screen pixels, including the geo origin offset, so the 80 dp rule applies
        // to the real field bounds.
        float left = tx + ox * scale, right = tx + (ox + worldW) * scale;
        float top = ty + oy * scale, bottom = ty + (oy + worldH) * scale;
        float keep = 80 * density;
        if (right < keep) tx += keep - right;
        if (left > getWidth() - keep) tx -= left - (getWidth() - keep);
        if (bottom < keep) ty += keep - bottom;
        if (top > getHeight() - keep) ty -= top - (getHeight() - keep);
    }

    public float toWorldX(float sx) { return (sx - tx) / scale; }
    public float toWorldY(float sy) { return (sy - ty) / scale; }
    private float sx(float wx) { return wx * scale + tx; }
    private float sy(float wy) { return wy * scale + ty; }

    private String hitMarker(float ex, float ey) {
        // Hits count within 1.6 marker radii in screen pixels, and the nearest marker wins. No
        // marker in range returns null.
        float best = markerR * 1.6f;
        String hit = null;
        for (Marker m : markers) {
            float d = (float) Math.hypot(sx(m.wx) - ex, sy(m.wy) - ey);
            if (d < best) { best = d; hit = m.id; }
        }
        return hit;
    }

    /** Topmost drawing under the finger (polygon fill or near a stroke). */
    private int hitDrawing(float ex, float ey) {
        float tol = 16f * density;
        // Walks from the last drawing down, so the topmost one wins when drawings overlap.
        for (int i = drawings.size() - 1; i >= 0; i--) {
            Drawing dr = drawings.get(i);
            int n = dr.pointCount();
            float[] poly = new float[n * 2];
            for (int j = 0; j < n; j++) {
                // Drawing points are multiplied by worldW/worldH here, then projected to screen
                // pixels, so hit testing runs in screen space with a fixed 16 dp tolerance.
                poly[j * 2] = sx(dr.pts[j * 2] * worldW);
                poly[j * 2 + 1] = sy(dr.pts[j * 2 + 1] * worldH);
            }
            // Only type 2 is tested for a hit on its interior. Every other type counts as hit only
            // near one of its segments.
            if (dr.type == 2
                    && Drawing.inside(poly, ex, ey)) return i;
            for (int j = 0; j + 1 < n; j++) {
                if (Drawing.segDist2(ex, ey,
                        poly[j * 2], poly[j * 2 + 1], poly[j * 2 + 2], poly[j * 2 + 3])
                        < tol * tol) return i;
            }
        }
        return -1;
    }

    // ---- freehand drawing (one-finger stroke; 2 fingers = pan/zoom) ----

    private boolean drawTouch(MotionEvent e) {
        int action = e.getActionMasked();
        // Once a second finger lands, twoFinger holds the whole rest of the gesture in this
        // branch, even after the count drops back to one.
        if (e.getPointerCount() > 1 || twoFinger) {
            // A second finger drops the stroke and switches to pan/zoom until
            // the gesture ends.
            if (!twoFinger) { twoFinger = true; stroke.clear(); }
            scaleDetector.onTouchEvent(e);
            // On POINTER_UP the lifting finger is still reported at getActionIndex(). Skipping it
            // keeps the centroid on the fingers that remain, so the next MOVE does not jump.
            int drop = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
            float cx = 0, cy = 0;
            int n = 0;
            for (int i = 0; i < e.getPointerCount(); i++) {
                if (i == drop) continue;
                cx += e.getX(i); cy += e.getY(i); n++;
            }
            if (n > 0) { cx /= n; cy /= n; }
            // Pan only while at least two fingers move. lastFx/lastFy are updated on every event,
            // so a change in finger count never turns into a pan step.
            if (action == MotionEvent.ACTION_MOVE && n > 1) {
                tx += cx - lastFx; ty += cy - lastFy;
                clamp();
            }
            lastFx = cx; lastFy = cy;
            // twoFinger stays set until every finger is up. A finger left on the glass after a
            // pinch therefore never starts a new stroke.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                twoFinger = false;
            }
            invalidate();
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                stroke.clear();
                addStroke(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Historical samples batched into one MOVE are added too, so fast strokes keep
                // their shape.
                for (int i = 0; i < e.getHistorySize(); i++) {
                    addStroke(e.getHistoricalX(i), e.getHistoricalY(i));
                }
                addStroke(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_UP:
                addStroke(e.getX(), e.getY());
                finishStroke();
                break;
            case MotionEvent.ACTION_CANCEL:
                stroke.clear();
                break;
        }
        invalidate();
        return true;
    }

    private void addStroke(float x, float y) {
        int n = stroke.size();
        if (n >= 2) {
            float dx = stroke.get(n - 2) - x, dy = stroke.get(n - 1) - y;
            // Points closer than 2 dp to the previous one are skipped. This keeps the buffer small
            // on dense MOVE history.
            if (Math.hypot(dx, dy) < 2 * density) return; // dedupe tiny moves
        }
        stroke.add(x);
        stroke.add(y);
    }

    private void finishStroke() {
        int n = stroke.size() / 2;
        float[] pts = new float[n * 2];
        // The buffer is copied before it is cleared, because the live preview in onDraw reads the
        // same list.
        for (int i = 0; i < pts.length; i++) pts[i] = stroke.get(i);
        stroke.clear();
        // Accidental tap (barely moved): ignore.
        float len = 0;
        for (int i = 1; i < n; i++) {
            len += (float) Math.hypot(pts[i * 2] - pts[i * 2 - 2],
                                      pts[i * 2 + 1] - pts[i * 2 - 1]);
        }
        // Strokes shorter than 24 dp of path length are dropped. The buffer is already cleared
        // even when there is no listener.
        if (len < 24 * density || drawListener == null) return;
        // Simplify the stroke, then convert to world coords clamped to the field.
        float[] s = Drawing.simplify(pts, 3 * density);
        float[] world = new float[s.length];
        // In geo mode the field starts at boundsMinX/boundsMinY rather than 0.
        float ox = geo ? boundsMinX : 0, oy = geo ? boundsMinY : 0;
        for (int i = 0; i < s.length / 2; i++) {
            // Stroke points are clamped into the field, ox..ox+worldW and oy..oy+worldH.
            world[i * 2] = Math.max(ox, Math.min(ox + worldW, toWorldX(s[i * 2])));
            world[i * 2 + 1] = Math.max(oy, Math.min(oy + worldH, toWorldY(s[i * 2 + 1])));
        }
        drawListener.onStroke(world);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (drawMode) return drawTouch(e);
        // Marker drag mode
        if (dragging != null) {
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // The first clamp keeps a dragged marker inside 0..worldW / 0..worldH. Geo mode
                // overwrites it with the raw position, because there the world origin is
                // boundsMinX/boundsMinY rather than 0.
                dragWx = Math.max(0, Math.min(worldW, toWorldX(e.getX())));
                dragWy = Math.max(0, Math.min(worldH, toWorldY(e.getY())));
                if (geo) {
                    dragWx = toWorldX(e.getX());
                    dragWy = toWorldY(e.getY());
                }
                invalidate();
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                String id = dragging;
                dragging = null;
                // CANCEL ends the drag without reporting a move, so the marker returns to its
                // stored wx/wy. Only UP commits the dragged position.
                if (listener != null && e.getActionMasked() == MotionEvent.ACTION_UP) {
                    listener.onMarkerMoved(id, dragWx, dragWy);
                }
                invalidate();
                return true;
            }
        }
        scaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);
        return true;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refit only when not fitted yet or on the first layout, so the
        // user's pan/zoom survives later size changes.
        if (!fitted || oldw == 0) fit();
    }

    @Override protected void onDraw(Canvas c) {
        if (!fitted) fit();
        c.drawColor(geo ? 0xFF15241C : 0xFF0B0E11);

        if (image != null) {
            matrix.reset();
            // The bitmap may be smaller than the image's natural size. This factor maps bitmap
            // pixels to natural-pixel world units. Example: natural width 4000, bitmap width 1000,
            // scale 0.25 gives k = 1.
            float k = scale * (worldW / image.getWidth());
            matrix.postScale(k, k);
            matrix.postTranslate(tx, ty);
            c.drawBitmap(image, matrix, pImage);
            // Optional grid over the image.
            if (grid) MapRenderer.drawBoard(c, scale, tx, ty, worldW, worldH, density, false, true);
        } else if (blank) {
            MapRenderer.drawBoard(c, scale, tx, ty, worldW, worldH, density, true, true);
        } else if (geo) {
            drawGrid(c);
        }

        if (!drawings.isEmpty()) {
            MapRenderer.drawDrawings(c, drawings, scale, tx, ty, worldW, worldH, density, selectedDrawing);
        }
        // Live preview of the stroke in progress.
        if (stroke.size() >= 4) {
            float[] live = new float[stroke.size()];
            for (int i = 0; i < live.length; i++) live[i] = stroke.get(i);
            MapRenderer.drawShape(c, drawType, drawColor, live, density, false);
        }

        // 1) Coverage halos under everything. Skipped when they'd be
        //    smaller than the marker itself.
        for (Marker m : markers) {
            if (Float.isNaN(m.radiusWorld) || m.dim) continue;
            float r = m.radiusWorld * scale;
            // Halos are drawn only when their screen radius exceeds 1.2 marker radii. Dimmed
            // markers get none.
            if (r < markerR * 1.2f) continue;
            // The marker's RGB is kept and only the alpha is replaced, giving a translucent fill
            // and a stronger outline.
            pFill.setColor((m.fill & 0xFFFFFF) | 0x22000000);
            c.drawCircle(sx(m.wx), sy(m.wy), r, pFill);
            pStroke.setColor((m.fill & 0xFFFFFF) | 0x88000000);
            pStroke.setStrokeWidth(1.5f * density);
            c.drawCircle(sx(m.wx), sy(m.wy), r, pStroke);
        }

        // 2) Team dots under the markers so they never hide a POI; the own
        //    position is drawn last.
        for (Dot d : dots) {
            if (!d.me) drawDot(c, d);
        }

        // 3) POI markers. Up to 12 markers are always labeled; denser fields
        //    label only selected markers.
        boolean labelAll = markers.size() <= 12;
        for (Marker m : markers) {
            float px = sx(m.wx), py = sy(m.wy);
            // Every marker needs a non-null id, since equals is called on it.
            boolean drag = m.id.equals(dragging);
            if (drag) { px = sx(dragWx); py = sy(dragWy); }
            drawMarker(c, m, px, py, labelAll || m.selected);
        }

        // 4) Own position on top of everything.
        for (Dot d : dots) {
            if (d.me) drawDot(c, d);
        }

        drawNorthAndScale(c);
    }

    private void drawMarker(Canvas c, Marker m, float px, float py, boolean showLabel) {
        if (m.symbol >= 0) {
            // Icon marker, enlarged while selected or dragged.
            float r = markerR * (m.selected ? 1.12f : 1f) * (m.id.equals(dragging) ? 1.25f : 1f);
            Icons.marker(c, m.symbol, px, py, r, m.fill, m.selected, m.dim);
            if (m.done) {
                pFill.setColor(0xFF2E9E5B);
                c.drawCircle(px + r * 0.75f, py - r * 0.75f, r * 0.42f, pFill);
                Icons.draw(c, Icons.CHECK, px + r * 0.75f, py - r * 0.75f,
                        r * 0.6f, 0xFFFFFFFF, 0xFF2E9E5B);
            }
            if (showLabel) {
                MapRenderer.label(c, m.label, px, py + r + 5 * density, 12 * density);
            }
            return;
        }
        float r = markerR * (m.selected ? 1.18f : 1f);
        int fill = m.dim ? 0xFF4A535C : m.fill;
        // Shadow
        pFill.setColor(0x66000000);
        shape(m.shape, px + 2 * density, py + 3 * density, r);
        c.drawPath(path, pFill);
        // Body
        pFill.setColor(fill);
        shape(m.shape, px, py, r);
        c.drawPath(path, pFill);
        // Outline: white when selected, grey when locked.
        pStroke.setColor(m.selected ? 0xFFFFFFFF : 0xCC0E1114);
        // A locked outline overrides the white selected outline.
        if (m.locked) pStroke.setColor(0xFF8A96A3);
        pStroke.setStrokeWidth((m.selected ? 4 : 2) * density);
        c.drawPath(path, pStroke);
        // Letter or captured tick
        if (m.done) {
            pStroke.setColor(0xFFFFFFFF);
            pStroke.setStrokeWidth(3.2f * density);
            path.reset();
            path.moveTo(px - r * 0.45f, py);
            path.lineTo(px - r * 0.10f, py + r * 0.38f);
            path.lineTo(px + r * 0.5f, py - r * 0.4f);
            c.drawPath(path, pStroke);
        } else {
            pText.setColor(m.dim ? 0xFFB8C0C8 : m.textColor);
            // Offsetting the baseline by half of ascent plus descent centres the letter vertically
            // on py.
            c.drawText(m.letter, px, py - (pText.descent() + pText.ascent()) / 2f, pText);
        }
        if (m.locked) {
            pFill.setColor(0xFF8A96A3);
            c.drawCircle(px + r * 0.8f, py - r * 0.8f, r * 0.32f, pFill);
        }
        // In-map label below the marker.
        if (showLabel && m.label != null && !m.label.isEmpty()) {
            // Cap the label: one long name must not paint across the whole map.
            String shown = m.label.length() > 18
                ? m.label.substring(0, 17) + "…" : m.label;
            float tw = pLabel.measureText(shown) + 10 * density;
            float ly = py + r + 6 * density;
            rect.set(px - tw / 2f, ly, px + tw / 2f, ly + 17 * density);
            c.drawRoundRect(rect, 4 * density, 4 * density, pLabelBg);
            c.drawText(shown, px, ly + 13 * density, pLabel);
        }
    }

    private void shape(int kind, float cx, float cy, float r) {
        path.reset();
        switch (kind) {
            case SHAPE_SQUARE:
                path.addRect(cx - r * 0.88f, cy - r * 0.88f, cx + r * 0.88f, cy + r * 0.88f,
                        Path.Direction.CW);
                break;
            case SHAPE_DIAMOND:
                path.moveTo(cx, cy - r * 1.15f);
                path.lineTo(cx + r * 1.15f, cy);
                path.lineTo(cx, cy + r * 1.15f);
                path.lineTo(cx - r * 1.15f, cy);
                path.close();
                break;
            default: // circle
                path.addCircle(cx, cy, r, Path.Direction.CW);
                break;
        }
    }

    private void drawDot(Canvas c, Dot d) {
        float px = sx(d.wx), py = sy(d.wy);
        // The accuracy circle scales with zoom; the dot itself stays a fixed size in dp.
        if (!Float.isNaN(d.accWorld)) {
            float ar = d.accWorld * scale;
            pFill.setColor(d.stale ? 0x1F8A96A3 : ((d.color & 0xFFFFFF) | 0x2A000000));
            c.drawCircle(px, py, ar, pFill);
            pStroke.setColor(d.stale ? 0x668A96A3 : ((d.color & 0xFFFFFF) | 0x77000000));
            pStroke.setStrokeWidth(1.2f * density);
            c.drawCircle(px, py, ar, pStroke);
        }
        float r = (d.me ? 9 : 7) * density;
        pFill.setColor(0xFFFFFFFF);
        c.drawCircle(px, py, r + 2.5f * density, pFill);
        pFill.setColor(d.stale ? 0xFF8A96A3 : d.color);
        c.drawCircle(px, py, r, pFill);
        if (d.label != null) {
            float tw = pLabel.measureText(d.label) + 8 * density;
            rect.set(px - tw / 2f, py - r - 21 * density, px + tw / 2f, py - r - 4 * density);
            c.drawRoundRect(rect, 4 * density, 4 * density, pLabelBg);
            c.drawText(d.label, px, py - r - 8 * density, pLabel);
        }
    }

    private void drawGrid(Canvas c) {
        // The grid step is the nice value nearest about 70 dp on screen, so line spacing stays
        // readable at any zoom.
        float step = niceStep(70 * density / scale); // meters
        float x0 = toWorldX(0), x1 = toWorldX(getWidth());
        float y0 = toWorldY(0), y1 = toWorldY(getHeight());
        for (float x = (float) Math.floor(x0 / step) * step; x <= x1; x += step) {
            // Every fifth line is major. This also works for negative positions, since -5 % 5 is
            // 0.
            boolean major = Math.round(x / step) % 5 == 0;
            pGrid.setColor(major ? 0xFF4E7A5E : 0xFF2C4436);
            c.drawLine(sx(x), 0, sx(x), getHeight(), pGrid);
        }
        for (float y = (float) Math.floor(y0 / step) * step; y <= y1; y += step) {
            boolean major = Math.round(y / step) % 5 == 0;
            pGrid.setColor(major ? 0xFF4E7A5E : 0xFF2C4436);
            c.drawLine(0, sy(y), getWidth(), sy(y), pGrid);
        }
        String txt = "MAPA GPS · grade " + (step >= 1000
            ? (Math.round(step / 1000) + " km") : (Math.round(step) + " m"));
        pGridText.setColor(0xFF9BC4A8);
        pGridText.setTextSize(11 * density);
        c.drawText(txt, getWidth() - pGridText.measureText(txt) - 10 * density,
            getHeight() - 10 * density, pGridText);
        // pGridText is shared with the scale bar, so its default size is restored here.
        pGridText.setTextSize(10 * density);
    }

    /**
     * Rounds up or down to 1, 2, 5 or 10 times a power of ten. Example: 280 gives p 100, f 2.8, so
     * 200. The input must be positive.
     */
    private static float niceStep(float minStepMeters) {
        float p = (float) Math.pow(10, Math.floor(Math.log10(minStepMeters)));
        float f = minStepMeters / p;
        float n = f < 1.5f ? 1 : f < 3.5f ? 2 : f < 7.5f ? 5 : 10;
        return n * p;
    }

    private void drawNorthAndScale(Canvas c) {
        float pad = 12 * density;
        // Scale bar, when meters per world unit are known.
        if (!Float.isNaN(metersPerUnit) && metersPerUnit > 0) {
            float pxPerMeter = scale / metersPerUnit;
            // Example with density 1: scale 2 px per unit and 0.5 m per unit give 4 px/m. 90/4 is
            // 22.5 m, which becomes 20 m, drawn as an 80 px bar.
            float barMeters = niceStep(90 * density / pxPerMeter);
            float wPx = barMeters * pxPerMeter;
            float y = getHeight() - pad;
            pStroke.setColor(0xFFFFFFFF);
            pStroke.setStrokeWidth(3 * density);
            c.drawLine(pad, y, pad + wPx, y, pStroke);
            c.drawLine(pad, y - 6 * density, pad, y, pStroke);
            c.drawLine(pad + wPx, y - 6 * density, pad + wPx, y, pStroke);
            String txt = barMeters >= 1000 ? String.format(Locale.US, "%.0f km", barMeters / 1000f)
                : Math.round(barMeters) + " m";
            pGridText.setColor(0xFFFFFFFF);
            pGridText.setTextSize(12 * density);
            c.drawText(txt, pad, y - 9 * density, pGridText);
            // Restores the constructor's grid text defaults for the next frame.
            pGridText.setColor(0xFF6F7C88);
            pGridText.setTextSize(10 * density);
        }
        // North arrow, when the orientation is known.
        if (!Float.isNaN(northAngle)) {
            float cx = getWidth() - pad - 16 * density;
            float cy = pad + 18 * density;
            float r = 14 * density;
            c.save();
            // northAngle is in degrees clockwise, about the arrow's centre. save/restore keeps the
            // rotation off later drawing.
            c.rotate(northAngle, cx, cy);
            path.reset();
            path.moveTo(cx, cy - r);
            path.lineTo(cx + 0.5f * r, cy + 0.6f * r);
            path.lineTo(cx, cy + 0.25f * r);
            path.lineTo(cx - 0.5f * r, cy + 0.6f * r);
            path.close();
            pFill.setColor(0xFFFF4D4D);
            c.drawPath(path, pFill);
            c.restore();
            pText.setColor(0xFFFFFFFF);
            pText.setTextSize(11 * density);
            c.drawText("N", cx, cy + r + 13 * density, pText);
            // pText is shared with the marker letters, so the marker text size is restored after
            // the "N".
            pText.setTextSize(markerR * 0.95f);
        }
    }
}
