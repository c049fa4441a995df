/*
 * Wraps an inflated paint_layout tree in one object whose public final fields point at its views,
 * so callers reach each view without repeated lookups. Either inflate overload inflates the layout
 * and passes its root to bind, which finds every child by ID and, once all are found, hands them
 * to the private constructor. bind can also be called directly on a tree inflated elsewhere.
 * getRoot returns that same root, typed as ConstraintLayout. The object holds nothing beyond these
 * references, and the only required order is that it is created through bind or inflate.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of paint_layout under the names EditorActivity uses, resolved once in bind. Bind
 * only constructs the object after every lookup succeeds, so no field is null.
 */
public final class PaintLayoutBinding {
  /**
   * Each field gets the class it is declared with because the generic lookup in bind is cast to
   * that class when assigned, so a layout element of another class fails there with
   * ClassCastException.
   */
  public final PaintView vPaintView;

  public final FramePanel framePanel;

  public final InstrumentActionModesView actionModesView;

  public final ColorsHistoryRecyclerView colorsHistory;

  /**
   * btnEyedropper and btnColor use their own button classes, and the other buttons are split
   * between TintableImageButton and plain ImageButton; the element under each ID must be of the
   * field's class or a subclass.
   */
  public final EyedropperButton btnEyedropper;

  public final ColorIndicatorButton btnColor;

  public final TintableImageButton btnTranslate;

  public final TintableImageButton btnZoom;

  public final TintableImageButton btnFrames;

  public final TintableImageButton btnUndo;

  public final TintableImageButton btnRedo;

  public final TintableImageButton btnPaste;

  public final ImageButton btnCopy;

  public final ImageButton btnEditAction;

  public final ImageButton btnSelectionAction;

  public final ImageButton btnMore;

  public final ImageButton btnMenu;

  public final ImageButton btnBack;

  public final TintableImageButton btnLayers;

  public final ImageButton btnPlay;

  public final TintableImageButton btnAlleVan;

  /**
   * A FrameLayout looked up under its own ID, separate from btnAlleVan; the layout must contain
   * both, or bind throws.
   */
  public final FrameLayout alleVanContainer;

  public final HorizontalScrollView hsvInstruments;

  /**
   * hintOverlay and ivHint are two separate required lookups, so neither may be dropped from the
   * layout on its own.
   */
  public final RelativeLayout hintOverlay;

  public final ImageView ivHint;

  /**
   * rl_instrument_settings_place_p and rl_instrument_settings_place_l are distinct required IDs,
   * so every copy of paint_layout passed to bind must contain both.
   */
  public final RelativeLayout rlInstrumentSettingsPlaceP;

  public final RelativeLayout rlInstrumentSettingsPlaceL;

  /**
   * Typed RelativeLayout despite its prefix; the element under fl_content must be a RelativeLayout
   * or a subclass, or the assignment in bind throws.
   */
  public final RelativeLayout flContent;

  public final TextView tvMemoryInfo;

  /**
   * Kept private and returned by getRoot; it holds the View passed to bind, cast to
   * ConstraintLayout.
   */
  private final ConstraintLayout rootView;

  /**
   * Only bind calls this, so the parameter order must match bind's final argument list.
   * Neighbouring parameters share types, for example the run of TintableImageButton from
   * btnTranslate to btnPaste, so a swap would compile but put views in the wrong fields.
   */
  private PaintLayoutBinding(ConstraintLayout rootView,
      PaintView vPaintView,
      FramePanel framePanel,
      InstrumentActionModesView actionModesView,
      ColorsHistoryRecyclerView colorsHistory,
      EyedropperButton btnEyedropper,
      ColorIndicatorButton btnColor,
      TintableImageButton btnTranslate,
      TintableImageButton btnZoom,
      TintableImageButton btnFrames,
      TintableImageButton btnUndo,
      TintableImageButton btnRedo,
      TintableImageButton btnPaste,
      ImageButton btnCopy,
      ImageButton btnEditAction,
      ImageButton btnSelectionAction,
      ImageButton btnMore,
      ImageButton btnMenu,
      ImageButton btnBack,
      TintableImageButton btnLayers,
      ImageButton btnPlay,
      TintableImageButton btnAlleVan,
      FrameLayout alleVanContainer,
      HorizontalScrollView hsvInstruments,
      RelativeLayout hintOverlay,
      ImageView ivHint,
      RelativeLayout rlInstrumentSettingsPlaceP,
      RelativeLayout rlInstrumentSettingsPlaceL,
      RelativeLayout flContent,
      TextView tvMemoryInfo) {
    this.rootView = rootView;
    this.vPaintView = vPaintView;
    this.framePanel = framePanel;
    this.actionModesView = actionModesView;
    this.colorsHistory = colorsHistory;
    this.btnEyedropper = btnEyedropper;
    this.btnColor = btnColor;
    this.btnTranslate = btnTranslate;
    this.btnZoom = btnZoom;
    this.btnFrames = btnFrames;
    this.btnUndo = btnUndo;
    this.btnRedo = btnRedo;
    this.btnPaste = btnPaste;
    this.btnCopy = btnCopy;
    this.btnEditAction = btnEditAction;
    this.btnSelectionAction = btnSelectionAction;
    this.btnMore = btnMore;
    this.btnMenu = btnMenu;
    this.btnBack = btnBack;
    this.btnLayers = btnLayers;
    this.btnPlay = btnPlay;
    this.btnAlleVan = btnAlleVan;
    this.alleVanContainer = alleVanContainer;
    this.hsvInstruments = hsvInstruments;
    this.hintOverlay = hintOverlay;
    this.ivHint = ivHint;
    this.rlInstrumentSettingsPlaceP = rlInstrumentSettingsPlaceP;
    this.rlInstrumentSettingsPlaceL = rlInstrumentSettingsPlaceL;
    this.flContent = flContent;
    this.tvMemoryInfo = tvMemoryInfo;
  }

  /**
   * Precondition: rootView must be a ConstraintLayout containing every required ID, or this
   * throws. Lookups run in a fixed order and stop at the first null, so a tree lacking both
   * frame_panel and tv_memory_info reports only frame_panel.
   */
  @NonNull
  public static PaintLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // The labeled block is left only through break, so the code after it runs only when a lookup
    // returned null; success returns from inside the block.
    missingId: {
      id = R.id.paint_view;
      PaintView vPaintView = ViewBindings.findChildViewById(rootView, id);
      if (vPaintView == null) {
        break missingId;
      }

      id = R.id.frame_panel;
      FramePanel framePanel = ViewBindings.findChildViewById(rootView, id);
      if (framePanel == null) {
        break missingId;
      }

      id = R.id.action_modes_view;
      InstrumentActionModesView actionModesView = ViewBindings.findChildViewById(rootView, id);
      if (actionModesView == null) {
        break missingId;
      }

      id = R.id.colors_history;
      ColorsHistoryRecyclerView colorsHistory = ViewBindings.findChildViewById(rootView, id);
      if (colorsHistory == null) {
        break missingId;
      }

      id = R.id.btn_eyedropper;
      EyedropperButton btnEyedropper = ViewBindings.findChildViewById(rootView, id);
      if (btnEyedropper == null) {
        break missingId;
      }

      id = R.id.btn_color;
      ColorIndicatorButton btnColor = ViewBindings.findChildViewById(rootView, id);
      if (btnColor == null) {
        break missingId;
      }

      id = R.id.btn_translate;
      TintableImageButton btnTranslate = ViewBindings.findChildViewById(rootView, id);
      if (btnTranslate == null) {
        break missingId;
      }

      id = R.id.btn_zoom;
      TintableImageButton btnZoom = ViewBindings.findChildViewById(rootView, id);
      if (btnZoom == null) {
        break missingId;
      }

      id = R.id.btn_frames;
      TintableImageButton btnFrames = ViewBindings.findChildViewById(rootView, id);
      if (btnFrames == null) {
        break missingId;
      }

      id = R.id.btn_undo;
      TintableImageButton btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.btn_redo;
      TintableImageButton btnRedo = ViewBindings.findChildViewById(rootView, id);
      if (btnRedo == null) {
        break missingId;
      }

      id = R.id.btn_paste;
      TintableImageButton btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.btn_copy;
      ImageButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_edit_action;
      ImageButton btnEditAction = ViewBindings.findChildViewById(rootView, id);
      if (btnEditAction == null) {
        break missingId;
      }

      id = R.id.btn_selection_action;
      ImageButton btnSelectionAction = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectionAction == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_layers;
      TintableImageButton btnLayers = ViewBindings.findChildViewById(rootView, id);
      if (btnLayers == null) {
        break missingId;
      }

      id = R.id.btn_play;
      ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_alle_van;
      TintableImageButton btnAlleVan = ViewBindings.findChildViewById(rootView, id);
      if (btnAlleVan == null) {
        break missingId;
      }

      id = R.id.alle_van_container;
      FrameLayout alleVanContainer = ViewBindings.findChildViewById(rootView, id);
      if (alleVanContainer == null) {
        break missingId;
      }

      id = R.id.hsv_instruments;
      HorizontalScrollView hsvInstruments = ViewBindings.findChildViewById(rootView, id);
      if (hsvInstruments == null) {
        break missingId;
      }

      id = R.id.hint_overlay;
      RelativeLayout hintOverlay = ViewBindings.findChildViewById(rootView, id);
      if (hintOverlay == null) {
        break missingId;
      }

      id = R.id.iv_hint;
      ImageView ivHint = ViewBindings.findChildViewById(rootView, id);
      if (ivHint == null) {
        break missingId;
      }

      id = R.id.rl_instrument_settings_place_p;
      RelativeLayout rlInstrumentSettingsPlaceP = ViewBindings.findChildViewById(rootView, id);
      if (rlInstrumentSettingsPlaceP == null) {
        break missingId;
      }

      id = R.id.rl_instrument_settings_place_l;
      RelativeLayout rlInstrumentSettingsPlaceL = ViewBindings.findChildViewById(rootView, id);
      if (rlInstrumentSettingsPlaceL == null) {
        break missingId;
      }

      id = R.id.fl_content;
      RelativeLayout flContent = ViewBindings.findChildViewById(rootView, id);
      if (flContent == null) {
        break missingId;
      }

      id = R.id.tv_memory_info;
      TextView tvMemoryInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvMemoryInfo == null) {
        break missingId;
      }

      // The root is cast only after every lookup passes, so a root of another class throws
      // ClassCastException here instead of being reported as a missing ID.
      return new PaintLayoutBinding((ConstraintLayout) rootView, vPaintView, framePanel, actionModesView, colorsHistory, btnEyedropper, btnColor, btnTranslate, btnZoom, btnFrames, btnUndo, btnRedo, btnPaste, btnCopy, btnEditAction, btnSelectionAction, btnMore, btnMenu, btnBack, btnLayers, btnPlay, btnAlleVan, alleVanContainer, hsvInstruments, hintOverlay, ivHint, rlInstrumentSettingsPlaceP, rlInstrumentSettingsPlaceL, flContent, tvMemoryInfo);
    }
    // id still holds the failing ID because each break comes right after its assignment;
    // getResourceName turns that number into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PaintLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaintLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so inflate returns the layout's own root rather than parent,
    // which is the root bind expects; a non-null parent still supplies layout params for it.
    View root = inflater.inflate(R.layout.paint_layout, parent, false);
    // Precondition: when attachToParent is true, parent must not be null, since addView is called
    // on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
