/*
 * Paints one shape picked at construction by mode: a weather symbol, a wind arrow or a rain drop.
 * The setters store the shape's inputs and invalidate, so onDraw repaints with the view's centre
 * and its smaller side.
 */
package app.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Draws one of the Glyphs shapes. */
final class GlyphView extends View {

    static final int SYMBOL = 0, ARROW = 1, DROP = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mode;
    private int sym;
    private boolean day = true;
    private float deg;
    private int color = Ui.TEXT;

    GlyphView(Context c, int mode) {
        super(c);
        this.mode = mode;
    }

    void symbol(int sym, boolean day) {
        this.sym = sym;
        this.day = day;
        invalidate();
    }

    void wind(float deg, int color) {
        this.deg = deg;
        this.color = color;
        invalidate();
    }

    void tint(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        // The smaller side keeps the shape inside a view that is not square.
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Any mode other than SYMBOL or ARROW draws the drop.
        if (mode == SYMBOL) Glyphs.symbol(c, paint, cx, cy, size, sym, day);
        else if (mode == ARROW) Glyphs.windArrow(c, paint, cx, cy, size, deg, color);
        else Glyphs.drop(c, paint, cx, cy, size, color);
    }
}
