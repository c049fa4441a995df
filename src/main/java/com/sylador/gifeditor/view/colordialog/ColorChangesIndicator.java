/*
 * A clickable swatch that shows two colors side by side, color1 on the left half and color2 on the
 * right, over a checkerboard so translucency is visible, with a wrench icon in the bottom-right
 * corner. Clicking overlays an EditText filled with color2 as uppercase hex. Each keystroke that
 * parses previews on the right half, while invalid text turns red. Pressing Done with a valid
 * value of 6 to 9 characters commits it, hides the keyboard, removes the editor and notifies the
 * listener. ColorRectDrawable is the editor's background and outlines it in the current color2.
 */
package com.sylador.gifeditor.view.colordialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylador.gifeditor.utils.ScreenUtils;
import com.sylador.pixelmotion.R;

import java.util.Locale;

public class ColorChangesIndicator extends RelativeLayout {

    /**
     * Shared by the pattern, both halves and the border; recomputed on each draw from the current
     * size, 1 pixel in from every edge.
     */
    private RectF roundRect = new RectF();
    private Paint paint = new Paint();
    private Paint patternPaint;
    private int color1;
    private int color2;
    /**
     * Non-null only while the hex editor overlay is shown; set by performClick and cleared once a
     * valid value is committed.
     */
    private EditText etHexEditor;
    private ImageView modificationIndicator;

    public ColorChangesIndicator(Context context) {
        super(context);
        init();
    }

    public ColorChangesIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorChangesIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A RelativeLayout skips onDraw by default, so drawing must be enabled for the swatch to
        // appear.
        setWillNotDraw(false);
        setClickable(true);
        color1 = Color.WHITE;
        color2 = Color.BLACK;
        patternPaint = AlphaPatternDrawable.generatePatternPaint(AlphaPatternDrawable.DEFAULT_PATTERN_CELL_SIZE, AlphaPatternDrawable.DEFAULT_PATTERN_COLOR1,
                AlphaPatternDrawable.DEFAULT_PATTERN_COLOR2);
        paint.setAntiAlias(true);
        initModificationIndicator();
    }

    private void initModificationIndicator() {
        modificationIndicator = new ImageView(getContext());
        modificationIndicator.setImageResource(R.drawable.wrench);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(modificationIndicator, lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        roundRect.set(1, 1, getWidth() - 1, getHeight() - 1);

        // REPLACE discards any earlier clip so each stage sets its own region; the checkerboard is
        // drawn first so translucent colors let it show through.
        canvas.clipRect(0, 0, this.getWidth(), this.getHeight(), Region.Op.REPLACE);
        canvas.drawRect(roundRect, patternPaint);

        paint.setStyle(Style.FILL);

        // Left half for color1; integer division puts the split at 50 for a width of 101, and the
        // right clip starts at the same x, so no column is missed.
        canvas.clipRect(0, 0, this.getWidth() / 2, this.getHeight(), Region.Op.REPLACE);
        paint.setColor(color1);
        canvas.drawRect(roundRect, paint);

        canvas.clipRect(this.getWidth() / 2, 0, this.getWidth(), this.getHeight(), Region.Op.REPLACE);
        paint.setColor(color2);
        canvas.drawRect(roundRect, paint);

        // Restore the full clip so the dark-gray 2dp outline covers both halves.
        canvas.clipRect(0, 0, this.getWidth(), this.getHeight(), Region.Op.REPLACE);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(ScreenUtils.DIP2Pixel(getContext(), 2));
        canvas.drawRect(roundRect, paint);
    }

    private String getHexColorDescription() {
        // Only color2 is described, since it is the color the hex editor edits.
        return ColorPickerPreference.convertToARGB(color2).toUpperCase(Locale.getDefault());
    }

    public int getColor1() {
        return color1;
    }

    public void setColor1(int color1) {
        this.color1 = color1;
        invalidate();
    }
    public int getColor2() {
        return color2;
    }

    public void setColor2(int color2) {
        setColor2(color2, true);
    }

    /**
     * updateHex false is used by the editor's own text watcher: rewriting the text from there
     * would fire the watcher again and move the cursor while the user types.
     */
    public void setColor2(int color2, boolean updateHex) {
        this.color2 = color2;
        invalidate();
        if (updateHex && etHexEditor != null) {
            etHexEditor.setText(getHexColorDescription());
        }
    }

    @Override
    public boolean performClick() {
        //show edittext
        etHexEditor = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.edittext_hex, null);
        etHexEditor.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The background outlines the editor in the current color2, and its padding keeps the text
        // inside that outline.
        etHexEditor.setBackgroundDrawable(new ColorRectDrawable());
        etHexEditor.setText(getHexColorDescription());

        etHexEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Every keystroke is parsed; a valid value previews on the right half at once,
                    // and an invalid one only turns the text red without changing color2.
                    int c = ColorPickerPreference.convertToColorInt(s.toString());
                    etHexEditor.setTextColor(Color.BLACK);
                    setColor2(c, false);
                } catch (IllegalArgumentException e) {
                    etHexEditor.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etHexEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed; other actions return false so default handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String s = etHexEditor.getText().toString();
                    // Accepts 6 to 9 characters, for example FF8800 or #80FF8800; shorter or
                    // longer text is flagged red and the editor stays open.
                    if (s.length() > 5 && s.length() < 10) {
                        try {
                            int c = ColorPickerPreference.convertToColorInt(s.toString());
                            // Committing with updateHex true rewrites the editor text in the
                            // uppercase form before the editor is removed.
                            setColor2(c);

                            InputMethodManager imm = (InputMethodManager)v.getContext().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            removeView(etHexEditor);
                            // Clearing the reference stops later setColor2 calls from writing into
                            // the detached editor.
                            etHexEditor = null;

                            if (hexColorEditedListener != null) {
                                // The listener only hears about values committed through Done, not
                                // the live previews from typing.
                                hexColorEditedListener.onHexColorValueEdited(c);
                            }
                        } catch (IllegalArgumentException e) {
                            etHexEditor.setTextColor(Color.RED);
                        }
                    } else {
                        etHexEditor.setTextColor(Color.RED);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(etHexEditor, lp);
        // Posting defers focus, placing the cursor at the end and the keyboard request until after
        // the current event, once the editor just added is part of the window.
        etHexEditor.post(new Runnable() {
            @Override
            public void run() {
                etHexEditor.requestFocus();
                int pos = etHexEditor.getText().length();
                etHexEditor.setSelection(pos);

                InputMethodManager imm = (InputMethodManager)etHexEditor.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etHexEditor, 0);
            }
        });
        // Returning true marks the click as handled.
        return true;
    }

    private onHexEditedListener hexColorEditedListener;

    public void setHexColorEditedListener(onHexEditedListener hexColorEditedListener) {
        this.hexColorEditedListener = hexColorEditedListener;
    }

    public interface onHexEditedListener {
        public void onHexColorValueEdited(int color);
    }

    /**
     * As an inner class, its getWidth, getHeight, getContext and color2 come from the enclosing
     * indicator, so the outline matches the indicator's size, which equals the editor's because
     * the editor fills the parent.
     */
    class ColorRectDrawable extends Drawable {

        Paint paint = new Paint();
        private RectF roundRect = new RectF();

        @Override
        public void draw(Canvas canvas) {
            roundRect.set(1, 1, getWidth() - 1, getHeight() - 1);
            paint.setStyle(Style.FILL);

            paint.setColor(Color.WHITE);
            canvas.drawRect(roundRect, paint);

            paint.setColor(color2);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(ScreenUtils.DIP2Pixel(getContext(), 2));
            canvas.drawRect(roundRect, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public boolean getPadding(Rect padding) {
            // Reports 2dp of padding on every side, matching the stroke width, so the editor lays
            // out its text inside the border.
            int p = ScreenUtils.DIP2Pixel(getContext(), 2);
            padding.top = p;
            padding.left = p;
            padding.right = p;
            padding.bottom = p;
            return true;
        }
    }
}
