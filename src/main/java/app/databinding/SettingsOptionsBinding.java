/*
 * Binds the settings_options layout, collecting two buttons, five check boxes, a RangeSeekBar, a
 * segmented button and a title under a LinearLayout root. The one-argument inflate passes no
 * parent; the three-argument one inflates unattached, adds the root on request and calls bind.
 * bind looks each child up by id in a fixed order and returns only when all ten are found;
 * otherwise it throws naming the first one missing.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.view.RangeSeekBar;

public final class SettingsOptionsBinding {
  /**
   * Private and reached through getRoot, typed to match the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button firstButton;

  @NonNull
  public final CheckBox chkFrameM2;

  @NonNull
  public final CheckBox chkCycleFrames;

  @NonNull
  public final CheckBox chkFrame2;

  @NonNull
  public final RangeSeekBar rangeSeekBar;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final CheckBox chkFrameM1;

  @NonNull
  public final SegmentedButton segmentedButton;

  @NonNull
  public final CheckBox chkFrame1;

  @NonNull
  public final TextView titleText;

  /**
   * bind passes the check boxes in the order chkFrameM2, chkFrameM1, chkFrame1, chkFrame2,
   * chkCycleFrames; all five are CheckBoxes, so any reordering compiles and silently crosses them.
   */
  private SettingsOptionsBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button firstButton, @NonNull final Button secondButton,
      @NonNull final CheckBox chkFrameM2, @NonNull final CheckBox chkFrameM1,
      @NonNull final CheckBox chkFrame1, @NonNull final CheckBox chkFrame2,
      @NonNull final CheckBox chkCycleFrames, @NonNull final RangeSeekBar rangeSeekBar,
      @NonNull final SegmentedButton segmentedButton, @NonNull final TextView titleText) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.chkFrameM2 = chkFrameM2;
    this.chkCycleFrames = chkCycleFrames;
    this.chkFrame2 = chkFrame2;
    this.rangeSeekBar = rangeSeekBar;
    this.secondButton = secondButton;
    this.chkFrameM1 = chkFrameM1;
    this.segmentedButton = segmentedButton;
    this.chkFrame1 = chkFrame1;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsOptionsBinding inflate(@NonNull final LayoutInflater inflater) {
    // With no parent, the root's layout parameters are not applied, leaving them to whoever adds
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsOptionsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.settings_options, parent, false);
    // A null parent here makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsOptionsBinding bind(@NonNull final View rootView) {
    // On a missing required view the block is left with that view's id set.
    int id;
    missingId: {
      // The fixed order decides the reported id; if the views for R.id.secondButton and
      // R.id.rangeSeekBar are both absent, the message names R.id.secondButton.
      id = R.id.firstButton;
      final Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.secondButton;
      final Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      // chkFrameM2, chkFrameM1, chkFrame1, chkFrame2 and chkCycleFrames take the views with ids
      // firstCheckBox through fifthCheckBox, in that order.
      id = R.id.firstCheckBox;
      final CheckBox chkFrameM2 = ViewBindings.findChildViewById(rootView, id);
      if (chkFrameM2 == null) {
        break missingId;
      }

      id = R.id.secondCheckBox;
      final CheckBox chkFrameM1 = ViewBindings.findChildViewById(rootView, id);
      if (chkFrameM1 == null) {
        break missingId;
      }

      id = R.id.thirdCheckBox;
      final CheckBox chkFrame1 = ViewBindings.findChildViewById(rootView, id);
      if (chkFrame1 == null) {
        break missingId;
      }

      id = R.id.fourthCheckBox;
      final CheckBox chkFrame2 = ViewBindings.findChildViewById(rootView, id);
      if (chkFrame2 == null) {
        break missingId;
      }

      id = R.id.fifthCheckBox;
      final CheckBox chkCycleFrames = ViewBindings.findChildViewById(rootView, id);
      if (chkCycleFrames == null) {
        break missingId;
      }

      id = R.id.rangeSeekBar;
      final RangeSeekBar rangeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (rangeSeekBar == null) {
        break missingId;
      }

      id = R.id.segmentedButton;
      final SegmentedButton segmentedButton = ViewBindings.findChildViewById(rootView, id);
      if (segmentedButton == null) {
        break missingId;
      }

      id = R.id.settingsTitle;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Casting throws ClassCastException if the root is not a LinearLayout.
      return new SettingsOptionsBinding((LinearLayout) rootView, firstButton, secondButton, chkFrameM2, chkFrameM1, chkFrame1, chkFrame2, chkCycleFrames, rangeSeekBar, segmentedButton, titleText);
    }
    // id keeps the value of the lookup that broke out, and getResourceName renders it as
    // package:id/entry for the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
