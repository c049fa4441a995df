/*
 * Shows one project as a list row and implements Checkable, so a multiple-choice ListView can set
 * the row's check state, which is mirrored into a checkbox. setProject fills in the title, a
 * description line and the thumbnail, then refreshes the selection mark. When the row is attached,
 * the parent list's choice mode decides whether the checkbox is shown. The selection mark appears
 * only when the holder's selection is this exact project object and the checkbox is hidden, so the
 * mark and the checkbox are never visible together.
 */
package com.sylador.gifeditor.activity.projectlist.view.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.gifeditor.utils.SelectionInfoHolder;
import com.sylador.pixelmotion.R;

public class ProjectListItemView extends RelativeLayout implements Checkable {
	private ImageView ivThumbnail;
	private TextView tvProjectTitle;
	private TextView tvProjectDescription;
	private Project project;
	private ImageView ivSelectionMark;
	private CheckBox cbStateIndicator;
	private SelectionInfoHolder<Project> selectionInfoHolder;
	private boolean checked = false;
	
	public ProjectListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public ProjectListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProjectListItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.list_item_project, this);
		ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
		tvProjectTitle = (TextView) findViewById(R.id.tvTitle);
		tvProjectDescription = (TextView) findViewById(R.id.tvDescription);
		ivSelectionMark = (ImageView) findViewById(R.id.ivSelectionMark);
		
		cbStateIndicator = (CheckBox) findViewById(R.id.cbStateIndicator);
	}

	/**
	 * The project must not be null, because its name, frame list and sizes are read directly.
	 */
	public void setProject(Project project) {
		this.project = project;
		tvProjectTitle.setText(project.projectName);
		String description = "";
		// The frame count is added only for more than one frame. For example, 3 frames give the
		// count text, a space and then the canvas size, while 1 frame gives only the canvas size.
		if (project.framesInfos.size() > 1) {
			description += String.format(getContext().getString(R.string.frames_count_mask), project.framesInfos.size()) + " ";
		}
		description += 
				String.format(getContext().getString(R.string.canvas_size__format_mask), project.frameWidth, project.frameHeight);
		tvProjectDescription.setText(description);
		Bitmap thumbnail = project.getThumbnailBitmap();
		// Projects without a thumbnail show the generic gallery icon instead, so a recycled row
		// never keeps an old picture.
		if (thumbnail == null) {
			ivThumbnail.setImageResource(R.drawable.ic_menu_gallery);
		} else {
			ivThumbnail.setImageBitmap(thumbnail);	
		}
		updateSelection();
	}
	
	public void setSelectionInfoHolder(
			SelectionInfoHolder<Project> selectionInfoHolder) {
		this.selectionInfoHolder = selectionInfoHolder;
	}
	
	public void updateSelection() {
		// Projects are compared by reference, not by value. A visible or invisible checkbox,
		// meaning any state other than GONE, means select mode, and the mark is hidden in that
		// mode.
		if (selectionInfoHolder == null || selectionInfoHolder.getSelection() != project || cbStateIndicator.getVisibility() != View.GONE) {
			ivSelectionMark.setVisibility(View.INVISIBLE);
		} else {
			ivSelectionMark.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The cast requires the row's direct parent to be a ListView. Multiple choice mode shows
		// checkboxes, and any other mode hides them.
		ListView lv = (ListView) getParent();
		if (lv.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			switchToSelectMode();	
		} else {
			switchToSimpleMode();
		}		
	}
	
	public void switchToSimpleMode() {
		cbStateIndicator.setVisibility(View.GONE);
		updateSelection();
	}
	
	public void switchToSelectMode() {
		cbStateIndicator.setVisibility(View.VISIBLE);
		updateSelection();
	}
	
	public Project getProject() {
		return project;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// The checked state is kept in this field, and the checkbox only mirrors it, so isChecked
		// never reads the widget.
		this.checked = checked;
		cbStateIndicator.setChecked(checked);
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}

	
}
