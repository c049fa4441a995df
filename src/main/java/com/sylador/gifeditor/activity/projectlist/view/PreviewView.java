/*
 * Shows a large preview of one project above edit, play and share buttons. setProject stores the
 * project, redraws the preview from its first frame and enables the three buttons only when a
 * project is set. Callers attach the button actions through the three listener setters. The child
 * views are looked up only outside the layout editor's edit mode, so in that mode the fields stay
 * unset.
 */
package com.sylador.gifeditor.activity.projectlist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.sylador.gifeditor.dataaccess.model.FrameInfo;
import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.gifeditor.view.paintview.PaintView;
import com.sylador.pixelmotion.R;

public class PreviewView extends RelativeLayout {
	private PaintView ivPreview;
	private ImageButton ibPlayProjectPreview;
	private ImageButton ibEditProject;
	private ImageButton ibShareProject;
	private Project project;
	
	public PreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PreviewView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_preview, this);
		if (!isInEditMode()) {
			ibEditProject = (ImageButton) findViewById(R.id.ibEditProject);
			ibPlayProjectPreview = (ImageButton) findViewById(R.id.ibPlayProjectPreview);
			ibShareProject = (ImageButton) findViewById(R.id.ibShareProject);
			ivPreview = (PaintView) findViewById(R.id.ivPreview);
			ivPreview.setDrawShadow(true);
		}
	}
	
	public Project getProject() {
		return project;
	}
	
	/**
	 * Null is accepted here: the preview is cleared and all three buttons are disabled, so no
	 * action can be started without a project.
	 */
	public void setProject(Project project) {
		this.project = project;
		updatePreview();
		ibEditProject.setEnabled(project != null);
		ibPlayProjectPreview.setEnabled(project != null);
		ibShareProject.setEnabled(project != null);
	}
	
	public void updatePreview() {
		// A project with an empty frame list is handled like no project, so the get(0) below is
		// reached only when there is at least one frame.
		if (project == null || project.framesInfos.isEmpty()) {
			ivPreview.setDestBitmapSource(null, false);		
		} else {		
			FrameInfo fi = project.framesInfos.get(0);
			// The returned bitmap is discarded. The call runs before the first frame is passed to
			// the paint view.
			fi.getBitmapFromSmartHeap();
			ivPreview.setDestBitmapSource(fi, true);
			ivPreview.invalidate();
		}
	}
	
	public void setOnEditProjectButtonClickListener(View.OnClickListener listener) {
		ibEditProject.setOnClickListener(listener);
	}
	
	public void setOnPlayProjectPreviewButtonClickListener(View.OnClickListener listener) {
		ibPlayProjectPreview.setOnClickListener(listener);
	}
	
	public void setOnShareProjectButtonClickListener(View.OnClickListener listener) {
		ibShareProject.setOnClickListener(listener);
	}

	/**
	 * Blanks the image only. Unlike setProject(null), it keeps the stored project and leaves the
	 * buttons' enabled state as it was.
	 */
	public void clearPreview() {
		ivPreview.setDestBitmapSource(null, false);		
	}
}
