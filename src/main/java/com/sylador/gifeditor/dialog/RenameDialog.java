/*
 * Text-entry dialog that lets a caller edit a string and decide whether to accept it. The caller
 * sets the initial text and a listener; OK asks the listener's approveText and closes only on
 * approval. Every dismissal, from OK, cancel or back, is forwarded to the same listener.
 */
package com.sylador.gifeditor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sylador.pixelmotion.R;

public class RenameDialog extends AlertDialog
{
	/**
	 * One object both approves the text and receives the dismissal.
	 */
	private RenameListener listener;

	private EditText etRename;
	
	private View.OnClickListener onCreateButtonClickLIstener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// With no listener, OK always closes the dialog. Otherwise it closes only when
			// approveText returns true.
			if (listener != null) {
				if (listener.approveText(etRename.getText().toString())) {
					RenameDialog.this.dismiss();
				}
			} else {
				RenameDialog.this.dismiss();
			}
		}
    	
    };
	
	/**
	 * Forwards each dismissal to the listener when one is set.
	 */
	private OnDismissListener onDismissLIstener = new OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (listener != null)
				listener.onDismiss(dialog);
		}
	};
	
	public RenameDialog(Context context) {
		super(context);
		init();
	}
	
	public RenameDialog(Context context, int theme) {
		super(context, theme);
		init();
	}
	
	private void init() {
		setCancelable(true);
		setOnDismissListener(onDismissLIstener);
		initView();
		initButtons();
	}
	
	/**
	 * The positive button exists only after creation, so its click handling is swapped here to
	 * bypass AlertDialog's automatic dismiss.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button b = getButton(DialogInterface.BUTTON_POSITIVE);
		b.setOnClickListener(onCreateButtonClickLIstener);
	}
	
	private void initButtons() {
		// The new Message only makes AlertDialog create the OK button.
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new Message());
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.dlg_negative_button_title), new DialogInterface.OnClickListener() 
	      {
	        @Override
	        public void onClick(DialogInterface dlg, int which) 
	        {
	        	// The dialog dismisses itself after this click, and that dismissal reaches the
	        	// listener through onDismissLIstener.
	        }
	      });
	}
	
	private void initView() {
		// The content is a single EditText built in code, so setSingleLine and setInitialText work
		// before the dialog is shown.
		etRename = new EditText(getContext());
		setView(etRename);
	}
	
	public void setSingleLine() {
		etRename.setSingleLine();
	}
	
	/**
	 * s must not be null, since its length places the cursor at the end.
	 */
	public void setInitialText(String s) {
		etRename.setText(s);
		etRename.setSelection(s.length());
	}

	public void setListener(RenameListener listener) {
		this.listener = listener;
	}

	/**
	 * Extending OnDismissListener lets one object handle both approval and dismissal.
	 */
	public interface RenameListener extends OnDismissListener{
		boolean approveText(String s);
	}
}
