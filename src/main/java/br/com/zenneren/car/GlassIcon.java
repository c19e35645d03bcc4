/*
 * Draws one outline icon, chosen by the kind string, as 1.8-unit rounded strokes in a single light
 * colour. onDraw finds the largest centred square in the view and scales a 32x32 grid onto it.
 * Every shape is therefore written in grid units, whatever the view's size. Any unrecognised kind
 * draws a circle holding a short vertical line and a dot.
 */
package br.com.zenneren.car;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Ícones vetoriais finos, desenhados em traço numa grade de 32 unidades. */
public final class GlassIcon extends View {
    /**
     * The kind is fixed at construction, so showing a different icon needs a new view.
     */
    private final String kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The icon is excluded from accessibility, so any label has to come from the surrounding
     * control.
     */
    public GlassIcon(Context context, String kind) { super(context); this.kind = kind; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    /**
     * Joins x,y pairs into one open polyline; line(c, 12, 29, 20, 29) draws a single segment.
     */
    private void line(Canvas canvas, float... points) { Path path = new Path(); path.moveTo(points[0], points[1]); for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]); canvas.drawPath(path, paint); }
    @Override protected void onDraw(Canvas canvas) {
        // For example, a 48x32 view gives size 32, an x offset of 8 and a scale of 1.
        super.onDraw(canvas); float size = Math.min(getWidth(), getHeight());
        // The save and restore pair keeps this translate and scale out of any later drawing.
        canvas.save(); canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f); canvas.scale(size / 32f, size / 32f);
        paint.setColor(0xFFF5F8FA); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case "voice": canvas.drawRoundRect(12, 3, 20, 20, 4, 4, paint); canvas.drawArc(7, 8, 25, 25, 0, 180, false, paint); line(canvas, 16, 25, 16, 29, 11, 29, 21, 29); break;
            // Starting at -55 degrees and sweeping 290 leaves a 70 degree gap centred at the top,
            // where the vertical stroke sits.
            case "power": canvas.drawArc(5, 5, 27, 27, -55, 290, false, paint); line(canvas, 16, 2, 16, 15); break;
            case "person": canvas.drawCircle(16, 9, 5, paint); canvas.drawArc(5, 18, 27, 36, 180, 180, false, paint); break;
            case "youtube": canvas.drawRoundRect(3, 7, 29, 25, 5, 5, paint); line(canvas, 13, 11, 22, 16, 13, 21, 13, 11); break;
            case "tv": canvas.drawRoundRect(4, 8, 28, 25, 3, 3, paint); line(canvas, 11, 3, 16, 8, 21, 3); line(canvas, 12, 29, 20, 29); break;
            // The bell body is built from a side polyline, a top arc and a base polyline; the last
            // arc is the clapper.
            case "bell": line(canvas, 7, 22, 9, 18, 9, 12); canvas.drawArc(9, 5, 23, 19, 180, 180, false, paint); line(canvas, 23, 12, 23, 18, 25, 22, 7, 22); canvas.drawArc(12, 23, 20, 29, 0, 180, false, paint); break;
            case "home": line(canvas, 4, 15, 16, 5, 28, 15); line(canvas, 8, 14, 8, 27, 13, 27, 13, 19, 19, 19, 19, 27, 24, 27, 24, 14); break;
            case "expand": line(canvas, 4, 12, 4, 4, 12, 4); line(canvas, 20, 4, 28, 4, 28, 12); line(canvas, 4, 20, 4, 28, 12, 28); line(canvas, 20, 28, 28, 28, 28, 20); break;
            case "previous": line(canvas, 21, 6, 11, 16, 21, 26); break;
            case "next": line(canvas, 11, 6, 21, 16, 11, 26); break;
            // Repeating the first point closes the triangle.
            case "play": line(canvas, 10, 5, 26, 16, 10, 27, 10, 5); break;
            case "close": line(canvas, 8, 8, 24, 24); line(canvas, 24, 8, 8, 24); break;
            default: canvas.drawCircle(16, 16, 11, paint); line(canvas, 16, 14, 16, 23); canvas.drawCircle(16, 9, 0.8f, paint); break;
        }
        // Undoes the save, so the next onDraw starts from the unscaled canvas.
        canvas.restore();
    }
}
