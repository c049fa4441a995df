/*
 * Shows a tooltip above the activity's content. A full-window dimmed overlay has a clear hole
 * drawn around the target view, and the tooltip is placed above or below that target. showFor
 * records the views, cuts the hole at the target's window position, places the tooltip, attaches
 * the overlay to the decor root and fades it in, and only then animates the tooltip in. dismiss,
 * also called by a click anywhere on the overlay, fades both out and detaches the overlay, or
 * detaches it at once when immediate.
 */
package tooltip

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout

class TooltipOverlay(private val activity: Activity) : FrameLayout(activity) {
    private var targetView: View? = null
    private var toolTipView: View? = null
    /**
     * The overlay covers the whole window and the hole is only drawn, so a click inside the hole
     * also dismisses with animation.
     */
    private val clickListener = OnClickListener { v: View? -> onOverlayClick(v) }
    /**
     * Runs when the overlay's fade-in ends: the tooltip fades in while rising from half its own
     * height below its resting place.
     */
    private fun animateIn(toolTipContainer: View) {
        toolTipContainer.visibility = VISIBLE
        val animationSet = AnimationSet(true)
        animationSet.duration = 300
        animationSet.interpolator = DecelerateInterpolator()
        val fadeIn: Animation = AlphaAnimation(0.0f, 1.0f)
        animationSet.addAnimation(fadeIn)
        val slideIn: Animation =
            TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, 0.0f
            )
        animationSet.addAnimation(slideIn)
        toolTipContainer.startAnimation(animationSet)
    }

    /**
     * Mirrors animateIn by fading while sinking half its height; it needs showFor to have set
     * toolTipView, or the non-null assertion throws.
     */
    private fun animateOut() {
        val animationSet = AnimationSet(true)
        animationSet.duration = 300
        animationSet.interpolator = AccelerateInterpolator()
        val fadeOut: Animation = AlphaAnimation(1.0f, 0.0f)
        animationSet.addAnimation(fadeOut)
        val slideOut: Animation =
            TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, .5f
            )
        animationSet.addAnimation(slideOut)
        toolTipView!!.startAnimation(animationSet)
    }

    /**
     * Centres the tooltip on the target horizontally, then clamps it 10dp inside each parent edge.
     * At density 1 with target left 0, width 40 and tooltip width 300, x starts at -130 and is
     * clamped to 10. With left 1000, width 40 and tooltip width 200 in a 1080 parent, x is 920 and
     * is pulled back to 870.
     */
    private fun positionToolTip(
        toolTipContainer: View,
        gravity: Int,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        parentWidth: Int
    ) {
        val params = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        val targetX = left + width / 2
        val add = dpToPx(activity, 15f).toInt()
        val minimumOffset = dpToPx(activity, 10f).toInt()
        toolTipContainer.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // TOP puts the tooltip's bottom 15dp above the target; any other gravity puts its top 15dp
        // below the target.
        val y = if (gravity == Gravity.TOP) {
            top - toolTipContainer.measuredHeight - add
        } else {
            top + height + add
        }
        var x = targetX - toolTipContainer.measuredWidth / 2
        if (x < minimumOffset) {
            x = minimumOffset
        }
        if (x + toolTipContainer.measuredWidth + minimumOffset > parentWidth) {
            x = parentWidth - toolTipContainer.measuredWidth - minimumOffset
        }
        params.setMargins(x, y, 0, 0)
        // Kept invisible until animateIn makes it visible after the overlay has faded in.
        toolTipContainer.visibility = INVISIBLE
        addView(toolTipContainer, params)
    }

    private fun onOverlayClick(v: View?) {
        dismiss(false)
    }

    private fun setupOverlay() {
        setBackground(ColorDrawableWithHole(HOLE_COLOR))
        setOnClickListener(clickListener)
    }

    /**
     * Detaches from the decor root, the same parent that showFor attached to.
     */
    private fun removeSelf() {
        ((activity.window.decorView.rootView as ViewGroup)).removeView(this)
    }

    fun dismiss(immediate: Boolean) {
        // Returns early when the overlay is not currently shown, for example before showFor has
        // run.
        if (!isShown) {
            return
        }
        if (immediate) {
            removeSelf()
            return
        }
        val fadeOut: Animation = AlphaAnimation(1.0f, 0.0f)
        fadeOut.duration = 300
        fadeOut.interpolator = AccelerateInterpolator()
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                removeSelf()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // The overlay fade and the tooltip slide-out run together, and the overlay is removed only
        // when its own fade ends.
        this.startAnimation(fadeOut)
        animateOut()
    }

    fun showFor(
        target: View,
        toolTipView: View,
        gravity: Int,
    ): TooltipOverlay {
        targetView = target
        this.toolTipView = toolTipView
        val coords = IntArray(2)
        // Window coordinates line up with the overlay's own space once the negative top margin
        // below is applied.
        target.getLocationInWindow(coords)
        val targetX = coords[0]
        val targetY = coords[1]
        val background = this.getBackground()
        if (background is ColorDrawableWithHole) {
            background.setHole(
                Rect(targetX, targetY, targetX + target.width, targetY + target.height)
            )
        }
        this.setLayerType(LAYER_TYPE_HARDWARE, null)
        val params =
            FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val parent = (activity.window.decorView.rootView as ViewGroup)
        // The coords array is reused here, since its earlier values were already copied into
        // targetX and targetY.
        parent.getLocationOnScreen(coords)
        // Shift up so the overlay lines up with window coordinates of the target
        params.setMargins(0, -coords[1], 0, 0)

        // The tooltip is added as a child before the overlay is attached; parent.width is the
        // decor root's width.
        positionToolTip(
            toolTipView,
            gravity,
            targetX,
            targetY,
            target.width,
            target.height,
            parent.width
        )
        parent.addView(this, params)
        val fadeIn: Animation = AlphaAnimation(0.0f, 1.0f)
        fadeIn.duration = 300
        fadeIn.interpolator = DecelerateInterpolator()
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                animateIn(toolTipView)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // The tooltip stays invisible through this fade; the listener above starts animateIn once
        // it ends.
        this.startAnimation(fadeIn)
        return this
    }


    /**
     * Fills its bounds with the colour except for the hole. setAlpha and setColorFilter are empty,
     * so alpha and filters from callers are ignored. Opacity is reported as translucent because
     * the content beneath shows through the hole.
     */
    class ColorDrawableWithHole(color: Int) : ColorDrawable(color) {
        private val bounds = RectF()
        private val hole = RectF()
        private val path = Path()
        private val paint = Paint()

        /**
         * Until this is called, the hole is an empty rectangle and nothing is cut out.
         */
        fun setHole(holeRect: Rect) {
            this.hole.set(holeRect)
        }

        override fun setAlpha(alpha: Int) {
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
        }

        override fun getOpacity(): Int {
            return PixelFormat.TRANSLUCENT
        }

        override fun draw(canvas: Canvas) {
            paint.setColor(getColor())
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL_AND_STROKE
            path.reset()
            bounds.set(getBounds())
            path.addRect(bounds, Path.Direction.CCW)
            path.close()
            path.addRect(hole, Path.Direction.CCW)
            path.close()
            // Even-odd filling leaves the hole rectangle unpainted
            path.fillType = Path.FillType.EVEN_ODD
            canvas.drawPath(path, paint)
        }
    }

    init {
        setupOverlay()
    }

    companion object {
        /**
         * Black at alpha 200 of 255, which dims the content to about 78 percent.
         */
        private val HOLE_COLOR: Int = Color.argb(200, 0, 0, 0)

        /**
         * Uses the display density, so 15dp at density 2.0 gives 30px.
         */
        fun dpToPx(context: Context, dp: Float): Float {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.resources.displayMetrics
            )
        }
    }
}
