/*
 * Lists the stored projects, shows one selected project in a preview pane, and lets the user
 * create, import, edit, play, share, rename and delete projects. Projects load on the app thread
 * pool behind a progress overlay; the adapter and initial selection are then set on the UI thread.
 * The selected project's name travels under `PROJECT_STORE_KEY`, taken from the launching intent
 * or from saved state, so the selection survives recreation. A long click starts a multiple-choice
 * action mode for rename and delete. Leaving that mode restores single mode, or switches to the
 * empty-list screen when no projects remain.
 */
package com.sylador.gifeditor.activity.projectlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sylador.gifeditor.PMApp;
import com.sylador.gifeditor.activity.EditorActivity;
import com.sylador.gifeditor.activity.importing.RasterImportActivity;
import com.sylador.gifeditor.activity.preferences.PreferencesActivity;
import com.sylador.gifeditor.activity.preview.PreviewActivity;
import com.sylador.gifeditor.activity.projectlist.view.PreviewView;
import com.sylador.gifeditor.activity.projectlist.view.list.ProjectListAdapter;
import com.sylador.gifeditor.activity.projectlist.view.list.ProjectListItemView;
import com.sylador.gifeditor.activity.projectlist.view.list.ProjectListView;
import com.sylador.gifeditor.dataaccess.ProjectStorage;
import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.gifeditor.dialog.NewProjectConfigDialog;
import com.sylador.gifeditor.dialog.RenameDialog;
import com.sylador.gifeditor.utils.ScreenUtils;
import com.sylador.gifeditor.utils.SelectionInfoHolder;
import com.sylador.gifeditor.utils.ToastBuilder;
import com.sylador.pixelmotion.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener,
                                                                      NewProjectConfigDialog.NewGifConfigDialogListener,
                                                                      SelectionInfoHolder<Project>,
                                                                      AdapterView.OnItemLongClickListener
{
    /**
     * The two request codes chain an import: the system content picker first, then
     * `RasterImportActivity`. They only need to differ from each other.
     */
    private static final int IMPORT_REQUEST_CODE = 10;
    private static final int PREPARE_IMPORT_REQUEST_CODE = 11;

    private ProjectListView vProjectList;
    private PreviewView vPreview;
    private FrameLayout flProgressOverlay;
    /**
     * Serves both as an intent extra and as a saved-state key, and always holds a project name
     * rather than a project.
     */
    public static final String PROJECT_STORE_KEY = "PROJECT_STORE_KEY";
    /**
     * Set by `setSelectionMode`. Rename and delete call `finish()` on it, which leads to
     * `closeSelectMode` through the callback.
     */
    private ActionMode actionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ScreenUtils.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Copies the requested project name into the state bundle, so `startProjectsReloading` has
        // a single place to look. The extra is removed from the intent so that a later recreation
        // selects the saved project instead of the originally requested one.
        if (getIntent().hasExtra(PROJECT_STORE_KEY)) {
            if (savedInstanceState == null) {
                savedInstanceState = new Bundle();
            }
            savedInstanceState.putString(PROJECT_STORE_KEY, getIntent().getStringExtra(PROJECT_STORE_KEY));
            getIntent().removeExtra(PROJECT_STORE_KEY);
        }

		// Views must be found before `initUI` attaches listeners, and the overlay must exist
		// before the reload shows it.
		loadUI();
        initUI();
        startProjectsReloading(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The preview may still be empty while projects are loading, so the name is stored only
        // when a project is shown.
        if (vPreview != null && vPreview.getProject() != null) {
            outState.putString(PROJECT_STORE_KEY, vPreview.getProject().projectName);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //update project list
        ProjectListAdapter adapter = (ProjectListAdapter) vProjectList.getAdapter();
        // The adapter is only installed when loading finishes, so it can still be null on the
        // first resume.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        //update current selection (maybe project name was changed)
        vPreview.updatePreview();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_project_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_settings:
            startSettingsActivity();
			break;
		case R.id.menu_add_project:
			showNewProjectDialog();
			break;
		case R.id.menu_import:
			startImport();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
        return handled;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and unknown request codes fall through to the superclass.
        switch (requestCode) {
            case IMPORT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Intent importActivityIntent = new Intent(this, RasterImportActivity.class);
                    // Copies the picker's result (such as the chosen image URI) into the import
                    // intent. With flags 0, only fields still unset in the new intent are filled.
                    importActivityIntent.fillIn(data, 0);
                    // Passing false asks the importer not to open the editor, so the result
                    // returns here through `PREPARE_IMPORT_REQUEST_CODE`.
                    importActivityIntent.putExtra(RasterImportActivity.KEY_SHOULD_EDIT_IMMEDIATELY, false);
                    startActivityForResult(importActivityIntent, PREPARE_IMPORT_REQUEST_CODE);
                    return;
                }
                break;
            case PREPARE_IMPORT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.hasExtra(EditorActivity.PROJECT_DATA_KEY)) {
                        // The import result names the new project, which becomes the current
                        // selection.
                        Project selectedProject = ProjectStorage.getInstance().findProjectByName(data.getStringExtra(EditorActivity.PROJECT_DATA_KEY));
                        setSelection(selectedProject);
                    }
                    return;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startImport() {
        // Asks any app that can return an openable image, and shows a chooser titled with the
        // import string.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.import_title)), IMPORT_REQUEST_CODE);
    }

    protected void showNewProjectDialog() {
		NewProjectConfigDialog dialog = new NewProjectConfigDialog(this);
		dialog.setListener(this);
		dialog.show();
	}

	private void startSettingsActivity() {
        Intent intent = new Intent(this, PreferencesActivity.class);
		startActivity(intent);
	}

	private void loadUI() {

        if (ScreenUtils.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        setContentView(R.layout.activity_project_list);
        vPreview = (PreviewView) findViewById(R.id.vPreview);
		vProjectList = (ProjectListView) findViewById(R.id.vGifList);
        flProgressOverlay = (FrameLayout) findViewById(R.id.flProgressOverlay);
	}

	private void initUI() {
		vProjectList.setOnItemClickListener(this);
        vProjectList.setOnItemLongClickListener(this);
        vPreview.setOnEditProjectButtonClickListener(onEditProjectButtonClickListener);
        vPreview.setOnShareProjectButtonClickListener(onShareProjectButtonClickListener);
        vPreview.setOnPlayProjectPreviewButtonClickListener(onPreviewProjectButtonClickListener);
	}

    /**
     * The overlay appears first, and storage is reloaded on a pool thread so the UI thread does
     * not wait on it. The selection prefers the saved name. For example, if "Cat" was saved but
     * can no longer be found, `findProjectByName` gives null and project 0 is chosen instead.
     */
    private void startProjectsReloading(final Bundle savedInstanceState) {
        flProgressOverlay.setVisibility(View.VISIBLE);
        PMApp.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ProjectStorage.getInstance().reloadProjects();

                if (ProjectStorage.getInstance().getCount() > 0) {
                    Project selectedProject = null;
                    if (savedInstanceState != null && savedInstanceState.containsKey(PROJECT_STORE_KEY)) {
                        selectedProject = ProjectStorage.getInstance().findProjectByName(savedInstanceState.getString(PROJECT_STORE_KEY));
                    }
                    if (selectedProject == null) {
                        selectedProject = ProjectStorage.getInstance().get(0);
                    }
                    // A final copy is needed so the UI-thread `Runnable` can capture the chosen
                    // project.
                    final Project choosedProject = selectedProject;

                    // Views may only be touched on the UI thread. A fresh adapter is created on
                    // each reload and the selection is applied after it is set.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            flProgressOverlay.setVisibility(View.GONE);
                            vProjectList.setAdapter(new ProjectListAdapter(ProjectListActivity.this));
                            setSelection(choosedProject);
                        }
                    });
                }
            }
        });
    }

	@Override
	public void onProjectCreated(Project project) {
		Intent intent = new Intent(this, EditorActivity.class);
		intent.putExtra(EditorActivity.PROJECT_DATA_KEY, project.projectName);
		startActivity(intent);
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In select mode the list toggles the row's check itself, so only the action bar title and
        // menu need refreshing.
        if (isInSelectMode()) {
            updateSelectionPanel();
        } else {
            Project selectedProject = ((ProjectListItemView)view).getProject();
            // Compares by reference. A tap on the project already in the preview opens the editor,
            // while a tap on any other row only previews it.
            if (vPreview.getProject() == selectedProject) {
                editProject(selectedProject);
            } else {
                setSelection(selectedProject);
            }
        }
    }

    public void updateSelectionPanel() {
        List<Project> selectedProjects = getSelectedProjects();
        if (actionMode != null) {
            // The title reads like "3 selected". Rename is shown only when exactly one project is
            // checked, which `onRenameProjectClicked` relies on when it takes element 0.
            actionMode.setTitle(Integer.toString(selectedProjects.size()) + " " + getString(R.string.cab_selected_items));
            actionMode.getMenu().findItem(R.id.menu_rename).setVisible(selectedProjects.size() == 1);
        }
    }

    protected List<Project> getSelectedProjects() {
        List<Project> selectedProjects = new ArrayList<Project>();
        // The adapter's ids follow the projects, so the list keeps each check on its project when
        // storage changes, and the checked positions are that project's storage positions.
        SparseBooleanArray checkedItems = vProjectList.getCheckedItemPositions();
        // The positions array can also hold entries whose value is false, for rows that were
        // checked and then unchecked, so each value is tested.
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) selectedProjects.add(ProjectStorage.getInstance().get(checkedItems.keyAt(i)));
        }
        return selectedProjects;
    }

    private void editProject(Project selectedProject) {
        // The preview is cleared before leaving. `onResume` calls `updatePreview` when the user
        // returns.
        vPreview.clearPreview();
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra(EditorActivity.PROJECT_DATA_KEY, selectedProject.projectName);
        startActivity(intent);
    }

    View.OnClickListener onEditProjectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editProject(vPreview.getProject());
        }
    };

    View.OnClickListener onShareProjectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exporting needs mounted external storage; otherwise only an error toast is shown.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                ToastBuilder.showToast(ProjectListActivity.this, R.string.err_export_external_sd_req);
            } else {
                flProgressOverlay.setVisibility(View.VISIBLE);
                PMApp.getInstance().getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a pool thread, and reads whichever project is in the preview at
                        // that moment.
                        final File file = vPreview.getProject().export(getApplicationContext());

                        // Scanning adds the exported file to the media index. When the scan
                        // completes, a send chooser is started with the file URI as the stream.
                        MediaScannerConnection.scanFile(getApplicationContext(),
                                new String[]{file.getAbsolutePath()}, new String[]{"image/*"},
                                new MediaScannerConnection.OnScanCompletedListener(){
                                    @Override
                                    public void onScanCompleted(String s, Uri uri) {
                                        Intent intent1 = new Intent();
                                        intent1.setAction(Intent.ACTION_SEND);
                                        intent1.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                        intent1.setType("image/png");
                                        startActivity(Intent.createChooser(intent1, getString(R.string.export)));
                                        // The scan callback runs on a background thread, so the
                                        // overlay is hidden on the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                flProgressOverlay.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                        );
                    }
                });
            }
        }
    };

    View.OnClickListener onPreviewProjectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playProject(vPreview.getProject());
        }
    };

    /**
     * Exposes the previewed project as this holder's selection.
     */
    @Override
    public Project getSelection() {
        return vPreview.getProject();
    }

    /**
     * Clears the preview just as `editProject` does, then opens the player by project name.
     */
    protected void playProject(Project selectedProject) {
        vPreview.clearPreview();
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra(PreviewActivity.PROJECT_DATA_KEY, selectedProject.projectName);
        startActivity(intent);
    }

    @Override
    public void setSelection(Project selection) {
        // Guarded because this can run before the views or the adapter exist. Refreshing the
        // adapter redraws the rows after the preview changes.
        if (vPreview != null) {
            vPreview.setProject(selection);
        }
        if (vProjectList != null && vProjectList.getAdapter() != null)
            ((ProjectListAdapter)vProjectList.getAdapter()).notifyDataSetChanged();
    }

    private ActionMode.Callback selectModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cab_project_list, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needed no update when the mode is prepared.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.menu_rename:
                    onRenameProjectClicked();
                    break;
                case R.id.menu_delete:
                    onDeleteProjectClicked();
                    break;
                default:
                    handled = false;
            }
            return handled;
        }

        // Runs for every way the mode ends, including the `finish()` calls in rename and delete,
        // so the list always leaves select mode through `closeSelectMode`.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            closeSelectMode();
        }
    };

    /**
     * The choice mode must be multiple before `setItemChecked`, since the list ignores checks in
     * `CHOICE_MODE_NONE`. Only the row views already made by the adapter are switched to select
     * mode. Old checks are cleared, then the long-pressed row is checked and the title shows "1".
     */
    public void setSelectionMode(View defaultSelection, int defaultSelectionIndex) {
        actionMode = startSupportActionMode(selectModeCallback);
        vProjectList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        ProjectListAdapter adapter = (ProjectListAdapter)vProjectList.getAdapter();
        for(ProjectListItemView view : adapter.createdViews) {
            view.switchToSelectMode();
        }
        vProjectList.clearChoices();
        vProjectList.setItemChecked(defaultSelectionIndex, true);
        updateSelectionPanel();
    }

    public void closeSelectMode() {
        // After a delete removes every project, this screen is replaced by the empty-list screen.
        if (ProjectStorage.getInstance().getCount() == 0) {
            finish();
            Intent intent = new Intent(this, EmptyProjectListActivity.class);
            startActivity(intent);
        } else {
            // The previewed project is looked up by name. If it was deleted, the preview falls
            // back to project 0.
            Project selectedProject = ProjectStorage.getInstance().findProjectByName(vPreview.getProject().projectName);
            if (selectedProject == null) {
                if (ProjectStorage.getInstance().getCount() == 0) {
                    vPreview.setProject(null);
                } else {
                    vPreview.setProject(ProjectStorage.getInstance().get(0));
                }
            }
            // Leaving multiple-choice mode also makes `isInSelectMode` false again, so plain
            // clicks open or preview projects once more.
            vProjectList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            ProjectListAdapter adapter = (ProjectListAdapter) vProjectList.getAdapter();
            for (ProjectListItemView view : adapter.createdViews) {
                view.switchToSimpleMode();
            }
            ((ProjectListAdapter) vProjectList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * The list's choice mode is the only flag for select mode; no separate field is kept.
     */
    public boolean isInSelectMode() {
        return vProjectList.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isInSelectMode()) {
            setSelectionMode(view, position);
        }
        // Returning true consumes the long press, so no item click follows it, even when select
        // mode is already on.
        return true;
    }

    protected void onRenameProjectClicked() {
        final List<Project> selectedProjects = getSelectedProjects();
        // The rename item is only visible with a single checked project, so the list holds one
        // element here.
        final Project selectedProject = selectedProjects.get(0);
        RenameDialog dialog = new RenameDialog(this);
        dialog.setSingleLine();
        dialog.setTitle(R.string.rename_project);
        dialog.setInitialText(selectedProject.projectName);
        dialog.setListener(new RenameDialog.RenameListener() {
            @Override
            public boolean approveText(String string) {
                // The project is renamed only after the name passes the storage check. A refused
                // name or a failed rename returns false, which keeps the dialog open for another try.
                if (!ProjectStorage.checkIsPossibleProjectName(string) || !selectedProject.rename(string)) {
                    Toast.makeText(ProjectListActivity.this, R.string.new_gif_config_dlg_wrong_project_name_toast, Toast.LENGTH_SHORT).show();
                    return false;
                }
                // Ending the action mode runs `closeSelectMode`, which refreshes the rows so the
                // new name is shown.
                actionMode.finish();
                return true;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    protected void onDeleteProjectClicked() {
        final List<Project> selectedProjects = getSelectedProjects();
        // The confirmation message is formatted with the number of checked projects.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.delete_confirmation_text), selectedProjects.size()))
                .setTitle(R.string.delete_confirmation_title)
        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deletes every checked project. Finishing the action mode then runs
                // `closeSelectMode`, which may switch to the empty-list screen if none remain.
                ProjectStorage.getInstance().deleteProjects(selectedProjects);
                dialog.dismiss();
                actionMode.finish();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel only closes the dialog, so select mode and its checks remain.
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
