/*
 * Shows the splash animation and picks the next screen. onCreate starts a check for saved projects
 * on the app's thread pool, and that check writes its result to a flag. When the animation ends,
 * the flag selects either the project list or the empty-list screen, and the activity finishes
 * with a fade-out. If the check has not finished by then, the flag is still false and the empty
 * screen is chosen.
 */
package com.sylador.gifeditor.activity.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.sylador.gifeditor.PMApp;
import com.sylador.gifeditor.activity.projectlist.EmptyProjectListActivity;
import com.sylador.gifeditor.activity.projectlist.ProjectListActivity;
import com.sylador.gifeditor.dataaccess.ProjectStorage;
import com.sylador.gifeditor.utils.ScreenUtils;
import com.sylador.pixelmotion.R;

public class SplashActivity extends Activity implements SplashView.SplashViewListener {
	private SplashView splashView;
	/**
	 * Volatile because the pool thread writes this value and the UI thread reads it in
	 * onAnimationEnded.
	 */
	private volatile boolean isProjectsFound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ScreenUtils.isLargeScreen(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		splashView = new SplashView(this);
		splashView.setListener(this);
		setContentView(splashView);

		PMApp.getInstance().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				isProjectsFound = ProjectStorage.quickCheckProjectsExists();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Clearing the flag stops SplashView from scheduling more frames, so the animation cannot
		// reach its end and open the next screen after the user leaves.
		splashView.setAnimationPlayed(false);
		super.onBackPressed();
	}
	
	@Override
	public void onAnimationEnded() {
		Class<?> nextActivityClass;
		if (isProjectsFound) {
			nextActivityClass = ProjectListActivity.class;
		} else {
			nextActivityClass = EmptyProjectListActivity.class;
		}
		startActivity(new Intent(this, nextActivityClass));

		finish();
		// The next screen appears without an enter animation, while the splash fades out over it.
		overridePendingTransition(R.anim.no_anim, R.anim.splash_fade_out);
	}

	
}
