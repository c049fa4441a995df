package com.sylador.pixelmotion.activity.importing;

import runtime.Function;

import androidx.lifecycle.Observer;

import functions.Function1;

import internal.FunctionAdapter;
import app.collections.Intrinsics;

/**
 * Adapts a Function1 callback to a lifecycle Observer. Equality and hash code follow the wrapped
 * function, so two wrappers around the same function count as one observer.
 */
final class FunctionObserver implements Observer, FunctionAdapter {
    private final Function1 function;

    FunctionObserver(Function1 node) {
        Intrinsics.e(node, "function");
        this.function = node;
    }

    @Override
    public final Function getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final void onChanged(Object obj) {
        this.function.invoke(obj);
    }

    @Override
    public final boolean equals(Object obj) {
        if ((obj instanceof Observer) && (obj instanceof FunctionAdapter)) {
            return Intrinsics.a(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
