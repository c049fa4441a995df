package app.paint.instruments;

import android.content.Context;
import android.widget.Checkable;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageButton;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer;

/**
 * One tool in the tool strip: shows the tool's icon, names it in its content description, and is
 * checked while its tool is the chosen one (the checked button is drawn highlighted).
 */
public class PaintInstrumentButton extends AppCompatImageButton implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private final PaintPerformer paintPerformer;
    private boolean checked;

    public PaintInstrumentButton(Context context, PaintPerformer paintPerformer, @DrawableRes int icon, @StringRes int description) {
        super(context);
        this.paintPerformer = paintPerformer;
        setImageResource(icon);
        setContentDescription(context.getString(description));
        setBackgroundResource(R.drawable.paint_instrument_button_background);
    }

    public PaintPerformer getPaintPerformer() {
        return paintPerformer;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
