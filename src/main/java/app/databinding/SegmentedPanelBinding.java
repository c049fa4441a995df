/*
 * Binds the segmented_panel layout. bind looks up twenty-one required child views by ID in a fixed
 * order and, only when all are present, builds one object holding them; getRoot returns the root
 * as a RelativeLayout. Either inflate overload inflates the layout and hands its root to bind.
 * Several fields have names unlike their IDs, so only the lookups in bind set which view each
 * field holds. A missing ID ends bind with a NullPointerException naming it.
 */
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

public final class SegmentedPanelBinding {
  public final Button btnModePng;

  public final Button btnModeGif;

  public final Button btnModeApng;

  public final Button btnModeMp4;

  public final Button btnModeZip;

  /**
   * Bound to R.id.button6, not to an ID matching the field name.
   */
  public final Button exportButton;

  public final Button btn1x;

  public final Button btn2x;

  public final Button btn3x;

  public final Button btn4x;

  public final Button btn8x;

  public final Button btn16x;

  public final Button btnModeP240;

  public final Button btnModeP360;

  public final Button btnModeP480;

  public final Button btnModeP720;

  /**
   * Bound to R.id.rightPanelControlsScrollView and typed FrameLayout, so the element under that ID
   * must be a FrameLayout or a subclass.
   */
  public final FrameLayout progressOverlay;

  /**
   * formatButtons, videoHeightButtons and scaleButtons are bound to segmented1, segmented2 and
   * segmented3, in that order; changing an ID in bind changes which group the field holds.
   */
  public final SegmentedButton formatButtons;

  public final SegmentedButton videoHeightButtons;

  public final SegmentedButton scaleButtons;

  /**
   * Assigned from the constructor parameter paintView, which bind looks up under R.id.paint_view.
   */
  public final PaintView vPaintView;

  /**
   * Root of the bound tree, returned unchanged by getRoot.
   */
  private final RelativeLayout rootView;

  /**
   * Private and called only from bind. The sixteen consecutive Button parameters must keep the
   * same order as bind's argument list; a swap still compiles but puts buttons in the wrong
   * fields.
   */
  private SegmentedPanelBinding(RelativeLayout rootView, Button btnModePng, Button btnModeGif,
      Button btnModeApng, Button btnModeMp4, Button btnModeZip, Button exportButton, Button btn1x,
      Button btn2x, Button btn3x, Button btn4x, Button btn8x, Button btn16x, Button btnModeP240,
      Button btnModeP360, Button btnModeP480, Button btnModeP720, FrameLayout progressOverlay,
      SegmentedButton formatButtons, SegmentedButton videoHeightButtons,
      SegmentedButton scaleButtons, PaintView paintView) {
    this.rootView = rootView;
    this.btnModePng = btnModePng;
    this.btnModeGif = btnModeGif;
    this.btnModeApng = btnModeApng;
    this.btnModeMp4 = btnModeMp4;
    this.btnModeZip = btnModeZip;
    this.exportButton = exportButton;
    this.btn1x = btn1x;
    this.btn2x = btn2x;
    this.btn3x = btn3x;
    this.btn4x = btn4x;
    this.btn8x = btn8x;
    this.btn16x = btn16x;
    this.btnModeP240 = btnModeP240;
    this.btnModeP360 = btnModeP360;
    this.btnModeP480 = btnModeP480;
    this.btnModeP720 = btnModeP720;
    this.progressOverlay = progressOverlay;
    this.formatButtons = formatButtons;
    this.videoHeightButtons = videoHeightButtons;
    this.scaleButtons = scaleButtons;
    this.vPaintView = paintView;
  }

  /**
   * Precondition: rootView must be a RelativeLayout containing all twenty-one IDs. Lookups stop at
   * the first null, so with both btnModeGif and segmented3 missing, only btnModeGif's name appears
   * in the message.
   */
  @NonNull
  public static SegmentedPanelBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.btnModePng;
      // Each lookup is cast explicitly, so a view of the wrong class throws ClassCastException at
      // its assignment instead of reaching the missing-ID path.
      Button btnModePng = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnModePng == null) {
        break missingId;
      }

      id = R.id.btnModeGif;
      Button btnModeGif = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnModeGif == null) {
        break missingId;
      }

      id = R.id.btnModeApng;
      Button btnModeApng = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnModeApng == null) {
        break missingId;
      }

      id = R.id.btnModeMp4;
      Button btnModeMp4 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnModeMp4 == null) {
        break missingId;
      }

      id = R.id.btnModeZip;
      Button btnModeZip = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnModeZip == null) {
        break missingId;
      }

      id = R.id.button6;
      Button exportButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.btn1x;
      Button btn1x = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btn1x == null) {
        break missingId;
      }

      id = R.id.btn2x;
      Button btn2x = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btn2x == null) {
        break missingId;
      }

      id = R.id.btn3x;
      Button btn3x = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btn3x == null) {
        break missingId;
      }

      id = R.id.btn4x;
      Button btn4x = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btn4x == null) {
        break missingId;
      }

      id = R.id.btn8x;
      Button btn8x = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btn8x == null) {
        break missingId;
      }

      id = R.id.btn16x;
      Button btn16x = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btn16x == null) {
        break missingId;
      }

      id = R.id.btnModeP240;
      Button btnModeP240 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnModeP240 == null) {
        break missingId;
      }

      id = R.id.btnModeP360;
      Button btnModeP360 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnModeP360 == null) {
        break missingId;
      }

      id = R.id.btnModeP480;
      Button btnModeP480 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnModeP480 == null) {
        break missingId;
      }

      id = R.id.btnModeP720;
      Button btnModeP720 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnModeP720 == null) {
        break missingId;
      }

      id = R.id.rightPanelControlsScrollView;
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
      PaintView paintView = (PaintView) ViewBindings.findChildViewById(rootView, id);
      if (paintView == null) {
        break missingId;
      }

      // The root is cast last, after every lookup, and the arguments follow the constructor's
      // parameter order exactly.
      return new SegmentedPanelBinding((RelativeLayout) rootView, btnModePng, btnModeGif, btnModeApng,
          btnModeMp4, btnModeZip, exportButton, btn1x, btn2x, btn3x, btn4x, btn8x, btn16x, btnModeP240,
          btnModeP360, btnModeP480, btnModeP720, progressOverlay, formatButtons, videoHeightButtons,
          scaleButtons, paintView
      );
    }
    // id still holds the ID whose lookup returned null, because each break follows its assignment
    // directly; getResourceName gives its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static SegmentedPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SegmentedPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is segmented_panel's own root, which bind needs;
    // parent, if given, still supplies its layout params.
    View root = inflater.inflate(R.layout.segmented_panel, parent, false);
    // Precondition: parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
