/*
 * Binds the paired_icons layout: two ImageViews, two LinearLayouts and five TextViews under a
 * ConstraintLayout root. The one-argument inflate passes no parent; the other inflates unattached,
 * adds the root on request and calls bind. bind finds the children by id in a fixed order and
 * throws on the first one it cannot find, so callers only ever hold an instance with every field
 * set.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;

public final class PairedIconsBinding {
  /**
   * Exposed only through getRoot, typed as ConstraintLayout to match the cast in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final TextView fifthLabel;

  @NonNull
  public final TextView fourthLabel;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final LinearLayout leftContainer;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final LinearLayout rightContainer;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final TextView thirdLabel;

  /**
   * bind passes views in this parameter order; the two ImageViews, the two LinearLayouts and the
   * five TextViews are each adjacent and same-typed, so reordering arguments would compile and
   * quietly swap references.
   */
  private PairedIconsBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final ImageView leftIcon, @NonNull final ImageView rightIcon,
      @NonNull final LinearLayout leftContainer, @NonNull final LinearLayout rightContainer,
      @NonNull final TextView firstLabel, @NonNull final TextView secondLabel,
      @NonNull final TextView thirdLabel, @NonNull final TextView fourthLabel,
      @NonNull final TextView fifthLabel) {
    this.rootView = rootView;
    this.firstLabel = firstLabel;
    this.fifthLabel = fifthLabel;
    this.fourthLabel = fourthLabel;
    this.leftIcon = leftIcon;
    this.leftContainer = leftContainer;
    this.rightIcon = rightIcon;
    this.rightContainer = rightContainer;
    this.secondLabel = secondLabel;
    this.thirdLabel = thirdLabel;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PairedIconsBinding inflate(@NonNull final LayoutInflater inflater) {
    // With no parent, the root's layout parameters from the layout are not applied and the caller
    // must provide them when adding it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PairedIconsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.paired_icons, parent, false);
    // parent must be non-null when this is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PairedIconsBinding bind(@NonNull final View rootView) {
    // On a missing required view the block is left with that view's id set.
    int id;
    missingId: {
      // Icons are checked first, then containers, then labels; if leftIcon and fifthLabel are both
      // absent, the message names R.id.leftIcon.
      id = R.id.leftIcon;
      final ImageView leftIcon = ViewBindings.findChildViewById(rootView, id);
      if (leftIcon == null) {
        break missingId;
      }

      id = R.id.rightIcon;
      final ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      id = R.id.leftContainer;
      final LinearLayout leftContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftContainer == null) {
        break missingId;
      }

      id = R.id.rightContainer;
      final LinearLayout rightContainer = ViewBindings.findChildViewById(rootView, id);
      if (rightContainer == null) {
        break missingId;
      }

      id = R.id.firstLabel;
      final TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = R.id.secondLabel;
      final TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = R.id.thirdLabel;
      final TextView thirdLabel = ViewBindings.findChildViewById(rootView, id);
      if (thirdLabel == null) {
        break missingId;
      }

      id = R.id.fourthLabel;
      final TextView fourthLabel = ViewBindings.findChildViewById(rootView, id);
      if (fourthLabel == null) {
        break missingId;
      }

      // Passing this last check means all nine lookups succeeded.
      id = R.id.fifthLabel;
      final TextView fifthLabel = ViewBindings.findChildViewById(rootView, id);
      if (fifthLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new PairedIconsBinding((ConstraintLayout) rootView, leftIcon, rightIcon, leftContainer, rightContainer, firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel);
    }
    // id still holds the failed lookup's value, and getResourceName turns it into a
    // package:id/entry string for the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
