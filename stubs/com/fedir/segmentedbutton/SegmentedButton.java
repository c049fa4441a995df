package com.fedir.segmentedbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for com.fedir.segmentedbutton.SegmentedButton, a third-party segmented control that no
 * repository serves. A small working replacement: a horizontal LinearLayout whose children (Buttons
 * or ImageButtons) are the segments, told apart by their ids. A click on a child checks it.
 * checkedId is View.NO_ID (-1) until a segment is checked, by a click or setCheckedId. On every
 * change the listener hears the old segment unchecked first, then the new one checked. The checked
 * segment is marked as selected and activated and is drawn on a highlight colour.
 */
public class SegmentedButton extends LinearLayout {
    private static final int CHECKED_COLOR = Color.rgb(128, 203, 196);
    private static final int UNCHECKED_COLOR = Color.rgb(224, 224, 224);

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SegmentedButton button, int id, boolean checked);
    }

    private int checkedId = View.NO_ID;
    private OnCheckedChangeListener listener;

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(v -> setCheckedId(v.getId()));
        markChecked(child, child.getId() != View.NO_ID && child.getId() == checkedId);
    }

    public int getCheckedId() {
        return checkedId;
    }

    /**
     * Checks the segment with this id. A new id fires the listener twice, for the old segment
     * (false, skipped while none was checked) and then for the new one (true).
     */
    public void setCheckedId(int id) {
        int old = checkedId;
        if (old == id) {
            return;
        }
        checkedId = id;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            markChecked(child, child.getId() == id);
        }
        OnCheckedChangeListener l = listener;
        if (l != null) {
            if (old != View.NO_ID) {
                l.onCheckedChanged(this, old, false);
            }
            if (id != View.NO_ID) {
                l.onCheckedChanged(this, id, true);
            }
        }
    }

    public void setCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    private static void markChecked(View child, boolean checked) {
        child.setSelected(checked);
        child.setActivated(checked);
        child.setBackgroundColor(checked ? CHECKED_COLOR : UNCHECKED_COLOR);
    }
}
