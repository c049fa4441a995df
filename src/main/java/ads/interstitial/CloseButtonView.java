/*
 * Builds the close control for an interstitial: a frame that holds one centered ImageButton, where
 * a click on either the frame or the button calls the listener's onClose. The icon, an optional
 * fade-in length, and whether a CloseButtonAnimationListener watches that fade are read from the
 * ClientFlags store under qg.b1, qg.c1 and qg.d1. Padding and size come from the CloseButtonConfig
 * in dp and are converted to pixels for the current display. setCloseButtonHidden toggles the
 * button later and stops a running fade.
 */
package ads.interstitial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.internal.ads.qg;

import client.ClientFlags;
import client.ClientRegistry;
import helpers.AdLog;
import helpers.DisplayHelper;
import icons.CloseIcons;
import platform.ApiLevel;
import runtime.SdkRuntime;

/** Close button shown over an interstitial ad. */
public final class CloseButtonView extends FrameLayout implements View.OnClickListener {
     private final ImageButton closeButton;
     private final CloseListener listener;

    public CloseButtonView(
            Context context, CloseButtonConfig config, CloseListener listener) {
        super(context);
        this.listener = listener;

        // The frame listens as well as the button, so a tap anywhere in the frame, not only on the
        // icon, closes the ad.
        this.setOnClickListener(this);

        closeButton = new ImageButton(context);

        applyIcon();

        // A background color of 0 is fully transparent, so only the icon shows.
        closeButton.setBackgroundColor(0);
        closeButton.setOnClickListener(this);
        ClientRegistry.getInstance();
        int left = DisplayHelper.dpToPx(context, config.left);
        ClientRegistry.getInstance();
        int top = DisplayHelper.dpToPx(context, 0);
        ClientRegistry.getInstance();
        int right = DisplayHelper.dpToPx(context, config.right);
        ClientRegistry.getInstance();
        int bottom = DisplayHelper.dpToPx(context, config.bottom);
        closeButton.setPadding(left, top, right, bottom);
        closeButton.setContentDescription("Interstitial close button");
        ClientRegistry.getInstance();
        // The touch area covers the icon plus its side padding; with size 32, left 8 and right 8
        // the button is 48 dp wide before conversion to pixels.
        int width = DisplayHelper.dpToPx(context, config.size + config.left + config.right);
        ClientRegistry.getInstance();
        int height = DisplayHelper.dpToPx(context, config.size + config.bottom);
        FrameLayout.LayoutParams buttonLayoutParams =
                new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        this.addView(closeButton, buttonLayoutParams);

        // Fade the button in when a positive duration is configured.
        long duration = (Long) ClientFlags.getStore().get(qg.c1);
        // Zero or a negative value skips the fade, leaving the button fully opaque at once.
        if (duration > 0L) {
            CloseButtonAnimationListener animationListener = null;
            if (((Boolean) ClientFlags.getStore().get(qg.d1)).booleanValue()) {
                animationListener = new CloseButtonAnimationListener(this);
            }

            // Alpha starts at 0 so the fade runs from invisible to fully opaque over the
            // configured milliseconds.
            closeButton.setAlpha(0f);

            closeButton.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setListener(animationListener);
        }
    }

    static ImageButton getCloseButton(CloseButtonView view) {
        return view.closeButton;
    }

    /**
     * Picks the icon from the string under qg.b1: white and black load the matching CloseIcons
     * drawable, while an empty value, default, any other text, an unsupported API level, no
     * Resources or a missing drawable all fall back to the platform btn_dialog image.
     */
    private void applyIcon() {
        String preference = (String) ClientFlags.getStore().get(qg.b1);
        if (!ApiLevel.isSupported() || TextUtils.isEmpty(preference) || "default".equals(preference)) {
            closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }
        Resources resources = SdkRuntime.get().getResources();
        if (resources == null) {
            closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }
        Drawable drawableRes = null;
        try {
            if ("white".equals(preference)) {
                drawableRes = resources.getDrawable(CloseIcons.white);
            } else if ("black".equals(preference)) {
                drawableRes = resources.getDrawable(CloseIcons.black);
            }
        } catch (Resources.NotFoundException ignored) {
            AdLog.log("Close button resource not found, falling back to default.");
        }
        if (drawableRes == null) {
            closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }
        closeButton.setImageDrawable(drawableRes);
        // CENTER draws the drawable at its own size, unscaled, in the middle of the padded button.
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
    }

    public final void setCloseButtonHidden(boolean hidden) {
        if (hidden) {
            closeButton.setVisibility(View.GONE);
            // An animation only exists when a positive fade length was set, so only then is it
            // cancelled; showing the button again does not restart the fade.
            if (((Long) ClientFlags.getStore().get(qg.c1)) > 0L) {
                closeButton.animate().cancel();
                closeButton.clearAnimation();
            }
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onClick(View v) {
        CloseListener listener = this.listener;
        if (listener != null) {
            listener.onClose();
        }
    }

}
