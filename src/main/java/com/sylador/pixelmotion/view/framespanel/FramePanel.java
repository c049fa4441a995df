/*
 * Hosts the frame strip: a horizontally scrolling RecyclerView whose FrameAdapter and
 * drag-to-reorder handling are created only when a callback is set. Until setCallback runs no
 * adapter exists, so setSelection does nothing. While a long press drags a tile, the touch-helper
 * callback moves tiles on screen and remembers the first source position and the latest target
 * position. When the drag ends it reports one onFrameMoved followed by onFrameSelected, or it
 * posts a full refresh if the frame ended where it started. Reordering the project's frame list is
 * left to the callback.
 */
package com.sylador.pixelmotion.view.framespanel;

import app.databinding.RecyclerListBinding;
import app.frame.Frame;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class FramePanel extends FrameLayout {
    private RecyclerListBinding binding;
    private FrameAdapter adapter;
    private Callback callback;

    public FramePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        RecyclerListBinding inflated = RecyclerListBinding.inflate(LayoutInflater.from(context), this);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(LayoutInflater.from(context), this)");
        binding = inflated;
        // Declares that item changes never change the RecyclerView's own size.
        binding.recyclerView.setHasFixedSize(true);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public final FrameAdapter getAdapter() {
        return adapter;
    }

    public final Callback getCallback() {
        return this.callback;
    }

    /**
     * Only stores the field; it does not attach the adapter to the RecyclerView, which setCallback
     * does.
     */
    public final void setAdapter(FrameAdapter frameAdapter) {
        adapter = frameAdapter;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
        // Runs after the field is assigned, so a null callback is stored before the check throws.
        Intrinsics.checkNotNull(callback);
        adapter = new FrameAdapter(callback);
        // Each call creates a new adapter and attaches another ItemTouchHelper that shares the
        // same dragCallback and its position fields.
        new ItemTouchHelper(this.dragCallback).attachToRecyclerView(binding.recyclerView);
        binding.recyclerView.setAdapter(adapter);
    }

    public final void setSelection(Frame frame) {
        if (adapter == null) {
            return;
        }
        adapter.setSelectedFrame(frame);
    }

    private final ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
        // -1 means no drag is in progress; clearView resets both fields to -1 when a drag ends.
        private int startPosition = -1;
        private int targetPosition = -1;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            Intrinsics.checkNotNullParameter(recyclerView, "p0");
            Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
            // The "add" item (view type 2) can't be dragged; frames move left and right.
            return viewHolder.getItemViewType() == 2 ? ItemTouchHelper.Callback.makeMovementFlags(0, 0)
                    : ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
            Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
            Intrinsics.checkNotNullParameter(target, "target");
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // onMove fires at every step of a drag, but only the first step records the origin; a
            // drag over 1 to 2 to 3 leaves start 1 and target 3.
            if (this.startPosition == -1) {
                this.startPosition = fromPosition;
            }
            this.targetPosition = toPosition;
            FrameAdapter frameAdapter = FramePanel.this.getAdapter();
            Intrinsics.checkNotNull(frameAdapter);
            // With three frames (4 items), a move is accepted from positions 0 to 2 onto positions
            // 0 to 3 when the two differ, so the add tile itself never moves.
            return fromPosition < frameAdapter.getItemCount() - 1 && toPosition <= frameAdapter.getItemCount() - 1 && fromPosition != toPosition;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
            Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
            Intrinsics.checkNotNullParameter(target, "target");
            FrameAdapter frameAdapter = FramePanel.this.getAdapter();
            Intrinsics.checkNotNull(frameAdapter);
            // A step onto the add tile's position is not shown as a move, so the add tile stays at
            // the end.
            if (toPos == frameAdapter.getItemCount() - 1) {
                return;
            }
            frameAdapter.notifyItemMoved(fromPos, toPos);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // The helper passes null when the drag ends; clearView removes the highlight at that
            // point.
            if (viewHolder != null) {
                ((FrameAdapter.FrameViewHolder) viewHolder).setHighlighted(true);
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Swiping is disabled above, so there is nothing to handle here.
            Intrinsics.checkNotNullParameter(viewHolder, "p0");
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
            Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
            super.clearView(recyclerView, viewHolder);
            FrameAdapter.FrameViewHolder frameViewHolder = (FrameAdapter.FrameViewHolder) viewHolder;
            frameViewHolder.setHighlighted(false);
            // A drop on the "add" item counts as a drop on the last frame.
            if (this.targetPosition == FramePanel.this.getAdapter().getItemCount() - 1) {
                // With three frames (4 items), a target of 3 becomes 2, the last frame's position.
                this.targetPosition = FramePanel.this.getAdapter().getItemCount() - 2;
            }
            // Positions refer to the order before the drag; dragging the first of three frames to
            // the end reports (0, 2), and the dragged frame is then reported as selected.
            if (this.startPosition != this.targetPosition) {
                Callback callback = FramePanel.this.getCallback();
                if (callback != null) {
                    callback.onFrameMoved(this.startPosition, this.targetPosition);
                }
                Callback callback2 = FramePanel.this.getCallback();
                if (callback2 != null) {
                    callback2.onFrameSelected(frameViewHolder.getFrame());
                }
            } else {
                // When there is no net move, a full refresh is posted to run after clearView
                // returns; it is skipped when the view has no handler.
                Handler handler = FramePanel.this.getHandler();
                if (handler != null) {
                    handler.post(() -> refreshAdapter(FramePanel.this));
                }
            }
            // Resetting to -1 lets the next drag's first onMove record a new origin.
            this.startPosition = -1;
            this.targetPosition = -1;
        }

        private void refreshAdapter(FramePanel framePanel) {
            Intrinsics.checkNotNullParameter(framePanel, "this$0");
            RecyclerView.Adapter adapter2 = framePanel.getAdapter();
            Intrinsics.checkNotNull(adapter2);
            adapter2.notifyDataSetChanged();
        }
    };

    /**
     * Implemented by the panel's owner; onAddClick receives the current frame count as the insert
     * position, and onFrameMoved receives positions in the order before the drag.
     */
    public interface Callback {
        void onAddClick(int position, View view);

        void onFrameSelected(Frame frame);

        void onSelectedFrameClick(Frame frame, View view);

        void onFrameMoved(int fromPosition, int toPosition);
    }
}
