/*
 * Binds the tool_options layout: three buttons, a check box, a nested options LinearLayout, a seek
 * bar and a title text under a LinearLayout root. inflate produces the view tree and passes it to
 * bind. bind finds each child by id in turn and either returns the binding or throws naming the
 * first id not found. The fields are final and assigned only in the private constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;

public final class ToolOptionsBinding {
  /**
   * Holds the view given to bind, cast to LinearLayout once all seven children are found.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button firstButton;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final Button thirdButton;

  @NonNull
  public final CheckBox enabledCheckBox;

  /**
   * Filled from options_layout, a child of the root rather than the root itself.
   */
  @NonNull
  public final LinearLayout optionsLayout;

  @NonNull
  public final SeekBar valueSeekBar;

  /**
   * Filled from caption_text, so trace it in the layout under that id.
   */
  @NonNull
  public final TextView titleText;

  /**
   * Called only from bind once every lookup has returned a view.
   */
  private ToolOptionsBinding(@NonNull LinearLayout rootView, @NonNull Button firstButton,
      @NonNull Button secondButton, @NonNull Button thirdButton,
      @NonNull CheckBox enabledCheckBox, @NonNull LinearLayout optionsLayout,
      @NonNull SeekBar valueSeekBar, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.enabledCheckBox = enabledCheckBox;
    this.optionsLayout = optionsLayout;
    this.valueSeekBar = valueSeekBar;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout's root instead of parent, and bind needs that
    // root.
    View root = inflater.inflate(R.layout.tool_options, parent, false);
    // An attachToParent of true requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolOptionsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block with its id set.
    int id;
    // The first null lookup ends the checks. With third_button and caption_text both absent,
    // third_button is reported.
    missingId: {
      id = R.id.first_button;
      Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.second_button;
      Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.third_button;
      Button thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = R.id.enabled_check_box;
      CheckBox enabledCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (enabledCheckBox == null) {
        break missingId;
      }

      id = R.id.options_layout;
      LinearLayout optionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionsLayout == null) {
        break missingId;
      }

      id = R.id.value_seek_bar;
      SeekBar valueSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (valueSeekBar == null) {
        break missingId;
      }

      id = R.id.caption_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ToolOptionsBinding((LinearLayout) rootView, firstButton, secondButton, thirdButton,
          enabledCheckBox, optionsLayout, valueSeekBar, titleText);
    }
    // Turns the id kept from the failed lookup into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
