package constraints;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import listeners.ConstraintListener;
import logging.Logger;
import tasks.TaskExecutor;

/**
 * Tracks a state and notifies its listeners of changes to it.
 */
public abstract class ConstraintTracker<T> {

    /**
     * Tag used for every log line; the subclass name goes into the message instead.
     */
    private static final String TAG = Logger.createTag("ConstraintTracker");

    protected final Context appContext;
    protected final TaskExecutor taskExecutor;
    private final Object lock = new Object();  // Synchronizes all internal state.
    /**
     * Insertion order is kept, so listeners are notified in the order they were added. A listener
     * already present is not stored twice.
     */
    private final Set listeners = new LinkedHashSet();
    T state;

    ConstraintTracker(@NonNull Context context, @NonNull TaskExecutor taskExecutor) {
        // The application context is stored so that an Activity passed in is not held for the
        // tracker's lifetime.
        this.appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    /**
     * Add a listener and notify it of the latest data.
     *
     * @param listener The listener to add.
     */
    public void addListener(@NonNull ConstraintListener listener) {
        synchronized (lock) {
            // add returns false for a listener already present, and such a listener gets no
            // callback.
            if (listeners.add(listener)) {
                // The initial state is read only when the set goes from empty to one listener;
                // later listeners get the cached state.
                if (listeners.size() == 1) {
                    state = getInitialState();
                    Logger.get().log(TAG, String.format("%s: initial state = %s",
                            getClass().getSimpleName(),
                            state));
                    // Runs after state is set, as getInitialState's contract promises.
                    onFirstListenerAdded();
                }

                // Delivered on the calling thread while holding the lock, unlike setState, which
                // posts to the executor.
                listener.onConstraintChanged(state);
            }
        }
    }

    /**
     * Return the initial state of the tracker. {@link #onFirstListenerAdded()} will be called after
     * this method.
     *
     * @return the initial state of the tracker.
     */
    @NonNull
    public abstract T getInitialState();

    /**
     * Remove a listener from the tracker. If there are not listeners left for this tracker,
     * {@link #onLastListenerRemoved()} will be called.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(@NonNull ConstraintListener listener) {
        synchronized (lock) {
            // The hook runs only when a listener was actually removed and none remain; removing an
            // unknown listener does nothing.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                onLastListenerRemoved();
            }
        }
    }

    /**
     * Set the latest state and dispatch it to all listeners.
     *
     * @param newState The new state to be set.
     */
    public void setState(T newState) {
        synchronized (lock) {
            // Same reference, including both null, or equal values cause no dispatch. A null old
            // state with a non-null new one always dispatches.
            if (state == newState || (state != null && state.equals(newState))) {
                return;
            }
            state = newState;
            // Snapshot taken under the lock, so later add or remove calls neither change this
            // round nor race the iteration.
            final List listenersList = new ArrayList(listeners);
            taskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    for (ConstraintListener listener : (List<ConstraintListener>) listenersList) {
                        listener.onConstraintChanged(newState);
                    }
                }
            });
        }
    }

    /**
     * Called when the first listener is added.
     */
    public abstract void onFirstListenerAdded();

    /**
     * Called when the last listener is removed.
     */
    public abstract void onLastListenerRemoved();
}
