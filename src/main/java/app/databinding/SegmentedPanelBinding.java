package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.view.paintview.PaintView;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of segmented_panel. Every field is non-null once constructed, because bind only
 * constructs after all lookups succeed.
 */
public final class SegmentedPanelBinding {
  public final Button button1;

  public final Button button2;

  public final Button button3;

  public final Button button4;

  public final Button button5;

  public final Button exportButton;

  public final Button button7;

  public final Button button8;

  public final Button button9;

  public final Button button10;

  public final Button button11;

  public final Button button12;

  public final Button button13;

  public final Button button14;

  public final Button button15;

  public final Button button16;

  public final FrameLayout progressOverlay;

  public final SegmentedButton formatButtons;

  public final SegmentedButton videoHeightButtons;

  public final SegmentedButton scaleButtons;

  public final PaintView vPaintView;

  private final RelativeLayout rootView;

  /**
   * Only bind calls this; parameters, assignments and the call in bind must change together.
   */
  private SegmentedPanelBinding(RelativeLayout rootView, Button button1, Button button2,
      Button button3, Button button4, Button button5, Button exportButton, Button button7, Button button8,
      Button button9, Button button10, Button button11, Button button12, Button button13,
      Button button14, Button button15, Button button16, FrameLayout progressOverlay,
      SegmentedButton formatButtons, SegmentedButton videoHeightButtons,
      SegmentedButton scaleButtons, PaintView paintView) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.button4 = button4;
    this.button5 = button5;
    this.exportButton = exportButton;
    this.button7 = button7;
    this.button8 = button8;
    this.button9 = button9;
    this.button10 = button10;
    this.button11 = button11;
    this.button12 = button12;
    this.button13 = button13;
    this.button14 = button14;
    this.button15 = button15;
    this.button16 = button16;
    this.progressOverlay = progressOverlay;
    this.formatButtons = formatButtons;
    this.videoHeightButtons = videoHeightButtons;
    this.scaleButtons = scaleButtons;
    this.vPaintView = paintView;
  }

  @NonNull
  public static SegmentedPanelBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // A break skips the return and reaches the throw, with id still naming the failed lookup.
    missingId: {
      // Lookups run in order, so the first missing ID is the one reported.
      id = R.id.btnModePng;
      // A view of another class throws ClassCastException here rather than being reported by ID.
      Button button1 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.btnModeGif;
      Button button2 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.btnModeApng;
      Button button3 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.btnModeMp4;
      Button button4 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = R.id.btnModeZip;
      Button button5 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button5 == null) {
        break missingId;
      }

      id = R.id.button6;
      Button exportButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.btn1x;
      Button button7 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button7 == null) {
        break missingId;
      }

      id = R.id.btn2x;
      Button button8 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button8 == null) {
        break missingId;
      }

      id = R.id.btn3x;
      Button button9 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button9 == null) {
        break missingId;
      }

      id = R.id.btn4x;
      Button button10 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button10 == null) {
        break missingId;
      }

      id = R.id.btn8x;
      Button button11 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button11 == null) {
        break missingId;
      }

      id = R.id.btn16x;
      Button button12 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button12 == null) {
        break missingId;
      }

      id = R.id.btnModeP240;
      Button button13 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button13 == null) {
        break missingId;
      }

      id = R.id.btnModeP360;
      Button button14 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button14 == null) {
        break missingId;
      }

      id = R.id.btnModeP480;
      Button button15 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button15 == null) {
        break missingId;
      }

      id = R.id.btnModeP720;
      Button button16 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button16 == null) {
        break missingId;
      }

      id = R.id.rightPanelControlsScrollView;
      // The layout must declare this ID as a FrameLayout for the cast to succeed.
      FrameLayout progressOverlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (progressOverlay == null) {
        break missingId;
      }

      id = R.id.segmented1;
      SegmentedButton formatButtons = (SegmentedButton) ViewBindings.findChildViewById(rootView, id);
      if (formatButtons == null) {
        break missingId;
      }

      id = R.id.segmented2;
      SegmentedButton videoHeightButtons = (SegmentedButton) ViewBindings.findChildViewById(rootView, id);
      if (videoHeightButtons == null) {
        break missingId;
      }

      id = R.id.segmented3;
      SegmentedButton scaleButtons = (SegmentedButton) ViewBindings.findChildViewById(rootView, id);
      if (scaleButtons == null) {
        break missingId;
      }

      id = R.id.paint_view;
      // paint_view is also required by PaintLayoutBinding and PaintToolsBinding.
      PaintView paintView = (PaintView) ViewBindings.findChildViewById(rootView, id);
      if (paintView == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws after all children were found.
      return new SegmentedPanelBinding((RelativeLayout) rootView, button1, button2, button3, button4,
          button5, exportButton, button7, button8, button9, button10, button11, button12, button13, button14,
          button15, button16, progressOverlay, formatButtons, videoHeightButtons, scaleButtons, paintView
      );
    }
    // getResourceName throws Resources.NotFoundException if no resource has the ID.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views fail here, so bind never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static SegmentedPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SegmentedPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root is returned; the parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.segmented_panel, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
