/*
 * Takes an image handed over by another app, decodes it shrunk to fit a size limit, shows a
 * preview with its decoded and original sizes, and lets the user create a new project from it
 * under a chosen name. onCreate passes the intent to processIntentData, which ends in either
 * showSuccessUI or showImpossibleImportUI. Both call initUI to inflate the layout, so the view
 * fields stay null until one of them has run. The decoded bitmap is kept in pictureData and handed
 * to ProjectStorage on a pool thread when Import is pressed. The new project's name is then
 * returned through setResult, and the editor is opened unless the caller asked otherwise.
 */
package com.sylador.gifeditor.activity.importing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylador.gifeditor.PMApp;
import com.sylador.gifeditor.activity.EditorActivity;
import com.sylador.gifeditor.dataaccess.FrameCache;
import com.sylador.gifeditor.dataaccess.ProjectStorage;
import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.gifeditor.utils.FileUtility;
import com.sylador.gifeditor.utils.ToastBuilder;
import com.sylador.pixelmotion.R;

import java.io.File;
import java.io.InputStream;

public class RasterImportActivity extends Activity {

	/**
	 * Boolean intent extra read in startImporting; when it is absent it counts as true, so the
	 * editor opens after an import unless the caller passes false.
	 */
	public static final String KEY_SHOULD_EDIT_IMMEDIATELY = "should_edit";
	
	private ImageView ivPreview;
	private TextView tvMessage;
	private LinearLayout llSuccessUI;
	private TextView tvImageName;
	private TextView tvWidth;
	private TextView tvHeight;
	private EditText etImportAs;
	private Button btnCancel;
	private Button btnImport;
	private Button btnOk;
	private FrameLayout flLoading;
	
	/**
	 * Reassigned between the bounds-only pass and the pixel pass in processIntentData.
	 */
	private BitmapFactory.Options opts;
	/**
	 * Set only when decoding succeeds, and read later by the import worker thread.
	 */
	private Bitmap pictureData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Decoding runs here on the UI thread before any content view is set; the layout appears
		// only when a show method calls initUI.
		processIntentData(getIntent(), getIntent().getExtras());
	}
	
	private void processIntentData(Intent intent, Bundle extras) {
		// A view intent may come without an extras bundle. EXTRA_STREAM wins over getData() when
		// both are present.
		boolean hasStream = extras != null && extras.containsKey(Intent.EXTRA_STREAM);
		if (!hasStream && intent.getData() == null) {
			showImpossibleImportUI();
			return;
		}
		
		Uri imageUri = null;
		if (hasStream) 
			imageUri = extras.getParcelable(Intent.EXTRA_STREAM); 
		else 
			imageUri = intent.getData();
		
		// The EXTRA_STREAM key can be present yet hold null.
		if (imageUri == null) {
			showImpossibleImportUI();
			return;
		}
		
		String imageName = null;
		File imageFile = null;
		boolean doNeedToDeleteAfterDecoding = false;
		
		try {
			// file: URIs are decoded in place and get a display name; other schemes leave
			// imageName null, so the name row is hidden and a generated project name is suggested.
			if ("file".equals(imageUri.getScheme())) {
				imageFile = new File(imageUri.getPath());
				imageName = imageUri.getLastPathSegment();
			} else {
				// content is copied to a temporary file so it can be decoded twice (bounds, then pixels)
				InputStream stream = getContentResolver().openInputStream(imageUri);
				File cacheDir = getExternalCacheDir();
				// Falls back to internal cache when external storage is unavailable.
				if (cacheDir == null) cacheDir = getCacheDir();
				cacheDir.mkdirs();
				// Fixed name, so each import overwrites the previous temporary copy.
				imageFile = new File(cacheDir, "temp.dat");
				boolean succ = FileUtility.writeStreamToFile(stream, imageFile);
				if (!succ) {
					showImpossibleImportUI();
					return;
				}
				doNeedToDeleteAfterDecoding = true;
			}

			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);

			int originalWidth = opts.outWidth;
			int originalHeight = opts.outHeight;
			// Per-side limit for an ARGB_8888 bitmap, computed by FrameCache for this context.
			int useableSize = FrameCache.calcRecommendedRGBA8888BitmapSideSize(this);
			int sampleFactor = 1;
			// The decoder rounds inSampleSize down to a power of two, so this finds the smallest
			// power of two that fits both sides. For example, 5000x3000 with a limit of 2048 gives
			// 2500 at a factor of 2, which is too big, and 1250 at 4, so 4 is used.
			if (originalWidth > useableSize || originalHeight > useableSize) {
				sampleFactor = 2;
				// Integer division, so 4097 at a factor of 2 gives 2048, which fits a 2048 limit.
				while (originalWidth/sampleFactor > useableSize || originalHeight/sampleFactor > useableSize) {
					sampleFactor *= 2;
				}
			}

			// A fresh object, so the bounds-only flag and the out fields from the first pass don't
			// carry over.
			opts = new BitmapFactory.Options();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				opts.inMutable = true;
			// With scaling off, only sampleFactor changes the size and screen density has no
			// effect.
			opts.inScaled = false;
			opts.inDither = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inSampleSize = sampleFactor;
			opts.inJustDecodeBounds = false;
			pictureData = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
			// The temporary copy is removed whether or not decoding worked; a file: source is
			// never deleted.
			if (doNeedToDeleteAfterDecoding)
				imageFile.delete();
			// decodeFile returns null when the data can't be decoded as an image.
			if (pictureData == null) {
				showImpossibleImportUI();
			} else {
				showSuccessUI(imageName, pictureData, opts, originalWidth, originalHeight);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showImpossibleImportUI();
		}
	}

	/**
	 * Each size line gets the decoded size and then the original, e.g. 1250 and 5000 for a
	 * 5000-wide image at factor 4.
	 */
	private void showSuccessUI(String imageName, final Bitmap picture, BitmapFactory.Options opts, int originalWidth, int originalHeight) {
		initUI();
		ivPreview.setImageBitmap(picture);
		tvMessage.setVisibility(View.GONE);
		String sizeFormat = getString(R.string.import_size_format);
		tvWidth.setText(String.format(sizeFormat, picture.getWidth(), originalWidth));
		tvHeight.setText(String.format(sizeFormat, picture.getHeight(), originalHeight));
		String recommendedProjectName = null;
		if (imageName != null) {
			tvImageName.setText(imageName);
			// Cuts at the last dot, so "photo.v2.png" becomes "photo.v2"; a name with no dot is
			// kept whole.
			int extensionIndex = imageName.lastIndexOf(".");
			String imageNameWithoutExtension = extensionIndex >= 0 ? imageName.substring(0, extensionIndex) : imageName;
			if (ProjectStorage.checkIsPossibleProjectName(imageNameWithoutExtension)) {
				recommendedProjectName = imageNameWithoutExtension;
			}
		} else {
			tvImageName.setVisibility(View.GONE);
		}
		if (recommendedProjectName == null) {
			recommendedProjectName = ProjectStorage.generateNewProjectName(this);
		}
		etImportAs.setText(recommendedProjectName);
		// Puts the cursor at the end of the suggested name.
		etImportAs.setSelection(recommendedProjectName.length());
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RasterImportActivity.this.finish();
			}
		});
		btnImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startImporting();
			}
		});
	}
	
	/**
	 * Re-inflates the layout and rebinds every view field each time it is called.
	 */
	protected void initUI() {
		setContentView(R.layout.activity_raster_import);
		ivPreview = (ImageView) findViewById(R.id.ivPreview);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		llSuccessUI = (LinearLayout) findViewById(R.id.llSuccessUI);
		tvWidth = (TextView) findViewById(R.id.tvWidth);
		tvHeight = (TextView) findViewById(R.id.tvHeight);
		tvImageName = (TextView) findViewById(R.id.tvImageName);
		etImportAs = (EditText) findViewById(R.id.etImportAs);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnImport = (Button) findViewById(R.id.btnImport);
		btnOk = (Button) findViewById(R.id.btnOk);
		flLoading = (FrameLayout) findViewById(R.id.flLoading);
	}

	protected void startImporting() {
		// Checked again here because the user may have edited the suggested name.
		final String projectName = etImportAs.getText().toString();
		if (!ProjectStorage.checkIsPossibleProjectName(projectName)) {
			etImportAs.requestFocus();
			Toast.makeText(this, R.string.new_gif_config_dlg_wrong_project_name_toast, Toast.LENGTH_SHORT).show();
		} else {
			// The loading overlay stays up until the activity finishes.
			flLoading.setVisibility(View.VISIBLE);
			PMApp.getInstance().getThreadPool().execute(new Runnable() {
				public void run() {
					// Runs off the UI thread; a null result means the project could not be created
					// and is handled below.
					final Project project = ProjectStorage.getInstance().createAndAddNewProject(projectName, pictureData);
					// Toasts, activity starts and finish must happen back on the main thread.
					runOnUiThread(new Runnable() {
						public void run() {
							if (project == null) {
								ToastBuilder.showToast(getApplicationContext(), R.string.import_err_import_problem);
								RasterImportActivity.this.finish();
								return;
							} else {
								boolean shouldEdit = getIntent().getBooleanExtra(KEY_SHOULD_EDIT_IMMEDIATELY, true);
								if (shouldEdit) {
									Intent i = new Intent(RasterImportActivity.this, EditorActivity.class);
									i.putExtra(EditorActivity.PROJECT_DATA_KEY, project.projectName);
									i.putExtra(EditorActivity.FORCE_RETURN_TO_PROJECT_LIST_FLAG_DATA_KEY, true);
									startActivity(i);
								}
							}
							// The result carries the project name whether or not the editor was
							// launched, so a caller that started this for a result learns the new
							// project's name.
							Intent data = new Intent();
							data.putExtra(EditorActivity.PROJECT_DATA_KEY, project.projectName);
							setResult(RESULT_OK, data);
							RasterImportActivity.this.finish();
						}
					});
				}
			});
		}	
	}
	
	private void showImpossibleImportUI() {
		initUI();
		// Failure screen: hides the details and the Cancel and Import buttons, leaving only OK,
		// which closes the activity.
		llSuccessUI.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		btnImport.setVisibility(View.GONE);
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RasterImportActivity.this.finish();
			}
		});
		
	}
}
