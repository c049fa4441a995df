/*
 * Supplies the items of a frame strip: one tile per frame of the current project, followed by a
 * single tile for adding a frame. The project and the selected frame are the shared state, and
 * setting either one refreshes the whole list. Each tile reads the selection when it is bound to
 * choose its title colour and icon. Clicks on tiles go to the FramePanel.Callback given at
 * construction: selecting another frame, opening the selected frame's options, or asking to add a
 * frame at the end.
 */
package com.sylador.pixelmotion.view.framespanel;

import com.sylador.pixelmotion.R;

import app.databinding.FrameBufferBinding;
import app.frame.Frame;
import app.frame.Project;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;


public final class FrameAdapter extends RecyclerView.Adapter {
    /**
     * Holds no state; its public constructor ignores the marker argument and only delegates to the
     * private one.
     */
    public static final FrameAdapter.Companion companion = new FrameAdapter.Companion(null);
    /**
     * Checked non-null in the constructor; it receives every click from both kinds of holder.
     */
    private final FramePanel.Callback callback;
    private Project project;
    /**
     * Compared by equality against each holder's frame, both when styling a tile and when handling
     * its click; null means nothing is selected.
     */
    private Frame selectedFrame;

    public FrameAdapter(FramePanel.Callback callback) {
        super();
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
    }

    public final FramePanel.Callback getCallback() {
        return this.callback;
    }

    public final Project getProject() {
        return this.project;
    }

    public final Frame getSelectedFrame() {
        return this.selectedFrame;
    }

    /**
     * Rebinds only the item at the selected frame's position. Does nothing without a project or
     * frame list.
     */
    public final void notifySelectedFrame() {
        ArrayList<Frame> frames;
        Project project = this.project;
        if (project == null || (frames = project.getFrames()) == null) {
            return;
        }
        // indexOf finds the first frame equal to the selection, so only that tile is rebound.
        notifyItemChanged(frames.indexOf(this.selectedFrame));
    }

    /**
     * Changing the project selects its current frame (null when it has none), or null without a
     * project. The frame list is then fully refreshed.
     */
    public final void setProject(Project project) {
        this.project = project;
        setSelectedFrame(project != null ? project.getCurrentFrame() : null);
    }

    public final void setSelectedFrame(Frame frame) {
        this.selectedFrame = frame;
        // A full refresh is used because both the old and the new selected tiles change colour and
        // icon, and the old position is not stored.
        notifyDataSetChanged();
    }

    // One extra item at the end for the "add frame" button.
    @Override
    public int getItemCount() {
        return this.project == null ? 1 : project.getFrames().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With three frames getItemCount is 4, so position 3 gets type 2 (the add tile) and
        // positions 0 to 2 get type 1 (frame tiles); FramePanel's drag callback also treats type 2
        // as the add tile.
        return position == getItemCount() - 1 ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // The last position is the add tile, which has no frame data to bind.
        if (position == getItemCount() - 1) {
            return;
        }
        Project project = this.project;
        FrameAdapter.FrameViewHolder vh = (FrameAdapter.FrameViewHolder) holder;
        ArrayList<Frame> frames = project != null ? project.getFrames() : null;
        // A project must exist here, because without one the only item is the add tile at position
        // 0, which returned above.
        Intrinsics.checkNotNull(frames);
        Frame item = frames.get(position);
        Intrinsics.checkNotNullExpressionValue(item, "project?.frames!![position]");
        vh.bind(item, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Type 2 inflates a plain layout with no binding; every other type gets a
        // FrameBufferBinding tile.
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_frame_buffer, parent, false);
            Intrinsics.checkNotNullExpressionValue(view, "view");
            return new FrameAdapter.AddViewHolder(view);
        }
        FrameBufferBinding inflate = FrameBufferBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(LayoutInflater.f\u2026.context), parent, false)");
        FrameLayout root2 = inflate.getRoot();
        Intrinsics.checkNotNullExpressionValue(root2, "vb.root");
        return new FrameAdapter.FrameViewHolder(root2, inflate);
    }

    /**
     * Shows one frame; a 48x48 ARGB bitmap and its canvas are created once per holder and redrawn
     * on each bind, so recycled holders reuse them.
     */
    public final class FrameViewHolder extends RecyclerView.ViewHolder {
        private final FrameBufferBinding binding;
        /**
         * Null until the first bind; click handling and the title colour both compare it with the
         * adapter's selection.
         */
        private Frame frame;
        private Bitmap thumbnail;
        private Canvas canvas;

        public FrameViewHolder(View containerView, FrameBufferBinding vb) {
            super(containerView);
            Intrinsics.checkNotNullParameter(containerView, "containerView");
            Intrinsics.checkNotNullParameter(vb, "vb");
            this.binding = vb;
            containerView.setOnClickListener(
                    view -> handleFrameClick(this, FrameAdapter.this, view)
            );
            Bitmap createBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(48, 48, Bitmap.Config.ARGB_8888)");
            this.thumbnail = createBitmap;
            this.canvas = new Canvas(this.thumbnail);
        }

        // A click on the selected frame opens its options; a click on another frame selects it.
        private void handleFrameClick(FrameAdapter.FrameViewHolder frameViewHolder, FrameAdapter frameAdapter, View it) {
            Intrinsics.checkNotNullParameter(frameViewHolder, "this$0");
            Intrinsics.checkNotNullParameter(frameAdapter, "this$1");
            // When this tile is selected, its frame equals the non-null selection, so checkNotNull
            // below passes and the callback receives the options click with the clicked view.
            if (Intrinsics.areEqual(frameViewHolder.frame, frameAdapter.getSelectedFrame())) {
                FramePanel.Callback callback = frameAdapter.getCallback();
                Frame frame = frameViewHolder.frame;
                Intrinsics.checkNotNull(frame);
                Intrinsics.checkNotNullExpressionValue(it, "it");
                callback.onSelectedFrameClick(frame, it);
            } else {
                // The callback learns of the new selection before the adapter stores it and
                // refreshes every tile.
                frameAdapter.getCallback().onFrameSelected(frameViewHolder.frame);
                frameAdapter.setSelectedFrame(frameViewHolder.frame);
            }
        }

        public final void bind(Frame frame, int pos) {
            Intrinsics.checkNotNullParameter(frame, "frame");
            this.frame = frame;
            // Redraws the frame's layers onto this holder's thumbnail canvas, passing
            // Color.TRANSPARENT as the last argument.
            frame.drawLayers(this.canvas, null, null, Color.TRANSPARENT);
            this.binding.frameBufferView.setFrame(frame);
            this.binding.titleText.setBackgroundColor(titleColor());
            // The title is the zero-based position, so the first frame reads "#0".
            this.binding.titleText.setText("#" + pos);
            // Only the selected tile gets the close icon at its end; passing 0 clears the icon on
            // a recycled holder that was previously selected.
            this.binding.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, Intrinsics.areEqual(frame, FrameAdapter.this.getSelectedFrame()) ? R.drawable.ic_close_white_24dp : 0, 0);
        }

        public final Frame getFrame() {
            return frame;
        }

        /**
         * FramePanel's drag callback passes true while the item is held and false on release, which
         * restores the title's normal or selected colour.
         */
        public final void setHighlighted(boolean highlighted) {
            this.binding.titleText.setBackgroundColor(highlighted ? Color.DKGRAY : titleColor());
        }

        private int titleColor() {
            // The selected frame gets the green colour resource and every other frame gets
            // #333333; setHighlighted falls back to this colour.
            return Intrinsics.areEqual(frame, FrameAdapter.this.getSelectedFrame()) ? this.binding.container.getContext().getResources().getColor(R.color.green) : Color.parseColor("#333333");
        }
    }

    /**
     * The tile after the last frame; clicking it reports the insert position and the clicked view
     * to the callback.
     */
    public final class AddViewHolder extends RecyclerView.ViewHolder {
        private final View containerView;

        public AddViewHolder(View containerView) {
            super(containerView);
            Intrinsics.checkNotNullParameter(containerView, "containerView");
            this.containerView = containerView;
            containerView.setOnClickListener(view -> handleAddClick(FrameAdapter.this, view)
            );
        }

        private void handleAddClick(FrameAdapter frameAdapter, View it) {
            Intrinsics.checkNotNullParameter(frameAdapter, "this$0");
            FramePanel.Callback callback = frameAdapter.getCallback();
            Project project = frameAdapter.getProject();
            // Passes the current frame count, which is the position just past the last frame (0
            // without a project, as getItemCount counts it).
            int size = project != null ? project.getFrames().size() : 0;
            Intrinsics.checkNotNullExpressionValue(it, "it");
            callback.onAddClick(size, it);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
