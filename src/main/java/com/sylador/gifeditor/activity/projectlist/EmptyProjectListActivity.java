/*
 * Offers a start screen with one button that opens the new-project dialog, and a settings entry in
 * the options menu. When the dialog reports a created project, the activity opens the editor on it
 * and finishes itself. On screens that are not large, the screen is locked to portrait before the
 * layout loads; on large screens `loadUI` lets the sensor choose.
 */
package com.sylador.gifeditor.activity.projectlist;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sylador.gifeditor.activity.EditorActivity;
import com.sylador.gifeditor.activity.preferences.PreferencesActivity;
import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.gifeditor.dialog.NewProjectConfigDialog;
import com.sylador.gifeditor.utils.AndroidBugsHelper;
import com.sylador.gifeditor.utils.ScreenUtils;
import com.sylador.pixelmotion.R;

public class EmptyProjectListActivity extends ActionBarActivity implements NewProjectConfigDialog.NewGifConfigDialogListener {

    private RelativeLayout rlRoot;
    private Button btnNewAnimation;
    private View.OnClickListener onNewAnimationButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewProjectConfigDialog dialog = new NewProjectConfigDialog(EmptyProjectListActivity.this);
            dialog.setListener(EmptyProjectListActivity.this);
            dialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Small screens are fixed to sensor portrait here, before `loadUI` inflates the layout.
        if (!ScreenUtils.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        loadUI();
        setUpListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_empty_project_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled so that only unknown ids fall through to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startSettingsActivity();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void loadUI() {
        // Large screens get free sensor rotation. Together with the check in `onCreate`, each
        // screen size sets exactly one orientation mode.
        if (ScreenUtils.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        setContentView(R.layout.activity_empty_project_list);
        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        btnNewAnimation = (Button) findViewById(R.id.bNewAnimation);
        // Runs after `setContentView`, because `rlRoot` only exists once the layout is inflated.
        AndroidBugsHelper.fixBackgroundRepeat(rlRoot);
    }

    private void setUpListeners() {
        btnNewAnimation.setOnClickListener(onNewAnimationButtonClickListener);
    }

    @Override
    public void onProjectCreated(Project project) {
        // The editor gets the project by name, with the return flag set to true. `finish()` then
        // removes this empty screen from the back stack, so leaving the editor does not land here
        // again.
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra(EditorActivity.PROJECT_DATA_KEY, project.projectName);
        intent.putExtra(EditorActivity.FORCE_RETURN_TO_PROJECT_LIST_FLAG_DATA_KEY, true);
        startActivity(intent);
        finish();
    }

    protected void startSettingsActivity() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }
}
