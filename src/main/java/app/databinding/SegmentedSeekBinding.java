/*
 * Binds the segmented_seek layout: three buttons, a segmented button, a seek bar and a title under
 * a LinearLayout root. inflate creates the tree unattached, adds it to the parent on request and
 * calls bind, which looks the six children up by id and throws with the first missing id's name.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.R;

public final class SegmentedSeekBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button firstButton;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final SegmentedButton segmentedButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Button thirdButton;

  @NonNull
  public final SeekBar seekBar;

  /**
   * bind supplies arguments in this order; the three Buttons are adjacent, so reordering them
   * compiles and silently swaps firstButton, secondButton and thirdButton.
   */
  private SegmentedSeekBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button firstButton, @NonNull final Button secondButton,
      @NonNull final Button thirdButton, @NonNull final SegmentedButton segmentedButton,
      @NonNull final SeekBar seekBar, @NonNull final TextView titleText) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.segmentedButton = segmentedButton;
    this.titleText = titleText;
    this.thirdButton = thirdButton;
    this.seekBar = seekBar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SegmentedSeekBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.segmented_seek, parent, false);
    // With attachToParent true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SegmentedSeekBinding bind(@NonNull final View rootView) {
    // On a missing required view the block is left with that view's id set.
    int id;
    missingId: {
      // Buttons are checked before the segmented button, seek bar and title; if the views for
      // R.id.seekSecondButton and R.id.segmentedTitle are both absent, the message names
      // R.id.seekSecondButton.
      id = R.id.seekFirstButton;
      final Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.seekSecondButton;
      final Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.thirdButton;
      final Button thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = R.id.seekSegmentedButton;
      final SegmentedButton segmentedButton = ViewBindings.findChildViewById(rootView, id);
      if (segmentedButton == null) {
        break missingId;
      }

      id = R.id.segmentedSeekBar;
      final SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      // Once the title is found, all six lookups have succeeded and the constructor gets no null.
      id = R.id.segmentedTitle;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Casting throws ClassCastException if the root is not a LinearLayout, separately from the
      // missing-view error.
      return new SegmentedSeekBinding((LinearLayout) rootView, firstButton, secondButton, thirdButton, segmentedButton, seekBar, titleText);
    }
    // getResourceName formats id as package:id/entry, so the message shows a readable name rather
    // than a number.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
