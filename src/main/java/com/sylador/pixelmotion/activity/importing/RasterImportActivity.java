/*
 * Runs the screen that imports a raster image as a new project. onCreate takes a view model from
 * the service locator, observes its error, picture, saving and project streams, and only then asks
 * it to load from the launching intent. An error event shows a close-only view. A picture event
 * builds a preview with the image sizes and an editable project name. Confirm sends that name to
 * the view model, and the resulting project ends the activity with a result and, optionally, opens
 * the editor. The static helpers let the local callback classes in onCreate reach this activity's
 * private members.
 */
package com.sylador.pixelmotion.activity.importing;

import app.databinding.DialogEditBinding;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import app.di.ServiceLocator;
import app.frame.Project;
import kotlin.Unit;
import app.util.ToastHelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.activity.editor.EditorActivity;
import com.sylador.pixelmotion.singleton.ProjectStorage;

public final class RasterImportActivity extends AppCompatActivity {
    /**
     * Holds no members of its own; the constructor that takes a DefaultConstructorMarker only
     * delegates to the private one.
     */
    public static final Companion COMPANION = new Companion(null);
    /**
     * Resolved once, at construction, from the service locator; it is read only when the picture
     * has no file name and a default project name is needed.
     */
    private final ProjectStorage projectStorage;

    /**
     * Set only by inflateBinding, which runs again on every error or preview event, so this always
     * points at the views currently on screen.
     */
    private DialogEditBinding binding;
    /**
     * Assigned in onCreate before any observer is attached, so the callbacks can rely on it.
     */
    private RasterImportViewModel viewModel;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public RasterImportActivity() {
        this.projectStorage = (ProjectStorage) ServiceLocator.INSTANCE.get(Reflection.getOrCreateKotlinClass(ProjectStorage.class), this);
    }

    /**
     * These static accessors are the only path the local callback classes in onCreate use to reach
     * the binding, the view model and the private handlers.
     */
    public static final DialogEditBinding getBinding(RasterImportActivity rasterImportActivity) {
        return rasterImportActivity.binding;
    }

    public static final RasterImportViewModel getViewModel(RasterImportActivity rasterImportActivity) {
        return rasterImportActivity.viewModel;
    }

    public static final void deliverResult(RasterImportActivity rasterImportActivity, Project project) {
        rasterImportActivity.finishWithProject(project);
    }

    public static final void onLoadFailed(RasterImportActivity rasterImportActivity) {
        rasterImportActivity.showErrorView();
    }

    public static final void onPreviewReady(RasterImportActivity rasterImportActivity, String fileName, Bitmap bitmap, int imageWidth, int imageHeight) {
        rasterImportActivity.showPreview(fileName, bitmap, imageWidth, imageHeight);
    }

    
    /**
     * Each call inflates a fresh layout and replaces the whole content view, so listeners and text
     * set on an earlier binding are discarded.
     */
    private final void inflateBinding() {
        this.binding = DialogEditBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRoot());
    }

    
    /**
     * finish runs on both branches; a null project only shows a toast and sets no result, so the
     * caller gets the activity's default result.
     */
    private final void finishWithProject(Project project) {
        if (project == null) {
            ToastHelper.INSTANCE.showToast(getApplicationContext(), R.string.import_image_unknown_error);
        } else {
            // A missing should_edit extra counts as true, so the editor opens unless the caller
            // explicitly passes false.
            if (getIntent().getBooleanExtra("should_edit", true)) {
                Intent intent = new Intent(this, EditorActivity.class);
                intent.putExtra("PROJECT_DATA_KEY", project.getGuid());
                startActivity(intent);
            }
            // The result is set whether or not the editor was started, so the caller always
            // receives the new project's guid on success.
            Intent result = new Intent();
            result.putExtra("PROJECT_DATA_KEY", project.getGuid());
            // The caller reads the project guid under PROJECT_DATA_KEY.
            setResult(RESULT_OK, result);
        }
        finish();
    }

    
    /**
     * Reuses the dialog layout as an error view by hiding the second row and the confirm and
     * cancel buttons, which leaves only the neutral button.
     */
    private final void showErrorView() {
        inflateBinding();
        this.binding.secondRow.setVisibility(View.GONE);
        this.binding.confirmButton.setVisibility(View.GONE);
        this.binding.cancelButton.setVisibility(View.GONE);
        this.binding.neutralButton.setVisibility(View.VISIBLE);
        this.binding.neutralButton.setOnClickListener(view -> onCloseClicked(this, view));
    }

    /**
     * Closes without setting a result.
     */
    private static final void onCloseClicked(RasterImportActivity this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    
    /**
     * imageWidth and imageHeight are the source image's size, and the bitmap may be a smaller
     * preview. A dimension is shown as a plain number when the bitmap matches the source. Otherwise
     * it goes through import_size_format with the bitmap size first and the source size second.
     * Example: a 512-wide preview of a 2048-wide image formats (512, 2048).
     */
    private final void showPreview(String fileName, Bitmap bitmap, int imageWidth, int imageHeight) {
        inflateBinding();
        this.binding.iconImage.setImageBitmap(bitmap);
        this.binding.labelText.setVisibility(View.GONE);
        String sizeFormat = getString(R.string.import_size_format);
        Intrinsics.checkNotNull(bitmap);
        String width;
        if (bitmap.getWidth() == imageWidth) {
            width = String.valueOf(bitmap.getWidth());
        } else {
            width = String.format(sizeFormat, bitmap.getWidth(), imageWidth);
        }
        this.binding.messageText.setText(width);
        String height;
        if (bitmap.getHeight() == imageHeight) {
            height = String.valueOf(bitmap.getHeight());
        } else {
            height = String.format(sizeFormat, bitmap.getHeight(), imageHeight);
        }
        this.binding.titleText.setText(height);
        String projectName;
        // With a name such as "photo.final.png", the subtitle shows the full name and the project
        // name becomes "photo.final"; "scan" without a dot stays "scan".
        if (fileName != null) {
            this.binding.subtitleText.setText(fileName);
            // Project name is the file name without its extension, if it has one
            int extensionStart = fileName.lastIndexOf('.');
            projectName = extensionStart >= 0 ? fileName.substring(0, extensionStart) : fileName;
        } else {
            // Without a file name, the subtitle is hidden and the project storage supplies a
            // default name instead.
            this.binding.subtitleText.setVisibility(View.GONE);
            projectName = this.projectStorage.createDefaultProjectName(this);
        }
        this.binding.nameEditText.setText(projectName);
        // Places the cursor after the last character so the user can append to or delete from the
        // suggested name.
        this.binding.nameEditText.setSelection(projectName.length());
        this.binding.confirmButton.setOnClickListener(view -> onConfirmClicked(this, view));
        this.binding.cancelButton.setOnClickListener(view -> onBackClicked(this, view));
    }

    private static final void onBackClicked(RasterImportActivity this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    private static final void onConfirmClicked(RasterImportActivity this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.submitImport();
    }

    
    /**
     * The text is passed on exactly as typed; any check for an empty or duplicate name is left to
     * the view model.
     */
    private final void submitImport() {
        String projectName = this.binding.nameEditText.getText().toString();
        this.viewModel.createProject(projectName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All observers below are attached before loadFromIntent runs. The view model starts
        // working from the intent only once every callback is wired.
        this.viewModel = (RasterImportViewModel) ServiceLocator.INSTANCE.get(Reflection.getOrCreateKotlinClass(RasterImportViewModel.class), this);
        final class LoadFailedCallback extends Lambda implements Function1 {
            LoadFailedCallback() {
                super(1);
            }

            /**
             * The Boolean value is never read: every emission, true or false, switches to the
             * error view.
             */
            public final void accept(Boolean failed) {
                RasterImportActivity.onLoadFailed(RasterImportActivity.this);
            }

            @Override
            public Object invoke(Object o) {
                accept((Boolean) o);
                return Unit.INSTANCE;
            }
        }
        this.viewModel.getErrorLiveData().observe(this, new FunctionObserver(new LoadFailedCallback()));
        final class PreviewCallback extends Lambda implements Function1 {
            PreviewCallback() {
                super(1);
            }

            public final void accept(Bitmap bitmap) {
                RasterImportActivity activity = RasterImportActivity.this;
                RasterImportViewModel viewModel = RasterImportActivity.getViewModel(activity);
                // File name and source dimensions are read from the view model at the moment the
                // bitmap arrives, not carried with it.
                RasterImportActivity.onPreviewReady(activity, viewModel.getFileName(), bitmap, viewModel.getImageWidth(), viewModel.getImageHeight());
            }

            @Override
            public Object invoke(Object o) {
                accept((Bitmap) o);
                return Unit.INSTANCE;
            }
        }
        this.viewModel.getPictureData().observe(this, new FunctionObserver(new PreviewCallback()));
        final class ProgressCallback extends Lambda implements Function1 {
            ProgressCallback() {
                super(1);
            }

            public final void accept(Boolean inProgress) {
                View progressView = RasterImportActivity.getBinding(RasterImportActivity.this).progressView;
                // A null value fails here with an exception instead of being treated as false.
                Intrinsics.checkNotNull(inProgress);
                progressView.setVisibility(inProgress.booleanValue() ? View.VISIBLE : View.GONE);
            }

            @Override
            public Object invoke(Object o) {
                accept((Boolean) o);
                return Unit.INSTANCE;
            }
        }
        this.viewModel.getSavingLiveData().observe(this, new FunctionObserver(new ProgressCallback()));
        final class ProjectCallback extends Lambda implements Function1 {
            ProjectCallback() {
                super(1);
            }

            /**
             * A null project is passed on unchanged, and finishWithProject turns it into the error
             * toast.
             */
            public final void accept(Project project) {
                RasterImportActivity.deliverResult(RasterImportActivity.this, project);
            }

            @Override
            public Object invoke(Object o) {
                accept((Project) o);
                return Unit.INSTANCE;
            }
        }
        this.viewModel.getProjectLiveData().observe(this, new FunctionObserver(new ProjectCallback()));
        // The intent and its extras are handed over separately; any result on the observed streams
        // arrives only after this call, through the observers above.
        this.viewModel.loadFromIntent(this, getIntent(), getIntent().getExtras());
    }
}
