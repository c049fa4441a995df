/*
 * Draws an animated splash screen in which coloured squares start near the centre, drift outward
 * and grow as their depth counts down, under a timed sequence of steps: a white overlay fading
 * away, a pause, the logo and title fading in, a pause, and the white overlay returning. initScene
 * runs from onSizeChanged, builds the pixel grid, the 512 particles and the step array, and needs
 * to run before the first onDraw. Each onDraw applies the static scale and calls updateAndDraw,
 * which moves the particles by the time since the last frame, paints them, advances the current
 * step and keeps requesting frames while animationPlayed is true. A tap jumps to the last step.
 * When the last step ends, animationPlayed is cleared and the registered OnFinishedListener is
 * called.
 */
package com.sylador.pixelmotion.activity.splash;

import app.util.DisplayUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sylador.pixelmotion.R;

import java.util.ArrayList;
import java.util.Random;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SplashView extends View {

    /**
     * Called from updateAndDraw when the last step's duration has passed.
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    public static final Companion COMPANION;

    private OnFinishedListener listener;
    /**
     * Starts true, and onDraw re-invalidates only while it is set, so clearing it stops the frame
     * loop after the current frame.
     */
    private boolean animationPlayed;
    private final Random random;
    private final ArrayList<Particle> particles;
    private Grid grid;
    private Paint paint;
    /**
     * Static, so every SplashView shares it; initScene recomputes it from the view width, and both
     * onDraw and LogoAnimation read it.
     */
    private static float scale;
    /**
     * Multiplier for both the on-screen spread of particle positions and the square size.
     */
    private static final int particleSize;
    /**
     * Depth given to a respawned particle; depth counts down to zero, so depth divided by this
     * tells how far a particle still has to travel.
     */
    private static final int particleDepth;
    /**
     * On the first frame this holds the construction time, so the first delta also covers the wait
     * before drawing starts.
     */
    private long lastFrameTime;
    private final RectF rect;
    /**
     * Index of the step now playing; it equals animations.length once the sequence has ended.
     */
    private int currentIndex;
    private SplashAnimation[] animations;
    /**
     * Canvas of the draw in progress, kept so updateAndDraw and the inner steps can paint on it
     * during onDraw.
     */
    private Canvas canvas;
    private final View.OnClickListener clickListener;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds only on a real, non-empty size change; each rebuild makes new particles and
        // restarts the steps from the first one.
        if (w > 0 && h > 0 && (w != oldw || h != oldh)) {
            initScene();
        }
    }

    public final boolean isAnimationPlayed() {
        return this.animationPlayed;
    }

    public final void setAnimationPlayed(boolean value) {
        this.animationPlayed = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;
        float currentScale = scale;
        // Drawing works in grid units, so with scale 7 one grid unit covers 7 device pixels; the
        // pivot at the origin keeps grid (0,0) at the top-left corner.
        canvas.scale(currentScale, currentScale, 0.0f, 0.0f);
        updateAndDraw(System.currentTimeMillis() - this.lastFrameTime);
        if (this.animationPlayed) {
            invalidate();
        }
    }

    /**
     * Bit 2 of mask replaces attrs with null and bit 4 replaces defStyleAttr with 0.
     */
    public SplashView(Context ctx, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(ctx, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public SplashView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        this.animationPlayed = true;
        this.random = new Random();
        this.particles = new ArrayList<Particle>(1024);
        this.lastFrameTime = System.currentTimeMillis();
        this.rect = new RectF();

        this.clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SplashView.onClickSkip(SplashView.this, v);
            }
        };
    }

    /**
     * A tap during the final step does nothing. A LogoAnimation that has already drawn stays
     * active and is still drawn under the final step, while one never reached stays hidden.
     */
    private final void skipToLastAnimation() {
        if (this.currentIndex < this.animations.length - 1) {
            this.currentIndex = this.animations.length - 1;
            this.animations[this.currentIndex].setStartTime(System.currentTimeMillis());
        }
    }

    private final void updateAndDraw(long delta) {
        for (Particle particle : this.particles) {
            if (particle.isAlive()) {
                // At speed 1, a 10 ms frame lowers depth by 1, so a particle crosses the full 500
                // in about 5 seconds.
                particle.setDepth(particle.getDepth() - ((delta / 10.0f) * particle.getSpeed()));
                // A particle that reaches the viewer is recycled at full depth at a new random
                // grid position, so the count stays at 512.
                if (particle.getDepth() <= 0.0f) {
                    particle.setDepth(particleDepth);
                    Random random = this.random;
                    float particleX = random.nextFloat();
                    Grid gridInstance = this.grid;
                    Intrinsics.checkNotNull(gridInstance);
                    int innerX = gridInstance.getWidth();
                    particle.setX(particleX * innerX);
                    Random random2 = this.random;
                    float particleY = random2.nextFloat();
                    Grid gridInstance2 = this.grid;
                    Intrinsics.checkNotNull(gridInstance2);
                    int innerY = gridInstance2.getHeight();
                    particle.setY(particleY * innerY);
                }
            }
        }

        Canvas currentCanvas = this.canvas;
        Intrinsics.checkNotNull(currentCanvas);
        // Clears to opaque white, so every frame is painted from scratch.
        currentCanvas.drawARGB(255, 255, 255, 255);

        for (Particle particle2 : this.particles) {
            // Gives 0 at full depth and approaches 1 as depth nears zero.
            float depthRatio = 1.0f - (particle2.getDepth() / particleDepth);
            if (particle2.isAlive()) {
                int alpha;
                // Alpha rises early in the trip and falls over the last fifth. For example, ratio
                // 0.2 gives 100, ratio 0.6 caps at 255, and ratio 0.9 gives 0.1/0.2*255 = 127.
                alpha = depthRatio > 0.8f ? (int)(((1.0f - depthRatio) / 0.2f) * 255) : (int)Math.min(500 * depthRatio, 255.0f);
                int color = particle2.getColor();
                // Replaces only the alpha byte, so the random RGB chosen in initScene survives
                // every frame.
                particle2.setColor((alpha << 24) | (color & 0xFFFFFF));
            }

            Paint currentPaint = this.paint;
            Intrinsics.checkNotNull(currentPaint);
            currentPaint.setColor(particle2.getColor());

            // Half the square's side grows with nearness, from 0 at full depth to 5 grid units at
            // ratio 1, multiplied by size.
            float particleRadius = (particleSize * depthRatio) / 2;
            float scaledX = particle2.getSize() * particleRadius;

            Grid gridInstance3 = this.grid;
            Intrinsics.checkNotNull(gridInstance3);
            float centerX = gridInstance3.getWidth() / 2;
            float particleOffsetX = particle2.getX() - (float)(gridInstance3.getWidth() / 2);
            float scaledDepthX = particleOffsetX * depthRatio;

            // The offset from centre is multiplied by 10*ratio, so a far particle sits near the
            // centre, reaches its own x at ratio 0.1 and is pushed past it as it comes closer. For
            // example, grid width 154, x 100 and ratio 0.5 give 77 + 23*0.5*10 = 192.
            float finalScaledX = particleSize * scaledDepthX;
            Grid gridInstance4 = this.grid;
            Intrinsics.checkNotNull(gridInstance4);
            float centerY = gridInstance4.getHeight() / 2;
            float particleOffsetY = particle2.getY() - (float)(gridInstance4.getHeight() / 2);
            float scaledDepthY = particleOffsetY * depthRatio;

            float finalScaledY = particleSize * scaledDepthY;

            this.rect.set(
                (centerX + finalScaledX) - scaledX,
                (centerY + finalScaledY) - scaledX,
                (centerX + finalScaledX) + scaledX,
                (centerY + finalScaledY) + scaledX
            );

            Canvas cvs = this.canvas;
            Intrinsics.checkNotNull(cvs);
            RectF bounds = this.rect;
            Paint currentPaint2 = this.paint;
            Intrinsics.checkNotNull(currentPaint2);
            cvs.drawRect(bounds, currentPaint2);
        }

        long currentTime = System.currentTimeMillis();
        // Skipped once the sequence has ended, so later frames show only particles.
        if (this.currentIndex < this.animations.length) {
            SplashAnimation[] animArray = this.animations;
            Intrinsics.checkNotNull(animArray);
            int arrayLength = animArray.length;
            int idx = 0;

            // Earlier steps that marked themselves active are redrawn at full progress, which
            // keeps their content on screen. They are drawn before the current step so that the
            // current step paints over them.
            while (true) {
                if (idx >= arrayLength) break;

                SplashAnimation animation = animArray[idx];
                if (idx != this.currentIndex && animation.isActive()) {
                    animation.drawFrame(1.0f, delta);
                }
                idx++;
            }

            long elapsed = currentTime - this.animations[this.currentIndex].getStartTime();
            SplashAnimation currentAnim = this.animations[this.currentIndex];
            // For example, 750 ms into the 1500 ms opening step gives progress 0.5.
            float progress = Math.min(1.0f, ((float) elapsed) / ((float) this.animations[this.currentIndex].getDuration()));
            currentAnim.drawFrame(progress, delta);

            // A step ends on the first frame after its duration. The next step's clock starts at
            // this frame's time.
            if (elapsed > this.animations[this.currentIndex].getDuration()) {
                this.currentIndex++;
                if (this.currentIndex >= this.animations.length) {
                    // Stops the invalidate loop in onDraw; a listener is optional.
                    this.animationPlayed = false;
                    OnFinishedListener callback = this.listener;
                    if (callback != null) {
                        Intrinsics.checkNotNull(callback);
                        callback.onFinished();
                    }
                } else {
                    this.animations[this.currentIndex].setStartTime(currentTime);
                }
            }
        }

        this.lastFrameTime = currentTime;
    }

    /**
     * Replaces any earlier listener; a null argument fails the parameter check.
     */
    public final void setListener(OnFinishedListener finishHandler) {
        Intrinsics.checkNotNullParameter(finishHandler, "listener");
        this.listener = finishHandler;
    }

    private static final void onClickSkip(SplashView receiver, View view) {
        Intrinsics.checkNotNullParameter(receiver, "this$0");
        receiver.skipToLastAnimation();
    }

    static {
        COMPANION = new Companion(null);
        scale = 1.0f;
        particleSize = 10;
        particleDepth = 500;
    }

    // Static access methods
    public static final Paint getPaint(SplashView instance) {
        return instance.paint;
    }

    public static final Canvas getCanvas(SplashView instance) {
        return instance.canvas;
    }

    public static final float getScale() {
        return scale;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }


    /**
     * x and y are grid coordinates, depth counts down from particleDepth, and color also carries
     * the alpha computed each frame. Size, speed and alive are never changed after construction in
     * this code.
     */
    private class Particle {
        private int color;
        private boolean alive;
        private float depth;
        private float x;
        private float y;
        private float size;
        private float speed;

        public Particle() {
            this.size = 1.0f;
            this.speed = 1.0f;
            this.alive = true;
        }

        public final boolean isAlive() {
            return this.alive;
        }

        public final int getColor() {
            return this.color;
        }

        public final float getSize() {
            return this.size;
        }

        public final float getSpeed() {
            return this.speed;
        }

        public final float getX() {
            return this.x;
        }

        public final float getY() {
            return this.y;
        }

        public final float getDepth() {
            return this.depth;
        }

        public final void setColor(int value) {
            this.color = value;
        }

        public final void setX(float value) {
            this.x = value;
        }

        public final void setY(float value) {
            this.y = value;
        }

        public final void setDepth(float value) {
            this.depth = value;
        }
    }

    /**
     * updateAndDraw sets startTime when the step becomes current and passes progress from 0 to 1.
     * The active flag marks a step for redrawing at progress 1 after it ends.
     */
    private abstract class SplashAnimation {
        private long duration;
        private long startTime;
        private boolean active;

        public abstract void drawFrame(float progress, long frameTime);

        public SplashAnimation(long duration) {
            this.duration = duration;
        }

        public final long getDuration() {
            return this.duration;
        }

        public final long getStartTime() {
            return this.startTime;
        }

        public final boolean isActive() {
            return this.active;
        }

        public final void setActive(boolean active) {
            this.active = active;
        }

        public final void setStartTime(long time) {
            this.startTime = time;
        }
    }

    private final class DelayAnimation extends SplashAnimation {
        public DelayAnimation(long duration) {
            super(duration);
        }

        @Override
        public void drawFrame(float progress, long time) {
        }
    }

    /**
     * Covers the whole canvas in white whose alpha follows progress. With fadeIn false the white
     * goes from opaque to clear; with fadeIn true it goes from clear to opaque.
     */
    private final class FadeAnimation extends SplashAnimation {
        private boolean fadeIn;

        public FadeAnimation(long duration, boolean fadeIn) {
            super(duration);
            this.fadeIn = fadeIn;
        }

        @Override
        public void drawFrame(float progress, long frameTime) {
            float opacity = this.fadeIn ? progress : (1.0f - progress);
            Paint paint = SplashView.getPaint(SplashView.this);
            Intrinsics.checkNotNull(paint);
            // For example, progress 0.4 with fadeIn false gives opacity 0.6 and alpha 153.
            paint.setColor(Color.argb((int)(opacity * 255), 255, 255, 255));
            Canvas canvas = SplashView.getCanvas(SplashView.this);
            Intrinsics.checkNotNull(canvas);
            canvas.drawPaint(paint);
        }
    }

    private final class LogoAnimation extends SplashAnimation {
        private Bitmap logoBitmap;

        /**
         * The bitmap is decoded with the view's own context; the context argument is only
         * null-checked.
         */
        public LogoAnimation(long duration, Context context) {
            super(duration);
            Intrinsics.checkNotNullParameter(context, "context");
            Bitmap resource = BitmapFactory.decodeResource(SplashView.this.getContext().getResources(), R.drawable.large_logo, null);
            Intrinsics.checkNotNullExpressionValue(resource, "decodeResource(getContex\u2026rawable.large_logo, null)");
            this.logoBitmap = resource;
        }

        @Override
        public void drawFrame(float progress, long frameTime) {
            Paint paint = SplashView.getPaint(SplashView.this);
            if (paint == null) {
                return;
            }

            // Once set, updateAndDraw keeps drawing this step at full progress after it ends.
            setActive(true);

            Canvas canvas = SplashView.getCanvas(SplashView.this);
            Intrinsics.checkNotNull(canvas);
            // Undoes onDraw's grid scale so the logo and text are placed in device pixels; the end
            // of the method restores it.
            canvas.scale(1 / SplashView.getScale(), 1 / SplashView.getScale(), 0.0f, 0.0f);

            float verticalCenter = SplashView.this.getHeight() / 2.0f;
            float positionY = verticalCenter - (this.logoBitmap.getHeight() / 2.0f);

            Context context = SplashView.this.getContext();
            // Lifts the logo 50 dp, converted through DisplayUtils.dpToPx, above the vertical
            // centre.
            float offsetY = positionY - DisplayUtils.INSTANCE.dpToPx(context, 50);

            float fadeProgress = 1.0f - progress;

            // Ease-out fade: progress 0.5 gives (1 - 0.25)*255 = 191, and progress 1 gives 255.
            int alpha = (int)((1.0f - (fadeProgress * fadeProgress)) * 255);
            // A paint's alpha applies when drawing a bitmap, so white at this alpha fades the
            // logo.
            paint.setColor(Color.argb(alpha, 255, 255, 255));

            float centerX = SplashView.this.getWidth() / 2.0f;
            float logoLeft = centerX - (this.logoBitmap.getWidth() / 2.0f);

            canvas.drawBitmap(this.logoBitmap, logoLeft, offsetY, paint);

            float logoHeight = this.logoBitmap.getHeight();

            // Puts the title baseline 50 dp below the logo's bottom edge.
            float textY = offsetY + (logoHeight + DisplayUtils.INSTANCE.dpToPx(context, 50));

            // These text settings stay on the shared paint; particle and fade drawing change only
            // its colour.
            paint.setTextSize(DisplayUtils.INSTANCE.dpToPx(context, 30));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
            paint.setColor(Color.argb(alpha, 100, 100, 100));

            float textCenterX = SplashView.this.getWidth() / 2.0f;
            canvas.drawText("Pixel Motion", textCenterX, textY, paint);

            // Restores the grid scale for anything drawn later in the same frame.
            canvas.scale(SplashView.getScale(), SplashView.getScale(), 0.0f, 0.0f);
        }
    }

    /**
     * Holds the view size divided by scale, in grid units.
     */
    public final class Grid {
        private int width;
        private int height;

        public Grid(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public final int getHeight() {
            return this.height;
        }

        public final int getWidth() {
            return this.width;
        }
    }


    public final void initScene() {
        int width;
        int height;
        // Integer division: the scene is drawn at a whole-number pixel scale
        scale = this.getWidth() / 150;
        // For example, a 1080 by 2340 view gives scale 7 and a grid of 154 by 334 units.
        width = (int) (((float) this.getWidth()) / scale);
        height = (int) (((float) this.getHeight()) / scale);
        this.grid = new Grid(width, height);

        this.paint = new Paint();
        Paint paint = this.paint;
        Intrinsics.checkNotNull(paint);
        // With anti-aliasing off, the scaled squares keep hard pixel edges.
        paint.setAntiAlias(false);

        // Initialize particles, replacing those of an earlier size
        this.particles.clear();
        // Each particle gets a random starting depth, so particles are spread along the trip
        // instead of arriving together.
        for(int index = 0; index < 512; ++index) {
            Particle particle = new Particle();

            Random rand = this.random;
            float depth = rand.nextFloat();
            int depthFactor = particleDepth;
            float finalDepth = depth * depthFactor;
            particle.setDepth(finalDepth);

            float xValue = this.random.nextFloat();
            Grid gridInstance = this.grid;
            Intrinsics.checkNotNull(gridInstance);
            float gridWidth = gridInstance.getWidth();
            particle.setX(xValue * gridWidth);

            float yValue = this.random.nextFloat();
            Grid gridInstance2 = this.grid;
            Intrinsics.checkNotNull(gridInstance2);
            float gridHeight = gridInstance2.getHeight();
            particle.setY(yValue * gridHeight);

            int rColor = this.random.nextInt(256);
            int gColor = this.random.nextInt(256);
            int bColor = this.random.nextInt(256);
            // Opaque random colour; updateAndDraw later changes only its alpha.
            particle.setColor(Color.rgb(rColor, gColor, bColor));

            this.particles.add(particle);
        }

        // Setup animations
        long fadeDuration = 1500L;
        // Opening step: with fadeIn false, the white overlay goes from opaque to clear over 1.5 s,
        // revealing the particles.
        FadeAnimation fadeIn = new FadeAnimation(fadeDuration, false);

        long measureDelay = 1000L;
        DelayAnimation pause1 = new DelayAnimation(measureDelay);

        long logoZoomTime = 2000L;
        Context animContext = this.getContext();
        Intrinsics.checkNotNullExpressionValue(animContext, "context");
        LogoAnimation logoZoom = new LogoAnimation(logoZoomTime, animContext);

        long pause2Time = 1000L;
        DelayAnimation pause2 = new DelayAnimation(pause2Time);

        long fadeOutTime = 500L;
        // Closing step: the white overlay goes from clear to opaque over 0.5 s; a tap jumps here.
        FadeAnimation fadeOut = new FadeAnimation(fadeOutTime, true);

        // The full sequence runs 1500+1000+2000+1000+500 = 6000 ms when not skipped, plus up to
        // one frame per step.
        this.animations = new SplashAnimation[]{fadeIn, pause1, logoZoom, pause2, fadeOut};

        // Start first animation
        this.currentIndex = 0;
        SplashAnimation[] animList = this.animations;
        Intrinsics.checkNotNull(animList);
        // Only the first step's clock is set here; updateAndDraw sets each later one when moving
        // to it.
        animList[this.currentIndex].setStartTime(System.currentTimeMillis());

        // A tap anywhere on the view jumps to the closing step.
        this.setOnClickListener(this.clickListener);
    }
}
