/*
 * Binds the frame_buffer layout, whose FrameLayout root is exposed both through getRoot and as
 * container, plus a caption text view and a FrameBufferView found by id. inflate creates it
 * unattached and adds it to the parent on request before calling bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.view.FrameBufferView;

public final class FrameBufferBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final FrameBufferView frameBufferView;

  /**
   * container and rootView receive the same object from bind, so both fields refer to one view.
   */
  private FrameBufferBinding(@NonNull final FrameLayout rootView,
      @NonNull final FrameLayout container, @NonNull final TextView titleText,
      @NonNull final FrameBufferView frameBufferView) {
    this.rootView = rootView;
    this.container = container;
    this.titleText = titleText;
    this.frameBufferView = frameBufferView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameBufferBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.frame_buffer, parent, false);
    // A true attachToParent needs a non-null parent or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameBufferBinding bind(@NonNull final View rootView) {
    // On a missing required view the block is left with that view's id set.
    int id;
    missingId: {
      // The root view itself serves as the container.
      final FrameLayout container = (FrameLayout) rootView;

      // The cast above runs before any lookup, so a root that is not a FrameLayout fails with
      // ClassCastException instead of the missing-view message.
      id = R.id.captionText;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // If the caption is present but this view is not, the message names R.id.frameBufferView.
      id = R.id.frameBufferView;
      final FrameBufferView frameBufferView = ViewBindings.findChildViewById(rootView, id);
      if (frameBufferView == null) {
        break missingId;
      }

      return new FrameBufferBinding((FrameLayout) rootView, container, titleText, frameBufferView);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
