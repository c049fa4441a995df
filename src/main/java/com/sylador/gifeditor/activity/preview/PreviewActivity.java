/*
 * Shows a project's first frame full screen in a PaintView with a TranslationPerformer as its
 * paint performer. The project is found by the name passed in the intent, and the action-bar Up
 * arrow closes the screen.
 */
package com.sylador.gifeditor.activity.preview;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.sylador.gifeditor.dataaccess.ProjectStorage;
import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.gifeditor.dataaccess.model.paint.performer.TranslationPerformer;
import com.sylador.gifeditor.view.paintview.PaintView;

public class PreviewActivity extends ActionBarActivity {

	public static final String PROJECT_DATA_KEY = "PROJECT_DATA_KEY";
	
	private PaintView previewView;
	private Project project;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		// The theme must supply an action bar, since the result is used without a null check.
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// The caller must pass the name of an existing project that has at least one frame; both
		// are dereferenced right below.
		project = ProjectStorage.getInstance().findProjectByName(getIntent().getStringExtra(PROJECT_DATA_KEY));
		previewView = new PaintView(this);
		previewView.setDestBitmapSource(project.framesInfos.get(0), true);
		TranslationPerformer tp = new TranslationPerformer();
		// View and performer are linked both ways: the performer is given the view, then the view
		// is given the performer.
		tp.setPaintView(previewView);
		previewView.setPaintPerformer(tp);
		setContentView(previewView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
