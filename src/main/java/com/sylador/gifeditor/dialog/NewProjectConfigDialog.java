/*
 * Dialog that collects a project name and frame size, checks them, creates the project through
 * ProjectStorage and reports it to a listener. Construction inflates the layout, fills in a
 * generated name and the size saved after the last successful creation (32 by 32 when none is
 * saved), then registers the buttons. onCreate replaces the positive button's click handling, so
 * failed checks leave the dialog open. On success the listener is called, the size is saved and
 * the dialog closes.
 */
package com.sylador.gifeditor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sylador.gifeditor.PMApp;
import com.sylador.gifeditor.dataaccess.FrameCache;
import com.sylador.gifeditor.dataaccess.ProjectStorage;
import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.pixelmotion.R;

public class NewProjectConfigDialog extends AlertDialog 
{
	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";
	private static final String PREFS_NEW_PROJECT_CONFIG_NAME = "new_project_config";

	/**
	 * Optional; when null the project is still created but nothing is notified.
	 */
	private NewGifConfigDialogListener listener;

	private EditText etProjectName;

	private EditText etFrameWidth;

	private EditText etFrameHeight;
	
	/**
	 * Checks run in order and stop at the first failure with a toast: a name ProjectStorage
	 * rejects (focus moves to the name field), an empty size field, a zero size, then a side above
	 * the recommended bitmap size.
	 */
	private View.OnClickListener onCreateButtonClickLIstener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			String projectName = etProjectName.getText().toString();
			if (!ProjectStorage.checkIsPossibleProjectName(projectName)) {
				etProjectName.requestFocus();
				Toast.makeText(getContext(), R.string.new_gif_config_dlg_wrong_project_name_toast, Toast.LENGTH_SHORT).show();
			} else {
			    if (etFrameWidth.getText().length() == 0 ||
			    	etFrameHeight.getText().length() == 0) {
			    	Toast.makeText(getContext(), getContext().getString(R.string.new_gif_config_dlg_wrong_frame_size2_toast), Toast.LENGTH_SHORT).show();
			    } else {
			    	// parseInt throws NumberFormatException for text that is not a valid int, such
			    	// as a number beyond int range.
			    	int frameWidth = Integer.parseInt(etFrameWidth.getText().toString());
			    	int frameHeight = Integer.parseInt(etFrameHeight.getText().toString());
			    	if (frameWidth == 0 || frameHeight == 0) {
				    	Toast.makeText(getContext(), getContext().getString(R.string.new_gif_config_dlg_wrong_frame_size3_toast), Toast.LENGTH_SHORT).show();			    		
			    	} else {
			    		// For example, if the recommended side is 2048, a 4096 by 100 frame is
			    		// rejected and the toast shows 2048 through the format string.
			    		int maxSideSize = FrameCache.calcRecommendedRGBA8888BitmapSideSize(getContext());
			    		if (frameWidth > maxSideSize || frameHeight > maxSideSize) {
			    			String message = String.format(getContext().getString(R.string.new_gif_config_dlg_wrong_frame_size_toast), maxSideSize);
			    			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			    		} else {
					    	// The project is created before the listener hears of it, and the size
					    	// is saved only after that, so rejected input never changes the stored
					    	// defaults.
					    	Project project = ProjectStorage.getInstance().createAndAddNewProject(projectName, frameWidth, frameHeight);
					    	if (listener != null)
					    		listener.onProjectCreated(project);
					    	saveProjectConfig(frameWidth, frameHeight);
					    	dismiss();    				
			    		}
			    	}
			    }
			}
		}
	};
	
	private OnDismissListener onDismissLIstener = new OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog) {
		}
	};
	
	public NewProjectConfigDialog(Context context) {
		super(context);
		init();
	}
	
	public NewProjectConfigDialog(Context context, int theme) {
		super(context, theme);
		init();
	}
	
	/**
	 * initView must run before fillInitialValues, which writes into the size fields that initView
	 * assigns.
	 */
	private void init() {
		setTitle(R.string.new_gif_config_dlg_title);
		setCancelable(true);
		setOnDismissListener(onDismissLIstener);
		initView();
		fillInitialValues();
		initButtons();
	}

	private void fillInitialValues() {
		SharedPreferences prefs = PMApp.getInstance().getConfig().getSharedPrefsGroup(PREFS_NEW_PROJECT_CONFIG_NAME);
		etFrameWidth.setText(Integer.toString(prefs.getInt(KEY_WIDTH, 32)));
		etFrameHeight.setText(Integer.toString(prefs.getInt(KEY_HEIGHT, 32)));
	}

	/**
	 * getButton returns the button only after the dialog is created, so the click listener is
	 * replaced here. A View listener takes the place of AlertDialog's own handling, which would
	 * close the dialog on every click.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button b = getButton(DialogInterface.BUTTON_POSITIVE);
		b.setOnClickListener(onCreateButtonClickLIstener);
	}
	
	private void initButtons() {
		// The new Message only makes AlertDialog create the positive button; its clicks go to
		// onCreateButtonClickLIstener.
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.new_gif_config_dlg_positive_button_title), new Message());
		// Cancel creates nothing; AlertDialog closes the dialog after this handler returns.
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.dlg_negative_button_title), new DialogInterface.OnClickListener() 
	      {
	        @Override
	        public void onClick(DialogInterface dlg, int which) 
	        {
	        	onDismissLIstener.onDismiss(NewProjectConfigDialog.this);
	        }
	      });
	}
	
	private void initView() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_gif_config, null);
		setView(root);
		etProjectName = (EditText)root.findViewById(R.id.etProjectName);
		etFrameWidth = (EditText)root.findViewById(R.id.etFrameWidth);
		etFrameHeight = (EditText)root.findViewById(R.id.etFrameHeight);
		etProjectName.setText(ProjectStorage.generateNewProjectName(getContext()));
		// Moves the cursor past the generated name so typing appends to it.
		etProjectName.setSelection(etProjectName.getText().length());
	}
	
	public void setListener(NewGifConfigDialogListener listener) {
		this.listener = listener;
	}
	
	/**
	 * commit writes synchronously; the next time this dialog is built, these values fill the size
	 * fields.
	 */
	protected void saveProjectConfig(int frameWidth, int frameHeight) {
		SharedPreferences prefs = PMApp.getInstance().getConfig().getSharedPrefsGroup(PREFS_NEW_PROJECT_CONFIG_NAME);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_WIDTH, frameWidth);
		editor.putInt(KEY_HEIGHT, frameHeight);
		editor.commit();
	}

	public interface NewGifConfigDialogListener {
		void onProjectCreated(Project project);
	}
}
