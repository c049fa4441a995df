/*
 * Settings panel for the shape tool, with line, rectangle and oval modes, a proportion menu, brush
 * size, antialias, an arrow checkbox shown for lines, and a background colour shown for rectangles
 * and ovals. Construction inflates the layout, finds the views and wires listeners. Menu picks and
 * setPaintPerformer both go through switchModeByMenuId and switchProportionModeByMenuId. Those
 * methods update the performer, the button labels and which widgets are visible.
 */
package com.sylador.gifeditor.view.paintview.instruments.settings;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Primitives;
import com.sylador.gifeditor.view.ColorIndicatorButton;
import com.sylador.gifeditor.view.colordialog.ColorPickerDialog;
import com.sylador.pixelmotion.R;

public class PrimitivesSettingsView extends InstrumentSettingsView<Primitives> {

    private Button btnMode;
    /**
     * Both popups are built once in initListeners and anchored to their buttons.
     */
    protected PopupMenu modeMenu;
    protected PopupMenu proportionMenu;
    protected SeekBar sbBrushSize;
    protected CheckBox cbAntialias;
    private CheckBox cbLineArrow;
    /**
     * Same scaling as the pencil panel: 0.5 px per slider step, up to 30.
     */
    private static final float MAX_SEEKBAR_VALUE = 60.0f;
    protected static final int MAX_BRUSH_SIZE = 30;
    protected TextView tvBrushSize;
    private ColorIndicatorButton cibBackground;
    private LinearLayout llBackgroundColorSettings;
    private Button btnProportion;

    public PrimitivesSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PrimitivesSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrimitivesSettingsView(Context context) {
        super(context);
        init();
    }

    /**
     * findViews needs the inflated layout, and initListeners anchors its menus to buttons that
     * findViews has already found.
     */
    private void init() {
        inflateLayout();
        findViews();
        initListeners();
    }

    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_primitives_settings, this);
    }

    protected void findViews() {
        sbBrushSize = (SeekBar) findViewById(R.id.sbBrushSize);
        cbAntialias = (CheckBox) findViewById(R.id.cbAntialias);
        cbLineArrow = (CheckBox) findViewById(R.id.cbLineArrow);
        tvBrushSize = (TextView) findViewById(R.id.tvBrushSize);
        btnMode = (Button) findViewById(R.id.btnMode);
        cibBackground = (ColorIndicatorButton) findViewById(R.id.cibBackground);
        llBackgroundColorSettings = (LinearLayout) findViewById(R.id.llBackgroundColorSettings);
        btnProportion = (Button) findViewById(R.id.btnProportion);
    }

    protected void initListeners() {
        modeMenu = new PopupMenu(getContext(), btnMode);
        modeMenu.inflate(R.menu.primitive_mode_menu);
        // Returning true marks the item click as handled.
        modeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switchModeByMenuId(item.getItemId());
                return true;
            }
        });
        btnMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                modeMenu.show();
            }
        });

        proportionMenu = new PopupMenu(getContext(), btnProportion);
        proportionMenu.inflate(R.menu.primitives_proportions_menu);
        proportionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switchProportionModeByMenuId(item.getItemId());
                return true;
            }
        });
        btnProportion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                proportionMenu.show();
            }
        });

        sbBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 45 gives 45 / 60 * 30 = 22.5.
                paintPerformer.setStrokeWidth((float)progress / MAX_SEEKBAR_VALUE * MAX_BRUSH_SIZE);
                updateBrushSizeInfo();
            }
        });
        cbAntialias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                paintPerformer.setAntialias(isChecked);
            }
        });
        // The flag is written in every mode, but the checkbox is only visible in line mode.
        cbLineArrow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                paintPerformer.setLineNeedArrow(isChecked);
            }
        });
        cibBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the eraser panel, the alpha slider is shown, so the fill colour can be
                // translucent. Each change updates the indicator and the performer at once.
                ColorPickerDialog colorDlg = ColorPickerDialog.create(getContext());
                colorDlg.setAlphaSliderVisible(true);
                colorDlg.setHexValueEnabled(true);
                colorDlg.setColor(paintPerformer.getBackgroundColor());
                colorDlg.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        cibBackground.setColor(color);
                        paintPerformer.setBackgroundColor(color);
                    }

                });
                colorDlg.show();
            }
        });
    }

    /**
     * Stores the raw menu id first so that setPaintPerformer can later restore the choice by that
     * id. The id is then mapped to a width-to-height ratio and a label. For example, prop_3to2
     * gives 1.5 and "3:2".
     */
    protected void switchProportionModeByMenuId(int menuId) {
        paintPerformer.setProportionId(menuId);
        switch (menuId) {
            case R.id.prop_4to1:
                paintPerformer.setProportion(4f);
                btnProportion.setText("4:1");
                break;
            case R.id.prop_3to1:
                paintPerformer.setProportion(3f);
                btnProportion.setText("3:1");
                break;
            case R.id.prop_2to1:
                paintPerformer.setProportion(2f);
                btnProportion.setText("2:1");
                break;
            case R.id.prop_3to2:
                // The f suffix forces float division. 3 / 2f is 1.5, whereas 3 / 2 would be the
                // integer 1.
                paintPerformer.setProportion(3 / 2f);
                btnProportion.setText("3:2");
                break;
            case R.id.prop_4to3:
                paintPerformer.setProportion(4 / 3f);
                btnProportion.setText("4:3");
                break;
            case R.id.prop_1to1:
                paintPerformer.setProportion(1f);
                btnProportion.setText("1:1");
                break;
            case R.id.prop_3to4:
                paintPerformer.setProportion(3 / 4f);
                btnProportion.setText("3:4");
                break;
            case R.id.prop_2to3:
                paintPerformer.setProportion(2 / 3f);
                btnProportion.setText("2:3");
                break;
            case R.id.prop_1to2:
                paintPerformer.setProportion(1 / 2f);
                btnProportion.setText("1:2");
                break;
            case R.id.prop_1to3:
                paintPerformer.setProportion(1 / 3f);
                btnProportion.setText("1:3");
                break;
            case R.id.prop_1to4:
                paintPerformer.setProportion(1 / 4f);
                btnProportion.setText("1:4");
                break;
            // Any unmatched id, including the 0 written here, resets the id to 0 and the ratio to
            // 0 and shows the free label. So 0 marks free proportion and round-trips through
            // setPaintPerformer.
            default:
                paintPerformer.setProportionId(0);
                paintPerformer.setProportion(0f);
                btnProportion.setText(R.string.primitives_settings_proportion_free);
        }
    }

    /**
     * super runs first because the mode and proportion helpers, and the listeners fired by
     * setProgress and setChecked, all read paintPerformer.
     */
    @Override
    public void setPaintPerformer(Primitives primitives) {
        super.setPaintPerformer(primitives);
        sbBrushSize.setProgress((int)(primitives.getStrokeWidth() / (float)MAX_BRUSH_SIZE * MAX_SEEKBAR_VALUE));
        updateBrushSizeInfo();
        cbAntialias.setChecked(primitives.isAntialias());
        // The arrow checkbox is only loaded from the performer in line mode. In the other modes it
        // keeps its current state, hidden.
        switch (primitives.getMode()) {
            case LINE:
                cbLineArrow.setChecked(primitives.isLineNeedArrow());
                switchModeByMenuId(R.id.line);
                break;
            case OVAL:
                switchModeByMenuId(R.id.ellipse);
                break;
            case RECT:
                switchModeByMenuId(R.id.rect);
                break;
        }
        // The indicator is set even in line mode, where its container is hidden.
        cibBackground.setColor(primitives.getBackgroundColor());
        switchProportionModeByMenuId(primitives.getProportionId());
    }

    /**
     * Uses the same pen size format string as the pencil panel, with the width passed as a float.
     */
    protected void updateBrushSizeInfo() {
        String text = String.format(
                getContext().getString(R.string.pen_settings_size),
                paintPerformer.getStrokeWidth());
        tvBrushSize.setText(text);
    }

    /**
     * Static mapping from mode to toolbar icon, matching the icons set in switchModeByMenuId. OVAL
     * and any unlisted mode fall through to the oval icon, and a null mode throws
     * NullPointerException from the switch.
     */
    public static int getModeIconResId(Primitives.Mode mode) {
        int iconResId;
        switch (mode) {
            case LINE:
                iconResId = R.drawable.primitive_line;
                break;
            case RECT:
                iconResId = R.drawable.primitive_rect;
                break;
            case OVAL:
            default:
                iconResId = R.drawable.primitive_oval;
        }
        return iconResId;
    }

    /**
     * For each known menu id it updates the panel icon, the mode button label, the performer's
     * mode and widget visibility. Line mode shows the arrow box and hides the background settings,
     * and the other two modes do the reverse. An unknown id changes nothing.
     */
    private void switchModeByMenuId(int id) {
        switch (id) {
            case R.id.line:
                // The panel button is null until setInstrumentButton is called, so the icon update
                // is skipped before then.
                if (getPanelButton() != null)
                    getPanelButton().setImageResource(R.drawable.primitive_line);
                btnMode.setText(R.string.primitives_settings_mode_line);
                paintPerformer.setMode(Primitives.Mode.LINE);
                llBackgroundColorSettings.setVisibility(View.GONE);
                cbLineArrow.setVisibility(View.VISIBLE);
                break;
            case R.id.rect:
                if (getPanelButton() != null)
                    getPanelButton().setImageResource(R.drawable.primitive_rect);
                btnMode.setText(R.string.primitives_settings_mode_rect);
                paintPerformer.setMode(Primitives.Mode.RECT);
                llBackgroundColorSettings.setVisibility(View.VISIBLE);
                cbLineArrow.setVisibility(View.GONE);
                break;
            case R.id.ellipse:
                if (getPanelButton() != null)
                    getPanelButton().setImageResource(R.drawable.primitive_oval);
                btnMode.setText(R.string.primitives_settings_mode_ellipse);
                paintPerformer.setMode(Primitives.Mode.OVAL);
                llBackgroundColorSettings.setVisibility(View.VISIBLE);
                cbLineArrow.setVisibility(View.GONE);
                break;
        }

    }
}
