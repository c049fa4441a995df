/*
 * Binds the two check boxes of the check_box_pair layout under a LinearLayout root. Create it with
 * inflate, which inflates the layout and calls bind, or with bind on an existing view. bind
 * throws, naming the missing id, unless both check boxes are found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;

public final class CheckBoxPairBinding {
  /**
   * Set to the view given to bind, cast to LinearLayout after both lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox firstCheckBox;

  @NonNull
  public final CheckBox secondCheckBox;

  private CheckBoxPairBinding(@NonNull LinearLayout rootView, @NonNull CheckBox firstCheckBox,
      @NonNull CheckBox secondCheckBox) {
    this.rootView = rootView;
    this.firstCheckBox = firstCheckBox;
    this.secondCheckBox = secondCheckBox;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckBoxPairBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated root comes back unattached, and only the attachToParent branch adds it, so that
    // branch needs a non-null parent.
    View root = inflater.inflate(R.layout.check_box_pair, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckBoxPairBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block with its id set.
    int id;
    // If first_check_box is missing, the second lookup never runs and the message names
    // first_check_box.
    missingId: {
      id = R.id.first_check_box;
      CheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (firstCheckBox == null) {
        break missingId;
      }

      id = R.id.second_check_box;
      CheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (secondCheckBox == null) {
        break missingId;
      }

      return new CheckBoxPairBinding((LinearLayout) rootView, firstCheckBox, secondCheckBox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
