/*
 * Resolves the dialog_edit layout's buttons, text field, containers, image, progress view and text
 * views into final fields in one pass. The one-argument inflate delegates with no parent; the
 * three-argument form inflates unattached, adds the root to the parent on request and calls bind.
 * bind tries each id in turn, stops at the first absent view and reports it by resource name, so a
 * partly built instance is never returned. Callers reach the root through getRoot and the children
 * through the public fields.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;

/**
 * Holds the views of R.layout.dialog_edit. All thirteen are required, so bind either returns every
 * one non-null or throws.
 */
public final class DialogEditBinding {
  /**
   * Private; getRoot exposes it typed as RelativeLayout, the same type the cast in bind enforces.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button neutralButton;

  @NonNull
  public final FrameLayout frameContainer;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final LinearLayout firstRow;

  @NonNull
  public final LinearLayout secondRow;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView labelText;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View progressView;

  /**
   * bind passes arguments in this order, not field order; the three Buttons and the four TextViews
   * sit next to each other, so a swap compiles and silently crosses references.
   */
  private DialogEditBinding(@NonNull final RelativeLayout rootView,
      @NonNull final Button confirmButton, @NonNull final Button cancelButton,
      @NonNull final Button neutralButton, @NonNull final EditText nameEditText,
      @NonNull final FrameLayout frameContainer, @NonNull final ImageView iconImage,
      @NonNull final LinearLayout firstRow, @NonNull final LinearLayout secondRow,
      @NonNull final TextView titleText, @NonNull final TextView subtitleText,
      @NonNull final TextView labelText, @NonNull final TextView messageText,
      @NonNull final View progressView) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.cancelButton = cancelButton;
    this.neutralButton = neutralButton;
    this.frameContainer = frameContainer;
    this.iconImage = iconImage;
    this.firstRow = firstRow;
    this.secondRow = secondRow;
    this.messageText = messageText;
    this.nameEditText = nameEditText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.labelText = labelText;
    this.progressView = progressView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditBinding inflate(@NonNull final LayoutInflater inflater) {
    // No parent is given, so the inflater does not apply the root's layout parameters and the
    // caller must supply them when adding it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The inflater never attaches; the addView below does it when attachToParent is true, which
    // requires a non-null parent or it throws NullPointerException.
    final View root = inflater.inflate(R.layout.dialog_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditBinding bind(@NonNull final View rootView) {
    // On a missing required view the block is left with that view's id set.
    int id;
    missingId: {
      // The order here sets which id is reported when several views are missing; for example, if
      // the views for both R.id.cancelButton and R.id.neutralButton are absent, the block is left
      // at R.id.cancelButton and R.id.neutralButton is never checked.
      id = R.id.primaryButton;
      final Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      final Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.neutralButton;
      final Button neutralButton = ViewBindings.findChildViewById(rootView, id);
      if (neutralButton == null) {
        break missingId;
      }

      id = R.id.name_edit_text;
      final EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.frame_container;
      final FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, id);
      if (frameContainer == null) {
        break missingId;
      }

      id = R.id.iconImage;
      final ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.first_row;
      final LinearLayout firstRow = ViewBindings.findChildViewById(rootView, id);
      if (firstRow == null) {
        break missingId;
      }

      id = R.id.second_row;
      final LinearLayout secondRow = ViewBindings.findChildViewById(rootView, id);
      if (secondRow == null) {
        break missingId;
      }

      id = R.id.headerText;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      final TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.labelText;
      final TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.message_text;
      final TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // Once this last check passes, the constructor call below receives no null argument.
      id = R.id.progressView;
      final View progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      // Casting throws ClassCastException, outside the missing-view path, if the root is not a
      // RelativeLayout.
      return new DialogEditBinding((RelativeLayout) rootView, confirmButton, cancelButton,
          neutralButton, nameEditText, frameContainer, iconImage, firstRow, secondRow, titleText,
          subtitleText, labelText, messageText, progressView);
    }
    // Reachable only through a break, so id holds the missing view's id; getResourceName gives a
    // package:id/entry name, such as package:id/progressView when that view is absent.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
