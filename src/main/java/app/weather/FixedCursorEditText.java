package app.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * An EditText with a steady cursor bar: the native cursor is turned off
 * (setCursorVisible(false)), and a bar marks where the caret is while the
 * field has focus. Drawn only for a collapsed selection so highlighted text
 * is never hidden behind the bar.
 */
public class FixedCursorEditText extends EditText {

    /**
     * Its color follows the text color, set in the constructor and again in setTextColor.
     */
    private final Paint bar = new Paint();

    public FixedCursorEditText(Context c) {
        super(c);
        setCursorVisible(false); // steady and consistent, or none at all
        bar.setColor(getCurrentTextColor());
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        bar.setColor(color);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        invalidate(); // moved caret: repaint the bar at the new spot
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        invalidate(); // gained/lost focus: show or hide the bar
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); // draws text first, bar last = bar on top
        Layout layout = getLayout();
        // Negative when there is no selection; the bar is then skipped.
        int cursor = getSelectionStart();
        // Only when focused AND the selection is collapsed to the caret.
        if (layout != null && isFocused() && cursor >= 0 && cursor == getSelectionEnd()) {
            int line = layout.getLineForOffset(cursor);
            // Layout coordinates exclude the padding, so it is added back to place the bar in view
            // coordinates.
            float x = layout.getPrimaryHorizontal(cursor) + getCompoundPaddingLeft();
            float top = layout.getLineTop(line) + getExtendedPaddingTop();
            float bottom = layout.getLineBottom(line) + getExtendedPaddingTop();
            // The width is 2 dp but never under 2 px, e.g. density 3 gives 6 px and density 0.75
            // gives 2 px.
            float w = Math.max(2f, getResources().getDisplayMetrics().density * 2f);
            canvas.drawRect(x, top, x + w, bottom, bar);
        }
    }
}
