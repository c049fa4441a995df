/*
 * Binds the views of canvas_layout under a RelativeLayout root: undo, redo, clear and close
 * buttons, an image view, a PaintView, a tools LinearLayout, a nested RelativeLayout, three text
 * views and a divider. inflate creates the view tree and passes the new root to bind. bind
 * resolves every child by id and either builds the binding or throws with the name of the first id
 * it did not find. Callers then reach each view through the final public fields.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.view.paintview.PaintView;

public final class CanvasLayoutBinding {
  /**
   * Holds the view given to bind, cast to RelativeLayout once all twelve children have been found.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton undoButton;

  @NonNull
  public final ImageButton redoButton;

  @NonNull
  public final ImageButton clearButton;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageView imageView;

  /**
   * The lookup's generic return type adapts to PaintView, so a view of another class under
   * paint_view fails with ClassCastException at the assignment in bind, not with the missing-id
   * error.
   */
  @NonNull
  public final PaintView paintView;

  @NonNull
  public final LinearLayout toolsLayout;

  /**
   * Filled from canvas_layout, a child of the root, so it is a separate object from rootView even
   * though both are RelativeLayouts.
   */
  @NonNull
  public final RelativeLayout canvasLayout;

  /**
   * Filled from header_text, not title_text.
   */
  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView hintText;

  /**
   * Typed as plain View, so any view class carrying the divider id is accepted.
   */
  @NonNull
  public final View divider;

  /**
   * Reached only from bind after every lookup has succeeded, so none of these fields is ever null.
   */
  private CanvasLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton undoButton,
      @NonNull ImageButton redoButton, @NonNull ImageButton clearButton,
      @NonNull ImageButton closeButton, @NonNull ImageView imageView,
      @NonNull PaintView paintView, @NonNull LinearLayout toolsLayout,
      @NonNull RelativeLayout canvasLayout, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull TextView hintText, @NonNull View divider) {
    this.rootView = rootView;
    this.undoButton = undoButton;
    this.redoButton = redoButton;
    this.clearButton = clearButton;
    this.closeButton = closeButton;
    this.imageView = imageView;
    this.paintView = paintView;
    this.toolsLayout = toolsLayout;
    this.canvasLayout = canvasLayout;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.hintText = hintText;
    this.divider = divider;
  }

  @NonNull
  public static CanvasLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout's own root, the view bind expects. parent
    // still supplies the layout params.
    View root = inflater.inflate(R.layout.canvas_layout, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CanvasLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block with its id set.
    int id;
    // The lookup order sets which id gets reported. If undo_button and hint_text are both missing,
    // the message names undo_button.
    missingId: {
      id = R.id.undo_button;
      ImageButton undoButton = ViewBindings.findChildViewById(rootView, id);
      if (undoButton == null) {
        break missingId;
      }

      id = R.id.redo_button;
      ImageButton redoButton = ViewBindings.findChildViewById(rootView, id);
      if (redoButton == null) {
        break missingId;
      }

      id = R.id.clear_button;
      ImageButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.paint_view;
      PaintView paintView = ViewBindings.findChildViewById(rootView, id);
      if (paintView == null) {
        break missingId;
      }

      id = R.id.tools_layout;
      LinearLayout toolsLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolsLayout == null) {
        break missingId;
      }

      id = R.id.canvas_layout;
      RelativeLayout canvasLayout = ViewBindings.findChildViewById(rootView, id);
      if (canvasLayout == null) {
        break missingId;
      }

      id = R.id.header_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      return new CanvasLayoutBinding((RelativeLayout) rootView, undoButton, redoButton, clearButton,
          closeButton, imageView, paintView, toolsLayout, canvasLayout, titleText, subtitleText,
          hintText, divider);
    }
    // Resolves the id recorded at the failed lookup into its package:type/name form so the
    // exception names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
