/*
 * Holds typed references to the views of the brush_settings layout: a check box, eight image
 * buttons, two seek bars, two segmented buttons and two text views under a LinearLayout root.
 * Callers get an instance from inflate, which builds the view tree and hands it to bind, or from
 * bind directly on a tree inflated elsewhere. bind looks up every child by id and either builds
 * the binding or throws, naming the first id it could not find. Every field is final and set only
 * by the private constructor, so a binding keeps the views found at bind time.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

public final class BrushSettingsBinding {
  /**
   * Set from the view given to bind, cast to LinearLayout. The cast runs only after every child
   * lookup has succeeded, so a root of another type fails with ClassCastException at that point.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox enabledCheckBox;

  /**
   * The eight image buttons are filled in order from segmentBtnRect, segmentBtnOval,
   * segmentBtnPen, segmentBtnFill, segmentBtnLasso, segmentBtnReplace, segmentBtnAdd and
   * segmentBtnSubstract. Renaming any of these ids in the layout means changing the matching
   * lookup in bind.
   */
  @NonNull
  public final ImageButton firstImageButton;

  @NonNull
  public final ImageButton secondImageButton;

  @NonNull
  public final ImageButton thirdImageButton;

  @NonNull
  public final ImageButton fourthImageButton;

  @NonNull
  public final ImageButton fifthImageButton;

  @NonNull
  public final ImageButton sixthImageButton;

  @NonNull
  public final ImageButton seventhImageButton;

  @NonNull
  public final ImageButton eighthImageButton;

  @NonNull
  public final SeekBar sizeSeekBar;

  @NonNull
  public final SegmentedButton firstSegmentedButton;

  @NonNull
  public final SegmentedButton secondSegmentedButton;

  /**
   * Filled from secondary_seek_bar, so search the layout for that id when tracing this view.
   */
  @NonNull
  public final SeekBar opacitySeekBar;

  @NonNull
  public final TextView titleText;

  /**
   * Filled from status_text.
   */
  @NonNull
  public final TextView valueText;

  private BrushSettingsBinding(@NonNull LinearLayout rootView, @NonNull CheckBox enabledCheckBox,
      @NonNull ImageButton firstImageButton, @NonNull ImageButton secondImageButton,
      @NonNull ImageButton thirdImageButton, @NonNull ImageButton fourthImageButton,
      @NonNull ImageButton fifthImageButton, @NonNull ImageButton sixthImageButton,
      @NonNull ImageButton seventhImageButton, @NonNull ImageButton eighthImageButton,
      @NonNull SeekBar sizeSeekBar, @NonNull SegmentedButton firstSegmentedButton,
      @NonNull SegmentedButton secondSegmentedButton, @NonNull SeekBar opacitySeekBar,
      @NonNull TextView titleText, @NonNull TextView valueText) {
    this.rootView = rootView;
    this.enabledCheckBox = enabledCheckBox;
    this.firstImageButton = firstImageButton;
    this.secondImageButton = secondImageButton;
    this.thirdImageButton = thirdImageButton;
    this.fourthImageButton = fourthImageButton;
    this.fifthImageButton = fifthImageButton;
    this.sixthImageButton = sixthImageButton;
    this.seventhImageButton = seventhImageButton;
    this.eighthImageButton = eighthImageButton;
    this.sizeSeekBar = sizeSeekBar;
    this.firstSegmentedButton = firstSegmentedButton;
    this.secondSegmentedButton = secondSegmentedButton;
    this.opacitySeekBar = opacitySeekBar;
    this.titleText = titleText;
    this.valueText = valueText;
  }

  /**
   * Returns the view given to bind, which is the freshly inflated layout when the binding came
   * from inflate.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrushSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from parent.
    // It also returns the inflated root itself rather than parent, and bind needs that root.
    View root = inflater.inflate(R.layout.brush_settings, parent, false);
    // If attachToParent is true, parent must be non-null because addView is called on it. If it is
    // false, parent may be null and the root stays detached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrushSettingsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block with its id set.
    int id;
    // A break out of this labeled block skips the return, so control reaches the error path with
    // id still holding the failed lookup. Example: if both size_seek_bar and title_text are
    // absent, the checks stop at size_seek_bar and only that name is reported.
    missingId: {
      id = R.id.enabled_check_box;
      CheckBox enabledCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (enabledCheckBox == null) {
        break missingId;
      }

      id = R.id.segmentBtnRect;
      ImageButton firstImageButton = ViewBindings.findChildViewById(rootView, id);
      if (firstImageButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnOval;
      ImageButton secondImageButton = ViewBindings.findChildViewById(rootView, id);
      if (secondImageButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnPen;
      ImageButton thirdImageButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdImageButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnFill;
      ImageButton fourthImageButton = ViewBindings.findChildViewById(rootView, id);
      if (fourthImageButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnLasso;
      ImageButton fifthImageButton = ViewBindings.findChildViewById(rootView, id);
      if (fifthImageButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnReplace;
      ImageButton sixthImageButton = ViewBindings.findChildViewById(rootView, id);
      if (sixthImageButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnAdd;
      ImageButton seventhImageButton = ViewBindings.findChildViewById(rootView, id);
      if (seventhImageButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnSubstract;
      ImageButton eighthImageButton = ViewBindings.findChildViewById(rootView, id);
      if (eighthImageButton == null) {
        break missingId;
      }

      id = R.id.size_seek_bar;
      SeekBar sizeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (sizeSeekBar == null) {
        break missingId;
      }

      id = R.id.first_segmented_button;
      SegmentedButton firstSegmentedButton = ViewBindings.findChildViewById(rootView, id);
      if (firstSegmentedButton == null) {
        break missingId;
      }

      id = R.id.second_segmented_button;
      SegmentedButton secondSegmentedButton = ViewBindings.findChildViewById(rootView, id);
      if (secondSegmentedButton == null) {
        break missingId;
      }

      id = R.id.secondary_seek_bar;
      SeekBar opacitySeekBar = ViewBindings.findChildViewById(rootView, id);
      if (opacitySeekBar == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      return new BrushSettingsBinding((LinearLayout) rootView, enabledCheckBox, firstImageButton,
          secondImageButton, thirdImageButton, fourthImageButton, fifthImageButton,
          sixthImageButton, seventhImageButton, eighthImageButton, sizeSeekBar,
          firstSegmentedButton, secondSegmentedButton, opacitySeekBar, titleText, valueText);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a binding is never built with some views missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
