/*
 * Binds the paint_tools layout: inflate inflates it and attaches it by hand if asked, and bind
 * looks up the translate button, the zoom button and the paint view by ID. Once all three are
 * found, bind returns one object holding them, and getRoot returns the root as a RelativeLayout. A
 * missing ID ends bind with a NullPointerException naming it.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.view.TintableImageButton;
import com.sylador.pixelmotion.view.paintview.PaintView;

import androidx.viewbinding.ViewBindings;

public final class PaintToolsBinding {
  public final TintableImageButton translateButton;

  public final TintableImageButton zoomButton;

  public final PaintView paintView;

  private final RelativeLayout rootView;

  /**
   * Private; bind is the only caller, and it passes the three views only after every lookup
   * succeeds.
   */
  private PaintToolsBinding(RelativeLayout rootView, TintableImageButton translateButton,
      TintableImageButton zoomButton, PaintView paintView) {
    this.rootView = rootView;
    this.translateButton = translateButton;
    this.zoomButton = zoomButton;
    this.paintView = paintView;
  }

  @NonNull
  public static PaintToolsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.translateButton;
      // The explicit cast means a view of another class under this ID throws ClassCastException
      // here, not the missing-ID exception.
      TintableImageButton translateButton = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (translateButton == null) {
        break missingId;
      }

      id = R.id.zoomButton;
      TintableImageButton zoomButton = (TintableImageButton) ViewBindings.findChildViewById(rootView, id);
      if (zoomButton == null) {
        break missingId;
      }

      // The search is limited to this rootView, so other layouts that use paint_view do not affect
      // it.
      id = R.id.paint_view;
      PaintView paintView = (PaintView) ViewBindings.findChildViewById(rootView, id);
      if (paintView == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout; it is cast only after all three lookups succeed.
      return new PaintToolsBinding((RelativeLayout) rootView, translateButton, zoomButton,
          paintView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PaintToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaintToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root, not parent, is returned and bound.
    // attachToParent then decides whether the root is added, and parent must be non-null in that
    // case.
    View root = inflater.inflate(R.layout.paint_tools, parent, false);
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
