/*
 * Wraps the canvas_sizing layout so callers get typed references to its two buttons, two check
 * boxes, two text fields, three text views and the CanvasSizingView without repeated lookups.
 * Either inflate overload inflates the layout without attaching it, adds the root to the parent on
 * request and hands the root to bind. bind resolves the children by id in a fixed order and either
 * builds the instance or throws on the first id it cannot find. Every reference is final and set
 * at construction, so the binding stays tied to the one view tree it was built from.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.activity.editor.dialog.CanvasSizingView;

public final class CanvasSizingBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final CheckBox heightCheckBox;

  @NonNull
  public final EditText heightEditText;

  @NonNull
  public final TextView heightLabel;

  @NonNull
  public final Button okButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final CheckBox widthCheckBox;

  @NonNull
  public final EditText widthEditText;

  @NonNull
  public final TextView widthLabel;

  @NonNull
  public final CanvasSizingView canvasSizingView;

  /**
   * Parameters are in the order bind passes them, not field order; several share a type, so
   * swapping two Button or CheckBox arguments would compile and silently cross the references.
   */
  private CanvasSizingBinding(@NonNull final RelativeLayout rootView,
      @NonNull final Button okButton, @NonNull final Button cancelButton,
      @NonNull final CheckBox widthCheckBox, @NonNull final CheckBox heightCheckBox,
      @NonNull final EditText widthEditText, @NonNull final EditText heightEditText,
      @NonNull final TextView widthLabel, @NonNull final TextView heightLabel,
      @NonNull final TextView titleText, @NonNull final CanvasSizingView canvasSizingView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.heightCheckBox = heightCheckBox;
    this.heightEditText = heightEditText;
    this.heightLabel = heightLabel;
    this.okButton = okButton;
    this.titleText = titleText;
    this.widthCheckBox = widthCheckBox;
    this.widthEditText = widthEditText;
    this.widthLabel = widthLabel;
    this.canvasSizingView = canvasSizingView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CanvasSizingBinding inflate(@NonNull final LayoutInflater inflater) {
    // With a null parent the inflater does not apply the root's layout parameters from the layout,
    // so whoever adds the root later must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CanvasSizingBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflation never attaches here; passing the parent only lets the inflater build matching
    // layout parameters, and the explicit addView below does the attaching.
    final View root = inflater.inflate(R.layout.canvas_sizing, parent, false);
    // A true attachToParent requires a non-null parent, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CanvasSizingBinding bind(@NonNull final View rootView) {
    // On a missing required view the block is left with that view's id set.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are absent only the first is
      // reported. Example: with okButton present but no view with R.id.primaryButton, id stays at
      // R.id.primaryButton and the message names that id.
      id = R.id.okButton;
      final Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      final Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.widthCheckBox;
      final CheckBox widthCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (widthCheckBox == null) {
        break missingId;
      }

      id = R.id.heightCheckBox;
      final CheckBox heightCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (heightCheckBox == null) {
        break missingId;
      }

      id = R.id.widthEditText;
      final EditText widthEditText = ViewBindings.findChildViewById(rootView, id);
      if (widthEditText == null) {
        break missingId;
      }

      id = R.id.heightEditText;
      final EditText heightEditText = ViewBindings.findChildViewById(rootView, id);
      if (heightEditText == null) {
        break missingId;
      }

      id = R.id.headerText;
      final TextView widthLabel = ViewBindings.findChildViewById(rootView, id);
      if (widthLabel == null) {
        break missingId;
      }

      id = R.id.heightLabel;
      final TextView heightLabel = ViewBindings.findChildViewById(rootView, id);
      if (heightLabel == null) {
        break missingId;
      }

      id = R.id.message_text;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.canvasSizingView;
      final CanvasSizingView canvasSizingView = ViewBindings.findChildViewById(rootView, id);
      if (canvasSizingView == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException, not the missing-view NullPointerException,
      // when the layout's root is not a RelativeLayout.
      return new CanvasSizingBinding((RelativeLayout) rootView, okButton, cancelButton,
          widthCheckBox, heightCheckBox, widthEditText, heightEditText, widthLabel, heightLabel,
          titleText, canvasSizingView);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry, so the
    // message shows a readable id rather than a number.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
