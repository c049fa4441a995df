package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.view.ColorIndicatorButton;
import com.sylador.pixelmotion.view.ColorsHistoryRecyclerView;
import com.sylador.pixelmotion.view.EyedropperButton;
import com.sylador.pixelmotion.view.InstrumentActionModesView;
import com.sylador.pixelmotion.view.TintableImageButton;
import com.sylador.pixelmotion.view.framespanel.FramePanel;
import com.sylador.pixelmotion.view.paintview.PaintView;

import views.ViewBindings;

/**
 * Holds the views of paint_layout, resolved once in bind. Bind only constructs the object after
 * every lookup succeeds, so no field is null.
 */
public final class PaintLayoutBinding {
  public final Button button;

  public final ImageView imageView;

  public final ImageButton imageButton1;

  public final ImageButton imageButton2;

  public final ImageButton imageButton3;

  public final ImageButton imageButton4;

  public final ImageButton imageButton5;

  public final ImageButton imageButton6;

  public final RelativeLayout relativeLayout1;

  public final RelativeLayout relativeLayout2;

  public final RelativeLayout relativeLayout3;

  public final RelativeLayout relativeLayout4;

  public final RelativeLayout relativeLayout5;

  public final TextView textView1;

  public final TextView textView2;

  public final EyedropperButton eyedropperButton;

  public final ColorIndicatorButton colorIndicatorButton;

  public final TintableImageButton tintableButton1;

  public final TintableImageButton tintableButton2;

  public final TintableImageButton tintableButton3;

  public final TintableImageButton tintableButton4;

  public final TintableImageButton tintableButton5;

  public final TintableImageButton tintableButton6;

  public final TintableImageButton tintableButton7;

  public final TintableImageButton tintableButton8;

  public final FrameLayout frameLayout;

  public final ColorsHistoryRecyclerView colorsHistoryView;

  public final ScrollView scrollView1;

  public final ScrollView scrollView2;

  public final HorizontalScrollView horizontalScrollView;

  public final InstrumentActionModesView instrumentActionModesView;

  public final FramePanel framePanel;

  public final View view1;

  public final View view2;

  public final PaintView paintView;

  private final ConstraintLayout rootView;

  /**
   * Only bind calls this. The parameter order differs from the field order, so adding a view means
   * editing the parameter list, the assignments and the call in bind together.
   */
  private PaintLayoutBinding(ConstraintLayout rootView, TintableImageButton tintableButton1,
      TintableImageButton tintableButton2, TintableImageButton tintableButton3,
      EyedropperButton eyedropperButton, ColorIndicatorButton colorIndicatorButton,
      TintableImageButton tintableButton4, TintableImageButton tintableButton5, Button button,
      ImageButton imageButton1, TintableImageButton tintableButton6,
      TintableImageButton tintableButton7, ImageButton imageButton2, ImageButton imageButton3,
      TintableImageButton tintableButton8, FrameLayout frameLayout, ImageButton imageButton4,
      ImageButton imageButton5, ImageButton imageButton6, ImageView imageView,
      RelativeLayout relativeLayout1, RelativeLayout relativeLayout2,
      RelativeLayout relativeLayout3, RelativeLayout relativeLayout4,
      ColorsHistoryRecyclerView colorsHistoryView, ScrollView scrollView1, ScrollView scrollView2,
      HorizontalScrollView horizontalScrollView, RelativeLayout relativeLayout5, TextView textView1,
      TextView textView2, InstrumentActionModesView instrumentActionModesView, FramePanel framePanel,
      View view1, View view2, PaintView paintView) {
    this.rootView = rootView;
    this.tintableButton1 = tintableButton1;
    this.tintableButton2 = tintableButton2;
    this.tintableButton3 = tintableButton3;
    this.eyedropperButton = eyedropperButton;
    this.colorIndicatorButton = colorIndicatorButton;
    this.tintableButton4 = tintableButton4;
    this.tintableButton5 = tintableButton5;
    this.button = button;
    this.imageButton1 = imageButton1;
    this.tintableButton6 = tintableButton6;
    this.tintableButton7 = tintableButton7;
    this.imageButton2 = imageButton2;
    this.imageButton3 = imageButton3;
    this.tintableButton8 = tintableButton8;
    this.frameLayout = frameLayout;
    this.imageButton4 = imageButton4;
    this.imageButton5 = imageButton5;
    this.imageButton6 = imageButton6;
    this.imageView = imageView;
    this.relativeLayout1 = relativeLayout1;
    this.relativeLayout2 = relativeLayout2;
    this.relativeLayout3 = relativeLayout3;
    this.relativeLayout4 = relativeLayout4;
    this.colorsHistoryView = colorsHistoryView;
    this.scrollView1 = scrollView1;
    this.scrollView2 = scrollView2;
    this.horizontalScrollView = horizontalScrollView;
    this.relativeLayout5 = relativeLayout5;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.instrumentActionModesView = instrumentActionModesView;
    this.framePanel = framePanel;
    this.view1 = view1;
    this.view2 = view2;
    this.paintView = paintView;
  }

  @NonNull
  public static PaintLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // Any break jumps past the return to the throw, and id still holds the ID whose lookup failed.
    missingId: {
      // Lookups run in this order, so when several views are missing only the first is reported.
      id = R.id.bottomLayout;
      // A null result is reported by ID. A view of another class makes the cast throw
      // ClassCastException instead, without naming the ID.
      TintableImageButton tintableButton1 = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (tintableButton1 == null) {
        break missingId;
      }

      id = R.id.buttonBottomLeft;
      TintableImageButton tintableButton2 = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (tintableButton2 == null) {
        break missingId;
      }

      id = R.id.buttonBottomRight;
      TintableImageButton tintableButton3 = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (tintableButton3 == null) {
        break missingId;
      }

      id = R.id.colorButton;
      EyedropperButton eyedropperButton = (EyedropperButton) ViewBindings.findChildViewById(rootView, id);
      if (eyedropperButton == null) {
        break missingId;
      }

      id = R.id.colorIndicatorButton;
      ColorIndicatorButton colorIndicatorButton = (ColorIndicatorButton) ViewBindings.findChildViewById(rootView, id);
      if (colorIndicatorButton == null) {
        break missingId;
      }

      id = R.id.cornerBottomLeft;
      TintableImageButton tintableButton4 = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (tintableButton4 == null) {
        break missingId;
      }

      id = R.id.cornerBottomRight;
      TintableImageButton tintableButton5 = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (tintableButton5 == null) {
        break missingId;
      }

      id = R.id.cornerTopLeft;
      // Each cast type must match the widget class declared in the layout for that ID, or binding
      // fails.
      Button button = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.cornerTopRight;
      ImageButton imageButton1 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (imageButton1 == null) {
        break missingId;
      }

      id = R.id.eraser;
      TintableImageButton tintableButton6 = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (tintableButton6 == null) {
        break missingId;
      }

      id = R.id.hand;
      TintableImageButton tintableButton7 = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (tintableButton7 == null) {
        break missingId;
      }

      id = R.id.help;
      ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (imageButton2 == null) {
        break missingId;
      }

      id = R.id.hide_controls_button;
      ImageButton imageButton3 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (imageButton3 == null) {
        break missingId;
      }

      id = R.id.layer_button;
      TintableImageButton tintableButton8 = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (tintableButton8 == null) {
        break missingId;
      }

      id = R.id.leftPanelControlsScrollView;
      FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.moveUndoButton;
      ImageButton imageButton4 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (imageButton4 == null) {
        break missingId;
      }

      id = R.id.moveXEditText;
      ImageButton imageButton5 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (imageButton5 == null) {
        break missingId;
      }

      id = R.id.moveYEditText;
      ImageButton imageButton6 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (imageButton6 == null) {
        break missingId;
      }

      id = R.id.pagePreviewImage;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.paintBottomLayout;
      RelativeLayout relativeLayout1 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout1 == null) {
        break missingId;
      }

      id = R.id.paintTopLayout;
      RelativeLayout relativeLayout2 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout2 == null) {
        break missingId;
      }

      id = R.id.paintTopLeftLayout;
      RelativeLayout relativeLayout3 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout3 == null) {
        break missingId;
      }

      id = R.id.paint_top_right_layout;
      RelativeLayout relativeLayout4 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout4 == null) {
        break missingId;
      }

      id = R.id.palette;
      ColorsHistoryRecyclerView colorsHistoryView = (ColorsHistoryRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (colorsHistoryView == null) {
        break missingId;
      }

      id = R.id.pixelMarginEditText;
      ScrollView scrollView1 = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView1 == null) {
        break missingId;
      }

      id = R.id.pixelRepeatEditText;
      ScrollView scrollView2 = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView2 == null) {
        break missingId;
      }

      id = R.id.side_panel_scroll_view;
      HorizontalScrollView horizontalScrollView = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      id = R.id.toolsLayout;
      RelativeLayout relativeLayout5 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout5 == null) {
        break missingId;
      }

      id = R.id.widthEditText;
      TextView textView1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.zoomEditText;
      TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.instrumentSubmodeLayout;
      InstrumentActionModesView instrumentActionModesView = (InstrumentActionModesView) ViewBindings.findChildViewById(rootView, id);
      if (instrumentActionModesView == null) {
        break missingId;
      }

      id = R.id.frame_panel;
      FramePanel framePanel = (FramePanel) ViewBindings.findChildViewById(rootView, id);
      if (framePanel == null) {
        break missingId;
      }

      id = R.id.padding_bottom_to_discard_drag;
      // No cast here, so any widget class satisfies these two lookups.
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      id = R.id.padding_top_to_discard_drag;
      View view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      // The same paint_view ID is also required by SegmentedPanelBinding and PaintToolsBinding.
      id = R.id.paint_view;
      PaintView paintView = (PaintView) ViewBindings.findChildViewById(rootView, id);
      if (paintView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout. Otherwise the cast throws even though every child was
      // found.
      return new PaintLayoutBinding((ConstraintLayout) rootView, tintableButton1, tintableButton2,
          tintableButton3, eyedropperButton, colorIndicatorButton, tintableButton4, tintableButton5, button,
          imageButton1, tintableButton6, tintableButton7, imageButton2, imageButton3, tintableButton8,
          frameLayout, imageButton4, imageButton5, imageButton6, imageView, relativeLayout1, relativeLayout2,
          relativeLayout3, relativeLayout4, colorsHistoryView, scrollView1, scrollView2, horizontalScrollView,
          relativeLayout5, textView1, textView2, instrumentActionModesView, framePanel, view1, view2, paintView
      );
    }
    // getResourceName turns the numeric ID into its resource name for the message. It throws
    // Resources.NotFoundException if no resource has that ID.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views fail here, so bind never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PaintLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the root element get no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaintLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the layout root rather than the
    // parent. The parent still supplies LayoutParams.
    View root = inflater.inflate(R.layout.paint_layout, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    // Binds the inflated root whether or not it was attached.
    return bind(root);
  }

  @NonNull
  public ConstraintLayout getRoot() {
    // Always the view that bind received.
    return rootView;
  }
}
