/*
 * Holds typed references to the color_settings layout: a title button, two check boxes, a
 * ColorIndicatorButton, three image buttons, a nested options layout, a seek bar, a segmented
 * button and two text views, all under a LinearLayout root. inflate builds the tree and passes it
 * to bind. bind looks up each child by id in a fixed order and either returns the binding or
 * throws with the first missing id's name. All fields are final and assigned only in the private
 * constructor that bind calls.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.view.ColorIndicatorButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

public final class ColorSettingsBinding {
  /**
   * Set to the view given to bind. The LinearLayout cast happens only after all twelve lookups
   * have succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button titleButton;

  /**
   * Filled from enabled_check_box, and secondCheckBox from option_check_box.
   */
  @NonNull
  public final CheckBox firstCheckBox;

  @NonNull
  public final CheckBox secondCheckBox;

  /**
   * ColorIndicatorButton is a project view class, so the view under color_button must be of that
   * class or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ColorIndicatorButton colorButton;

  /**
   * The three image buttons come from segmentBtnLine, segmentBtnRect and segmentBtnOval, in that
   * order.
   */
  @NonNull
  public final ImageButton firstImageButton;

  @NonNull
  public final ImageButton secondImageButton;

  @NonNull
  public final ImageButton thirdImageButton;

  /**
   * Filled from settings_layout.
   */
  @NonNull
  public final LinearLayout optionsLayout;

  /**
   * Filled from size_seek_bar, so trace it in the layout under that id.
   */
  @NonNull
  public final SeekBar alphaSeekBar;

  /**
   * Filled from first_segmented_button.
   */
  @NonNull
  public final SegmentedButton modeSegmentedButton;

  @NonNull
  public final TextView labelText;

  /**
   * Filled from secondary_text, while labelText comes from title_text.
   */
  @NonNull
  public final TextView valueText;

  /**
   * Private and called only from bind once no lookup has returned null.
   */
  private ColorSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button titleButton,
      @NonNull CheckBox firstCheckBox, @NonNull CheckBox secondCheckBox,
      @NonNull ColorIndicatorButton colorButton, @NonNull ImageButton firstImageButton,
      @NonNull ImageButton secondImageButton, @NonNull ImageButton thirdImageButton,
      @NonNull LinearLayout optionsLayout, @NonNull SeekBar alphaSeekBar,
      @NonNull SegmentedButton modeSegmentedButton, @NonNull TextView labelText,
      @NonNull TextView valueText) {
    this.rootView = rootView;
    this.titleButton = titleButton;
    this.firstCheckBox = firstCheckBox;
    this.secondCheckBox = secondCheckBox;
    this.colorButton = colorButton;
    this.firstImageButton = firstImageButton;
    this.secondImageButton = secondImageButton;
    this.thirdImageButton = thirdImageButton;
    this.optionsLayout = optionsLayout;
    this.alphaSeekBar = alphaSeekBar;
    this.modeSegmentedButton = modeSegmentedButton;
    this.labelText = labelText;
    this.valueText = valueText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root layout params from parent but returns the
    // root itself, not parent.
    View root = inflater.inflate(R.layout.color_settings, parent, false);
    // This branch calls addView on parent, so attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorSettingsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block with its id set.
    int id;
    // The first null lookup breaks out with id set to it. Example: with both segmentBtnOval and
    // secondary_text missing, segmentBtnOval is reported, because it is checked earlier.
    missingId: {
      id = R.id.title_button;
      Button titleButton = ViewBindings.findChildViewById(rootView, id);
      if (titleButton == null) {
        break missingId;
      }

      id = R.id.enabled_check_box;
      CheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (firstCheckBox == null) {
        break missingId;
      }

      id = R.id.option_check_box;
      CheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (secondCheckBox == null) {
        break missingId;
      }

      id = R.id.color_button;
      ColorIndicatorButton colorButton = ViewBindings.findChildViewById(rootView, id);
      if (colorButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnLine;
      ImageButton firstImageButton = ViewBindings.findChildViewById(rootView, id);
      if (firstImageButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnRect;
      ImageButton secondImageButton = ViewBindings.findChildViewById(rootView, id);
      if (secondImageButton == null) {
        break missingId;
      }

      id = R.id.segmentBtnOval;
      ImageButton thirdImageButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdImageButton == null) {
        break missingId;
      }

      id = R.id.settings_layout;
      LinearLayout optionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionsLayout == null) {
        break missingId;
      }

      id = R.id.size_seek_bar;
      SeekBar alphaSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (alphaSeekBar == null) {
        break missingId;
      }

      id = R.id.first_segmented_button;
      SegmentedButton modeSegmentedButton = ViewBindings.findChildViewById(rootView, id);
      if (modeSegmentedButton == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.secondary_text;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      return new ColorSettingsBinding((LinearLayout) rootView, titleButton, firstCheckBox,
          secondCheckBox, colorButton, firstImageButton, secondImageButton, thirdImageButton,
          optionsLayout, alphaSeekBar, modeSegmentedButton, labelText, valueText);
    }
    // getResourceName gives the package:type/name form of the failed id for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
