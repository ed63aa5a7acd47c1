/*
 * Draws weather icons directly onto an Android Canvas with a Paint passed in by the caller, scaled
 * by a size s and centred on (cx, cy). symbol picks a layout for each symbol code and builds it
 * from private helpers for the sun or moon, clouds, falling drops or flakes, and a lightning bolt.
 * drop and windArrow are standalone glyphs. Every helper shares the one Paint, so each sets its
 * own colour and style, and the helpers that switch to stroking set the style back to FILL before
 * returning.
 */
package app.weather;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** Symbol glyph drawing. */
final class Glyphs {
    private Glyphs() {}

    /**
     * Opaque ARGB colours (top byte 0xFF) used by the glyph helpers.
     */
    static final int SUN_COLOR = 0xFFFFC531, MOON_COLOR = 0xFFE9E4B8, CLOUD_COLOR = 0xFFE3E8EE,
            DARK_CLOUD = 0xFFAAB4C0, RAIN_COLOR = 0xFF5DA9F0, SNOW_COLOR = 0xFFFFFFFF,
            FOG_COLOR = 0xFFB8C2CE, BOLT_COLOR = 0xFFFFD24A;

    /**
     * Symbol codes accepted by symbol. THUNDER, like any value outside 0 to 6, falls to the
     * default branch.
     */
    static final int SUN = 0, SUN_CLOUD = 1, CLOUD = 2, FOG = 3, RAIN = 4, SLEET = 5, SNOW = 6, THUNDER = 7;

    /**
     * All offsets and radii are fractions of s, so a glyph scales with the view. For example, with
     * s = 100 the SUN case draws a disc of radius 23.5 around (cx, cy). day only changes whether
     * sunOrMoon draws a sun or a crescent moon. Round caps shape the sun rays, rain streaks and
     * fog lines.
     */
    static void symbol(Canvas c, Paint p, float cx, float cy, float s, int sym, boolean day) {
        p.setStyle(Paint.Style.FILL); p.setStrokeCap(Paint.Cap.ROUND);
        switch (sym) {
            case SUN -> sunOrMoon(c, p, cx, cy, s * 0.235f, day);
            case SUN_CLOUD -> {
                sunOrMoon(c, p, cx + s * 0.18f, cy - s * 0.21f, s * 0.20f, day);
                // The cloud is drawn after the sun, so it covers the lower-left part of the sun.
                cloud(c, p, cx - s * 0.06f, cy + s * 0.13f, s * 0.76f, CLOUD_COLOR);
            }
            case CLOUD -> {
                // The smaller dark cloud goes first, up and to the right, and the larger light one
                // is drawn over it, giving two layered clouds.
                cloud(c, p, cx + s * 0.05f, cy - s * 0.10f, s * 0.60f, DARK_CLOUD);
                cloud(c, p, cx - s * 0.02f, cy + s * 0.07f, s * 0.86f, CLOUD_COLOR);
            }
            case FOG -> {
                cloud(c, p, cx, cy - s * 0.15f, s * 0.70f, DARK_CLOUD);
                // The fog bars are lines and need STROKE.
                p.setColor(FOG_COLOR); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(s * 0.07f);
                c.drawLine(cx - s * 0.36f, cy + s * 0.22f, cx + s * 0.36f, cy + s * 0.22f, p);
                c.drawLine(cx - s * 0.26f, cy + s * 0.38f, cx + s * 0.40f, cy + s * 0.38f, p);
                // FILL is restored because the Paint is shared with whatever is drawn next.
                p.setStyle(Paint.Style.FILL);
            }
            case RAIN -> {
                cloud(c, p, cx, cy - s * 0.12f, s * 0.84f, DARK_CLOUD);
                drops(c, p, cx, cy + s * 0.20f, s, RAIN_COLOR, 3, false);
            }
            case SLEET -> {
                cloud(c, p, cx, cy - s * 0.12f, s * 0.84f, DARK_CLOUD);
                // Sleet is one rain streak left of centre and one flake right of it, each 0.12s
                // off centre.
                drops(c, p, cx - s * 0.12f, cy + s * 0.20f, s, RAIN_COLOR, 1, false);
                drops(c, p, cx + s * 0.12f, cy + s * 0.20f, s, SNOW_COLOR, 1, true);
            }
            case SNOW -> {
                cloud(c, p, cx, cy - s * 0.12f, s * 0.84f, DARK_CLOUD);
                drops(c, p, cx, cy + s * 0.20f, s, SNOW_COLOR, 3, true);
            }
            default -> {
                // This branch handles THUNDER and any unknown code: a darker cloud with the bolt
                // over its lower part.
                cloud(c, p, cx, cy - s * 0.12f, s * 0.84f, 0xFF8893A0);
                bolt(c, p, cx, cy + s * 0.04f, s);
            }
        }
    }

    private static void sunOrMoon(Canvas c, Paint p, float x, float y, float r, boolean day) {
        if (day) {
            p.setColor(SUN_COLOR); c.drawCircle(x, y, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(r * 0.30f);
            // Eight rays 45 degrees apart. Using sin for x and -cos for y makes i = 0 point
            // straight up, since canvas y grows downward, and the later rays go clockwise. Each
            // ray spans 1.38r to 1.78r from the centre, which leaves a gap around the disc.
            for (int i = 0; i < 8; i++) {
                double a = Math.toRadians(i * 45);
                float sx = (float) Math.sin(a), sy = (float) -Math.cos(a);
                c.drawLine(x + sx * r * 1.38f, y + sy * r * 1.38f, x + sx * r * 1.78f, y + sy * r * 1.78f, p);
            }
            p.setStyle(Paint.Style.FILL);
        } else {
            // The crescent is a circle of radius 1.1r minus a circle of 0.95r shifted up and to
            // the right, so the remaining sliver lies on the lower-left side.
            Path a = new Path(), b = new Path();
            a.addCircle(x, y, r * 1.10f, Path.Direction.CW);
            b.addCircle(x + r * 0.55f, y - r * 0.30f, r * 0.95f, Path.Direction.CW);
            a.op(b, Path.Op.DIFFERENCE);
            p.setColor(MOON_COLOR); c.drawPath(a, p);
        }
    }

    /**
     * Three overlapping circles form the puffy top, and a rounded rectangle from y + 0.02w to y +
     * 0.22w flattens the base. The whole shape spans about x - 0.40w to x + 0.45w.
     */
    private static void cloud(Canvas c, Paint p, float x, float y, float w, int color) {
        p.setColor(color); p.setStyle(Paint.Style.FILL);
        c.drawCircle(x - w * 0.20f, y + w * 0.02f, w * 0.19f, p);
        c.drawCircle(x + w * 0.04f, y - w * 0.10f, w * 0.26f, p);
        c.drawCircle(x + w * 0.29f, y + w * 0.05f, w * 0.16f, p);
        c.drawRoundRect(new RectF(x - w * 0.40f, y + w * 0.02f, x + w * 0.45f, y + w * 0.22f),
                w * 0.10f, w * 0.10f, p);
    }

    /**
     * Spreads n marks centred on x with 0.22s spacing. The offset is (i - (n - 1) / 2) * gap, so n
     * = 3 gives -0.22s, 0 and +0.22s, and n = 1 gives 0. Flakes are small dots, with odd indices
     * placed 0.10s lower for a staggered look. Rain marks are short slanted strokes.
     */
    private static void drops(Canvas c, Paint p, float x, float y, float s, int color, int n, boolean flakes) {
        p.setColor(color);
        float gap = s * 0.22f;
        for (int i = 0; i < n; i++) {
            float dx = x + (i - (n - 1) / 2f) * gap;
            if (flakes) { p.setStyle(Paint.Style.FILL); c.drawCircle(dx, y + s * 0.12f + (i % 2) * s * 0.10f, s * 0.052f, p); }
            else { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(s * 0.065f);
                c.drawLine(dx + s * 0.03f, y + s * 0.04f, dx - s * 0.03f, y + s * 0.20f, p); }
        }
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * A closed six-point zigzag outline filled in BOLT_COLOR, reaching from 0.04s above y to 0.42s
     * below it.
     */
    private static void bolt(Canvas c, Paint p, float x, float y, float s) {
        Path b = new Path();
        b.moveTo(x + s * 0.05f, y - s * 0.04f); b.lineTo(x - s * 0.12f, y + s * 0.20f);
        b.lineTo(x - s * 0.01f, y + s * 0.20f); b.lineTo(x - s * 0.07f, y + s * 0.42f);
        b.lineTo(x + s * 0.14f, y + s * 0.13f); b.lineTo(x + s * 0.02f, y + s * 0.13f);
        b.close();
        p.setColor(BOLT_COLOR); p.setStyle(Paint.Style.FILL); c.drawPath(b, p);
    }

    /** A rain drop. */
    static void drop(Canvas c, Paint p, float cx, float cy, float s, int color) {
        // The teardrop has a point at the top and two mirrored cubic curves meeting at a rounded
        // bottom, for a total height of s.
        Path d = new Path();
        d.moveTo(cx, cy - s * 0.5f);
        d.cubicTo(cx + s * 0.55f, cy + s * 0.05f, cx + s * 0.42f, cy + s * 0.5f, cx, cy + s * 0.5f);
        d.cubicTo(cx - s * 0.42f, cy + s * 0.5f, cx - s * 0.55f, cy + s * 0.05f, cx, cy - s * 0.5f);
        p.setColor(color); p.setStyle(Paint.Style.FILL); c.drawPath(d, p);
    }

    /** Wind arrow pointing toward the direction the wind blows to (meteorological dir). */
    static void windArrow(Canvas c, Paint p, float cx, float cy, float s, float fromDeg, int color) {
        // Rotating by 180 + fromDeg turns the upward-drawn arrow to point away from the source
        // direction. With fromDeg = 270 (wind from the west), the canvas turns 450 degrees, i.e.
        // 90 degrees clockwise, and the arrow points right. save and restore keep the rotation
        // from leaking into later drawing on the same canvas.
        c.save(); c.rotate(180 + fromDeg, cx, cy);
        p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(s * 0.13f);
        // The shaft stops at cy - 0.30s, beneath the filled triangular head that runs from cy -
        // 0.12s to the tip at cy - 0.50s.
        c.drawLine(cx, cy + s * 0.42f, cx, cy - s * 0.30f, p);
        p.setStyle(Paint.Style.FILL);
        Path h = new Path();
        h.moveTo(cx, cy - s * 0.50f); h.lineTo(cx + s * 0.30f, cy - s * 0.12f); h.lineTo(cx - s * 0.30f, cy - s * 0.12f);
        h.close(); c.drawPath(h, p);
        c.restore();
    }
}
