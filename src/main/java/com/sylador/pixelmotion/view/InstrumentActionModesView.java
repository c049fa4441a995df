/*
 * Stacks instrument panel views inside a FrameLayout, each paired with the InstrumentPanel that
 * created it. pushActionMode asks the panel for a view, adds it and slides it in from one view
 * height above while fading it in. removeActionMode takes every entry for a controller off the
 * stack, animating only the original top view out before detaching it, and calls release on the
 * controller once if anything was removed. Configuration changes are forwarded to every panel in
 * the stack.
 */
package com.sylador.pixelmotion.view;

import app.editor.instrument.InstrumentPanel;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Stack;

import kotlin.Pair;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class InstrumentActionModesView extends FrameLayout {
    private InstrumentPanel instrumentActionModeController;
    /**
     * Bottom-to-top order of pushed entries; pushActionMode keeps at most one entry per
     * controller.
     */
    private Stack<Pair<View, InstrumentPanel>> actionModesStack;

    public final void notifyConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        // Forwards to every entry, not only the top one.
        for (Pair<View, InstrumentPanel> entry : actionModesStack) {
            entry.getSecond().onConfigurationChanged(newConfig);
        }
    }

    /**
     * Mask bit 2 replaces attrs with null and bit 4 replaces defStyleAttr with 0.
     */
    public InstrumentActionModesView(Context context, AttributeSet attrs, int defStyleAttr, int i, DefaultConstructorMarker constructorMarker) {
        this(context, (i & 2) != 0 ? null : attrs, (i & 4) != 0 ? 0 : defStyleAttr);
    }

    public InstrumentActionModesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    public InstrumentActionModesView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        actionModesStack = new Stack<>();
    }

    public final InstrumentPanel getInstrumentActionModeController() {
        return this.instrumentActionModeController;
    }

    public final Stack<Pair<View, InstrumentPanel>> getActionModesStack() {
        return actionModesStack;
    }

    /**
     * Only swaps the list; child views already added to the layout are left in place.
     */
    public final void setActionModesStack(Stack<Pair<View, InstrumentPanel>> stack) {
        Intrinsics.checkNotNullParameter(stack, "<set-?>");
        actionModesStack = stack;
    }

    public final void setInstrumentActionModeController(InstrumentPanel instrumentPanel) {
        instrumentActionModeController = instrumentPanel;
    }

    // Bit 2 of i makes z fall back to its default of true
    public static void removeActionMode(InstrumentActionModesView view, InstrumentPanel instrumentPanel, boolean z, int i, Object obj) {
        if ((i & 2) != 0) {
            z = true;
        }
        view.removeActionMode(instrumentPanel, z);
    }

    public final void pushActionMode(InstrumentPanel actionModeController) {
        Intrinsics.checkNotNullParameter(actionModeController, "actionModeController");
        if (containsActionMode(actionModeController)) {
            // Pushing a controller already on the stack first removes its old entry without
            // animation, which also calls release on it before createView runs again.
            removeActionMode(actionModeController, false);
        }
        Pair<View, InstrumentPanel> pair = new Pair<>(actionModeController.createView(), actionModeController);
        pair.getFirst().setAlpha(0.0f);
        // Starts one container height above its resting place, for example at -300 px in a 300 px
        // tall view, then animates to 0 while fading from transparent to opaque.
        pair.getFirst().setTranslationY(-getHeight());
        addView(pair.getFirst());
        actionModesStack.push(pair);
        pair.getFirst().animate().translationY(0.0f).alpha(1.0f).start();
    }

    /**
     * End action of the exit animation, so the view stays attached until its slide-out finishes.
     */
    private static final void removeActionModeView(InstrumentActionModesView view, Pair<View, InstrumentPanel> pair) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        view.removeView(pair.getFirst());
    }

    public final void removeActionMode(InstrumentPanel actionModeController, boolean animateIfTop) {
        Intrinsics.checkNotNullParameter(actionModeController, "actionModeController");
        // With nothing stacked, release is not called.
        if (actionModesStack.isEmpty()) {
            return;
        }
        // Size before any removal, so k == i - 1 identifies only the entry that was on top when
        // the call began.
        int i = actionModesStack.size();
        boolean viewRemoved = false;
        // Walks from the top down so that remove(k) never shifts an index not yet visited.
        for (int k = actionModesStack.size() - 1; -1 < k; --k) {
            Pair<View, InstrumentPanel> pair = actionModesStack.get(k);
            if (Intrinsics.areEqual(pair.getSecond(), actionModeController)) {
                // The stack entry is dropped at once even when animated; only the view's
                // detachment waits for the animation.
                if (k == i - 1 && animateIfTop) {
                    InstrumentActionModesView view = this;
                    pair.getFirst().animate().translationY(-getHeight()).alpha(0.0f).withEndAction(() -> removeActionModeView(view, pair)).start();
                } else {
                    removeView(pair.getFirst());
                }
                actionModesStack.remove(k);
                viewRemoved = true;
            }
        }
        // Called once however many entries matched, and not at all when none did.
        if (viewRemoved) {
            actionModeController.release();
        }
    }

    /** Removes the controller's action mode, animated when it is on top. */
    public final void removeActionMode(InstrumentPanel actionModeController) {
        removeActionMode(actionModeController, true);
    }

    public final boolean containsActionMode(InstrumentPanel actionModeController) {
        Intrinsics.checkNotNullParameter(actionModeController, "actionModeController");
        for (Pair<View, InstrumentPanel> pair : actionModesStack) {
            // Compares with equals, so two equal but distinct controllers count as a match.
            if (Intrinsics.areEqual(pair.getSecond(), actionModeController)) {
                return true;
            }
        }
        return false;
    }
}
