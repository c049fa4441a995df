/*
 * Holds typed references to the views of the shape_settings layout: four buttons, a check box, up
 * and down image buttons, two seek bars, two segmented buttons and two text views under a
 * LinearLayout root. inflate builds the tree and passes it to bind. bind looks each child up by id
 * in declaration order and either returns a binding or throws with the name of the first id it
 * could not find. Fields are final and set only by the private constructor, which only bind calls.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

public final class ShapeSettingsBinding {
  /**
   * Set to the view given to bind, cast to LinearLayout. The cast is reached only after all
   * thirteen lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four buttons come from primary_button, secondary_button, tertiary_button and
   * quaternary_button, in that order.
   */
  @NonNull
  public final Button primaryButton;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final Button tertiaryButton;

  @NonNull
  public final Button quaternaryButton;

  @NonNull
  public final CheckBox enabledCheckBox;

  @NonNull
  public final ImageButton upButton;

  @NonNull
  public final ImageButton downButton;

  @NonNull
  public final SeekBar sizeSeekBar;

  /**
   * Each seek bar has its own segmented button, looked up right after it: size_segmented_button
   * after size_seek_bar, and opacity_segmented_button after opacity_seek_bar.
   */
  @NonNull
  public final SegmentedButton sizeSegmentedButton;

  @NonNull
  public final SeekBar opacitySeekBar;

  @NonNull
  public final SegmentedButton opacitySegmentedButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView valueText;

  /**
   * Only bind calls this, after confirming that no lookup returned null.
   */
  private ShapeSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button primaryButton,
      @NonNull Button secondaryButton, @NonNull Button tertiaryButton,
      @NonNull Button quaternaryButton, @NonNull CheckBox enabledCheckBox,
      @NonNull ImageButton upButton, @NonNull ImageButton downButton, @NonNull SeekBar sizeSeekBar,
      @NonNull SegmentedButton sizeSegmentedButton, @NonNull SeekBar opacitySeekBar,
      @NonNull SegmentedButton opacitySegmentedButton, @NonNull TextView titleText,
      @NonNull TextView valueText) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.tertiaryButton = tertiaryButton;
    this.quaternaryButton = quaternaryButton;
    this.enabledCheckBox = enabledCheckBox;
    this.upButton = upButton;
    this.downButton = downButton;
    this.sizeSeekBar = sizeSeekBar;
    this.sizeSegmentedButton = sizeSegmentedButton;
    this.opacitySeekBar = opacitySeekBar;
    this.opacitySegmentedButton = opacitySegmentedButton;
    this.titleText = titleText;
    this.valueText = valueText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShapeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach set to false makes inflate return the layout's own root, while parent supplies its
    // layout params.
    View root = inflater.inflate(R.layout.shape_settings, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShapeSettingsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block with its id set.
    int id;
    // Order of checks decides the error. If both up_button and value_text are missing, up_button
    // is reported and value_text is never looked up.
    missingId: {
      id = R.id.primary_button;
      Button primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondary_button;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.tertiary_button;
      Button tertiaryButton = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryButton == null) {
        break missingId;
      }

      id = R.id.quaternary_button;
      Button quaternaryButton = ViewBindings.findChildViewById(rootView, id);
      if (quaternaryButton == null) {
        break missingId;
      }

      id = R.id.enabled_check_box;
      CheckBox enabledCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (enabledCheckBox == null) {
        break missingId;
      }

      id = R.id.up_button;
      ImageButton upButton = ViewBindings.findChildViewById(rootView, id);
      if (upButton == null) {
        break missingId;
      }

      id = R.id.down_button;
      ImageButton downButton = ViewBindings.findChildViewById(rootView, id);
      if (downButton == null) {
        break missingId;
      }

      id = R.id.size_seek_bar;
      SeekBar sizeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (sizeSeekBar == null) {
        break missingId;
      }

      id = R.id.size_segmented_button;
      SegmentedButton sizeSegmentedButton = ViewBindings.findChildViewById(rootView, id);
      if (sizeSegmentedButton == null) {
        break missingId;
      }

      id = R.id.opacity_seek_bar;
      SeekBar opacitySeekBar = ViewBindings.findChildViewById(rootView, id);
      if (opacitySeekBar == null) {
        break missingId;
      }

      id = R.id.opacity_segmented_button;
      SegmentedButton opacitySegmentedButton = ViewBindings.findChildViewById(rootView, id);
      if (opacitySegmentedButton == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.value_text;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      return new ShapeSettingsBinding((LinearLayout) rootView, primaryButton, secondaryButton,
          tertiaryButton, quaternaryButton, enabledCheckBox, upButton, downButton, sizeSeekBar,
          sizeSegmentedButton, opacitySeekBar, opacitySegmentedButton, titleText, valueText);
    }
    // getResourceName maps the numeric id to its package:type/name form so the message names the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing prevents a binding from existing with any view absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
