/*
 * Backs a project list by reading the ProjectStorage singleton on every call instead of keeping a
 * copy, so the count and rows always follow the storage's current contents. Each newly built row
 * gets the shared selection holder and is recorded in createdViews, which lets outside code reach
 * every row. A recycled row keeps its holder and is only rebound to the project at its new
 * position.
 */
package com.sylador.gifeditor.activity.projectlist.view.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sylador.gifeditor.dataaccess.ProjectStorage;
import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.gifeditor.utils.SelectionInfoHolder;

import java.util.ArrayList;
import java.util.List;

public class ProjectListAdapter extends BaseAdapter {	
	/**
	 * Grows by one each time a row is built and is never pruned here. Recycled rows are not added
	 * again.
	 */
	public List<ProjectListItemView> createdViews = new ArrayList<ProjectListItemView>();
	private SelectionInfoHolder<Project> selectionInfoHolder;
	
	public ProjectListAdapter(SelectionInfoHolder<Project> selectionInfoHolder) {
		super();
		this.selectionInfoHolder = selectionInfoHolder;
	}
	
	@Override
	public int getCount() {
		return ProjectStorage.getInstance().getCount();
	}

	@Override
	public Object getItem(int position) {
		return ProjectStorage.getInstance().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id follows the project object, not its row, so the ids are stable when storage
		// changes.
		return System.identityHashCode(ProjectStorage.getInstance().get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup list) {
		ProjectListItemView view = null;
		// Only a fresh row needs the holder, because a recycled row already received it when it
		// was first built.
		if (convertView == null) {
			view = new ProjectListItemView(list.getContext());
			view.setSelectionInfoHolder(selectionInfoHolder);
			createdViews.add(view);
		} else {
			view = (ProjectListItemView) convertView;
		}
		
		view.setProject(ProjectStorage.getInstance().get(position));

		return view;
	}
	
	@Override
	public boolean hasStableIds() {
		// Declaring stable ids depends on getItemId returning the same value for the same project
		// object across storage changes.
		return true;
	}

}
