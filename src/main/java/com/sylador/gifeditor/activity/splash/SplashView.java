/*
 * Draws a starfield flying toward the viewer, then a logo that assembles from particles, before
 * fading to white. Drawing happens in a small buffer space about 150 units wide, and the canvas is
 * scaled up by SCALE_FACTOR, so each particle becomes a coarse block. onSizeChanged calls init,
 * which builds the stars and five timed steps. Each onDraw then advances the stars by the elapsed
 * time, draws them, runs the current step and invalidates itself while animationPlayed is true.
 * After the last step it clears that flag and notifies the listener once. A click skips straight
 * to the final fade-out.
 */
package com.sylador.gifeditor.activity.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sylador.gifeditor.PMApp;
import com.sylador.pixelmotion.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SplashView extends View {	
	/**
	 * This is the far depth where particles start. Depth runs down to 0 at the viewer.
	 */
	private static final int MAX_DISTANCE=500;
	/**
	 * At full closeness, offsets from the buffer center are multiplied by this value in drawScene.
	 * The logo divides its offsets by the same value.
	 */
	private static final int VIEWPORT_SIZE=10;
	/**
	 * This value is overwritten in init from the view width.
	 */
	private static float SCALE_FACTOR=4.0f;
	private boolean animationPlayed = true;
	private SplashViewListener listener;
	
	private class Pixel {
		float x,y,z;
		int color;
		float radiusScaleFactor = 1;
		float speedScaleFactor = 1;
		/**
		 * When false, drawScene neither moves the particle nor sets its alpha. The step that owns
		 * the particle controls both instead.
		 */
		boolean autoMove = true;
	}
	
	private class LogoPixel extends Pixel {
		float initialX;
		float initialY;
		float initialZ;
		float destX;
		float destY;
		float destZ;
		
	}
	
	private abstract class AnimationStep {
		public long startTime;
		public long duration;
		
		public AnimationStep(long duration) {
			this.duration = duration;
		}
		
		public abstract void onDraw(float percent, long dTime);
	}
	
	private class WaitingAnimationStep extends AnimationStep {
		public WaitingAnimationStep(long duration) {
			super(duration);
		}

		public void onDraw(float percent, long dTime) {
			// it is just a waiting animation step
			// doing nothing... just waiting for moment to go further
		}
	}
	
	private class FadeAnimationStep extends AnimationStep {
		public boolean isFadeOut;
		
		public FadeAnimationStep(long duration, boolean isFadeOut) {
			super(duration);
			this.isFadeOut = isFadeOut;
		}

		public void onDraw(float percent, long dTime) {
			// A fade-in paints a white overlay whose alpha drops from 255 to 0, revealing the
			// stars, and a fade-out raises it from 0 to 255. For example, a fade-in at percent
			// 0.25 gives alpha 191.
			buffPaint.setColor(Color.argb((int)(255 * (!isFadeOut?1-percent:percent)), 255, 255, 255));
			canvas.drawPaint(buffPaint);
		}
	}
	
	private class LogoAnimationStep extends AnimationStep {
		private Bitmap logoBitmap = null;
		private ArrayList<LogoPixel> logoPixels = new ArrayList<LogoPixel>();
		public boolean inited = false;
		
		public LogoAnimationStep(long duration, Context context) {
			super(duration);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			// The last edited mini image is used as the logo when its file exists and decodes.
			// Otherwise the bundled logo is used.
			String lasteEditedMiniImagePath = PMApp.getInstance().getConfig().getLastEditedMiniImagePath();
			if ((lasteEditedMiniImagePath != null) && (new File(lasteEditedMiniImagePath).exists())) {
				logoBitmap = BitmapFactory.decodeFile(lasteEditedMiniImagePath);
			}
			if (logoBitmap == null) {
				logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pixel_motion_logo, opts);
			}
			
			// The top-left pixel's color is treated as the background, and every pixel of exactly
			// that color is skipped.
			int transparentColor = logoBitmap.getPixel(0, 0);
			
			for (int x = 0; x < logoBitmap.getWidth(); x++) {
				for (int y = 0; y < logoBitmap.getHeight(); y++) {
					int color = logoBitmap.getPixel(x, y);
					if (color == transparentColor) continue;
					LogoPixel p = new LogoPixel();
					p.autoMove = false;
					// Logo particles start at the far depth and at random positions, so they first
					// look like distant stars. This constructor needs buffer to be set already,
					// which init does before it builds the steps.
					p.z = MAX_DISTANCE;
					p.x = random.nextFloat() * buffer.getWidth();
					p.y = random.nextFloat() * buffer.getHeight();
					p.radiusScaleFactor = .17f;
					p.color = color;
					// At depth 0, drawScene multiplies the offset from center by VIEWPORT_SIZE,
					// which cancels the division here. For a logo 20 wide, x=15 gives
					// (1.5-1.0)*1.7=0.85, which is drawn 8.5 buffer units right of center, or 1.7
					// units per logo pixel.
					p.destX = (float) (buffer.getWidth() / 2 + (x/(float)VIEWPORT_SIZE - (logoBitmap.getWidth() / 2/(float)VIEWPORT_SIZE)) * 1.7f);
					p.destY = (float) (buffer.getHeight() / 2 + (y/(float)VIEWPORT_SIZE - (logoBitmap.getHeight() / 2/(float)VIEWPORT_SIZE)) * 1.7f);
					p.destZ = 0;			
					
					p.initialX = p.x;
					p.initialY = p.y;
					p.initialZ = p.z;

					logoPixels.add(p);
				}
			}
		}
		
		public void onDraw(float percent, long dTime) {
			// The particles join the shared list only when this step is first drawn, so they are
			// invisible during the earlier steps.
			if (!inited) {
				inited = true;
				for (Pixel p : logoPixels) {
					pixels.add(p);
				}
			}
			int alpha = (int) Math.min(percent * 255, 255);
			// This is an ease-out curve, 1-(1-p)^2: at percent 0.5 the particles have covered 75%
			// of their path.
			float decelleratePercent = 1 - (1 - percent)*(1 - percent);
			for (LogoPixel p : logoPixels) {
				p.color = alpha << 24 | (p.color & 0x00ffffff);
				p.x = p.initialX + (p.destX - p.initialX) * decelleratePercent;
				p.y = p.initialY + (p.destY - p.initialY) * decelleratePercent;
				p.z = p.initialZ + (p.destZ - p.initialZ) * decelleratePercent;  				
			}
		}
	}
	
	private Random random = new Random();
	public class ViewPort {
		int width;
		int height;
		
		public ViewPort(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}
	
	/**
	 * Holds both stars and logo particles and is drawn in insertion order, so the logo particles
	 * added later paint over the stars.
	 */
	private List<Pixel> pixels = new ArrayList<Pixel>(1024);
	private ViewPort buffer;
	private Paint buffPaint;
	private long lastUpdate = System.currentTimeMillis();
	private Canvas canvas;
	private AnimationStep[] animationSteps;
	private int currentAnimationStep = 0;
	private RectF pixelRect = new RectF();
	
	public void init() {
		// The integer division gives whole factors. A width of 1080 gives 7, so the buffer is 154
		// units wide.
		SCALE_FACTOR = getWidth()/150;
		buffer = new ViewPort((int)(getWidth() / SCALE_FACTOR), (int)(getHeight() / SCALE_FACTOR));
		buffPaint = new Paint();
		buffPaint.setAntiAlias(false);
		// A re-run after a size change starts from an empty scene, without the old stars and logo
		// particles.
		pixels.clear();
		// Random starting depths spread the field across the whole distance from the first frame.
		int INITIAL_STARS = 512;
		for (int i = 0; i < INITIAL_STARS; i++) {
			Pixel p = new Pixel();
			p.z = random.nextFloat() * MAX_DISTANCE;
			p.x = random.nextFloat() * buffer.getWidth();
			p.y = random.nextFloat() * buffer.getHeight();
			p.color = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
			pixels.add(p);
		}
		
		animationSteps = new AnimationStep[5];
		animationSteps[0] = new FadeAnimationStep(1500, false);
		animationSteps[1] = new WaitingAnimationStep(1000);
		animationSteps[2] = new LogoAnimationStep(2000, getContext());
		animationSteps[3] = new WaitingAnimationStep(1000);
		animationSteps[4] = new FadeAnimationStep(500, true);
		currentAnimationStep = 0;
		// Only the first step is timed here. Each later step gets its start time when it becomes
		// current.
		animationSteps[currentAnimationStep].startTime = System.currentTimeMillis();
		
		setOnClickListener(onClickListener);
	}
	
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			jumpToLastAnimation();
		}
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes are skipped, and init runs again only when the size actually changes.
		if (w > 0 && h > 0) {
			if (w != oldw || h != oldh) {
				init();
			}
		}
	}
	
	@SuppressLint("WrongCall")
	private void drawScene(long dTime) {
		for (Pixel p : pixels) {
			if (p.autoMove) {
				/* update pixel coordinates */
				p.z -= (dTime/10f)*p.speedScaleFactor;
				// A star that reaches the viewer is sent back to the far depth at a new random
				// position.
				if (p.z <= 0) {
					p.z = MAX_DISTANCE;
					p.x = random.nextFloat() * buffer.getWidth();
					p.y = random.nextFloat() * buffer.getHeight();
				}
			}
		}
		canvas.drawARGB(255, 255, 255, 255);
		
		for (Pixel p : pixels) {
			/* closeness factor: 0 at MAX_DISTANCE, 1 at the viewer */
			float w = 1f - p.z/MAX_DISTANCE;

			if (p.autoMove) {
				int alpha = 0;
				// Stars fade in with distance, at alpha 500*w capped at 255, so they are fully
				// opaque from w 0.51. They fade out over the nearest 20%, so w 0.9 gives alpha
				// 127.
				if (w > .8f) {
					alpha = (int) ((1-w)/0.2f*255);
				} else {
					alpha = (int) Math.min(MAX_DISTANCE*w, 255);
				}

				p.color = alpha << 24 | (p.color & 0x00ffffff);
			}
			
			buffPaint.setColor(p.color);
			
			/* draw star */				
			float radius = (VIEWPORT_SIZE*w/2f)*p.radiusScaleFactor;
			// In this perspective projection, the offset from the buffer center grows by
			// w*VIEWPORT_SIZE, so near stars spread outward past the edges. At w=1 the radius is
			// 5, which makes a 10-unit square.
			float posX = buffer.getWidth() / 2 + (p.x - buffer.getWidth()/2)*w*VIEWPORT_SIZE;
			float posY = buffer.getHeight() / 2 + (p.y - buffer.getHeight()/2)*w*VIEWPORT_SIZE;
			pixelRect.set(posX-radius, posY-radius, posX+radius, posY+radius);			
			canvas.drawRect(pixelRect, buffPaint);
		}
		
		long currentTime = System.currentTimeMillis();
		if (currentAnimationStep < animationSteps.length) {
			long animationTime = currentTime-animationSteps[currentAnimationStep].startTime;
			// Percent is clamped to 1. The step advances only after its elapsed time exceeds the
			// duration, so it is always drawn once at its end state first.
			animationSteps[currentAnimationStep].onDraw(Math.min(1, (float)animationTime/animationSteps[currentAnimationStep].duration), dTime);
			if (animationTime > animationSteps[currentAnimationStep].duration) {
				currentAnimationStep++;
				if (currentAnimationStep >= animationSteps.length) {
					animationPlayed = false;
					if (listener != null){
						listener.onAnimationEnded();
					}
				} else {
					animationSteps[currentAnimationStep].startTime = currentTime;
				}
			}
		}
        
        lastUpdate = currentTime;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        /* draw the scene in the scaled-down coordinate space; redraw while the animation is playing */
        this.canvas = canvas;
        // Scaling maps buffer units onto view pixels, so all drawing code works in buffer
        // coordinates.
        canvas.scale(SCALE_FACTOR, SCALE_FACTOR, 0, 0);
        long dTime = System.currentTimeMillis() - lastUpdate;
        drawScene(dTime);
  		// Each frame schedules the next one, and this loop stops once animationPlayed is false.
  		if (isAnimationPlayed()) invalidate();
    }
	
	private void jumpToLastAnimation() {
		// Jumps only if the fade-out is not already running, and restarts its timer. A click
		// during the fade-out does nothing.
		if (currentAnimationStep < animationSteps.length - 1) {
			currentAnimationStep = animationSteps.length - 1;
			animationSteps[currentAnimationStep].startTime = System.currentTimeMillis();
		}
	}

	public boolean isAnimationPlayed() {
		return animationPlayed;
	}

	/**
	 * Setting this to false ends the redraw loop, and since steps advance only inside onDraw, the
	 * end listener is then not reached.
	 */
	public void setAnimationPlayed(boolean animationPlayed) {
		this.animationPlayed = animationPlayed;
	}

	public SplashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashView(Context context) {
		super(context);
	}
	
	public void setListener(SplashViewListener listener) {
		this.listener = listener;
	}
	
	public interface SplashViewListener {
		public void onAnimationEnded();
	}
}
