/*
 * Builds the screen for adding a place as a vertical layout with four parts: a top bar with a back
 * button and title, a button that hands off to the activity's current-position flow, a search row
 * of text input and button, and a status line above a scrolling results list. search() runs
 * OpenMeteo.search on Lib.BG and posts the outcome to Lib.MAIN. The counter searchNo ties each
 * reply to the search that started it, so reset() or a newer search makes an older reply get
 * dropped. Tapping a result hands its name and coordinates to activity.addPlace.
 */
package app.weather;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** "Add a place": by current position or by searching a place name. */
final class AddScreen extends LinearLayout {
    /**
     * Receives the back, use-position and add-place actions triggered from this screen.
     */
    private final MainActivity activity;

    private final FixedCursorEditText input;
    private final LinearLayout results;
    private final TextView status;
    /**
     * Compared only for equality, so wrapping past Integer.MAX_VALUE still tells searches apart.
     */
    private int searchNo;

    AddScreen(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int p = Ui.dp(activity, 4), p2 = Ui.dp(activity, 8);
        // 4dp on the left sits the back arrow close to the edge; 8dp on the top and right, with no
        // bottom padding.
        bar.setPadding(p, p2, p2, 0);
        bar.addView(Ui.iconButton(activity, R.drawable.ic_back_arrow, 24, v -> activity.onBackPressed()),
                Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        // Weight 1 with zero width lets the title take all the space left after the back button.
        bar.addView(Ui.text(activity, activity.getString(R.string.add_place), 22, Ui.TEXT, true),
                Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(VERTICAL);
        body.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16), Ui.dp(activity, 16));
        // Zero height with weight 1 makes the body fill everything below the bar, which the
        // results list needs in order to get its own weighted height.
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        body.addView(Ui.button(activity, "📍  " + activity.getString(R.string.use_position),
                        Ui.BTN, Ui.TEXT, v -> activity.usePosition()),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView or = Ui.text(activity, activity.getString(R.string.or_type), 13, Ui.DIM, false);
        or.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 16), 0, Ui.dp(activity, 4));
        body.addView(or);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        input = new FixedCursorEditText(activity);
        input.setHint(R.string.search_hint);
        input.setHintTextColor(Ui.DIM);
        input.setTextColor(Ui.TEXT);
        input.setTextSize(Ui.scale * 17);
        input.setSingleLine(true);
        // Capitalises the first letter of the place name as it is typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        input.setBackground(Ui.round(Ui.CARD, 10, activity));
        // Handles both the keyboard's search action and a hardware Enter; ev is null for soft
        // keyboard actions, hence the check. Returning true consumes the event, and other actions
        // fall through with false.
        input.setOnEditorActionListener((tv, actionId, ev) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                search();
                return true;
            }
            return false;
        });
        row.addView(input, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.button(activity, activity.getString(R.string.search), Ui.ACCENT, Color.BLACK,
                        v -> search()),
                Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 8, 0, 0, 0));
        body.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        status = Ui.text(activity, "", 13, Ui.DIM, false);
        status.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 10), 0, Ui.dp(activity, 4));
        body.addView(status);

        ScrollView sv = new ScrollView(activity);
        results = new LinearLayout(activity);
        results.setOrientation(VERTICAL);
        sv.addView(results);
        // The results scroll inside the remaining weighted space, so a long list never pushes the
        // input off screen.
        body.addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Clears the input, the results and the status line. */
    void reset() {
        // A search still running belongs to the page as it was, so its reply is dropped.
        searchNo++;
        input.setText("");
        results.removeAllViews();
        status.setText("");
    }

    void focusInput() {
        input.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The service lookup can return null, so the keyboard is only requested when a manager
        // exists.
        if (imm != null) imm.showSoftInput(input, 0);
    }

    private void search() {
        String q = input.getText().toString().trim();
        // A blank or whitespace-only query does nothing; it does not bump the counter, and the
        // earlier results stay on screen.
        if (q.isEmpty()) return;
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so the results it would cover become visible.
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        // Each search takes a new number. A result is shown only if no later search has started
        // and the page was not reset since, so a slow earlier reply cannot overwrite a newer one.
        // searchNo is touched only from UI listeners, reset and the Lib.MAIN callback.
        final int my = ++searchNo;
        // Old results are cleared and "searching" is shown at once, before the network call
        // starts.
        results.removeAllViews();
        status.setText(R.string.searching);
        Lib.BG.execute(() -> {
            // On success err stays null even if the list is null or empty; showResults treats that
            // as "no results", not as a failure.
            List<OpenMeteo.Found> found = null;
            String err = null;
            try {
                // Passes the device language so result names can come back localized.
                found = OpenMeteo.search(q, Locale.getDefault().getLanguage());
            } catch (Exception e) {
                // Never null, so a failure without a message still counts as one.
                err = Fetcher.why(e);
            }
            // Copied into final locals because the posted lambda can only capture effectively
            // final values.
            final List<OpenMeteo.Found> out = found;
            final boolean failed = err != null;
            Lib.MAIN.post(() -> {
                // A newer search has started; drop this result.
                if (my != searchNo) return;
                showResults(out, failed);
            });
        });
    }

    /**
     * The three cases are exclusive: a failure shows only the failed message, a null or empty list
     * shows "none", and otherwise the pick prompt appears above one row per place, so three places
     * give three rows.
     */
    private void showResults(List<OpenMeteo.Found> found, boolean failed) {
        results.removeAllViews();
        if (failed) { status.setText(R.string.search_failed); return; }
        if (found == null || found.isEmpty()) { status.setText(R.string.search_none); return; }
        status.setText(R.string.search_pick);
        for (OpenMeteo.Found f : found) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(VERTICAL);
            row.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 10), Ui.dp(activity, 14), Ui.dp(activity, 10));
            Ui.pressable(row, Ui.CARD, 10, activity);
            row.addView(Ui.text(activity, f.name, 17, Ui.TEXT, true));
            // The detail line appears only when non-empty, so f.detail must be non-null.
            if (!f.detail.isEmpty())
                row.addView(Ui.text(activity, f.detail, 13, Ui.DIM, false));
            // Each row captures its own f, so a tap adds exactly the place shown in that row.
            row.setOnClickListener(v -> activity.addPlace(f.name, f.lat, f.lon));
            results.addView(row, Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    0, 0, 6, 0, 0));
        }
    }
}
