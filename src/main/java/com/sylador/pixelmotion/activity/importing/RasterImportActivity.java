package com.sylador.pixelmotion.activity.importing;

import app.databinding.DialogEditBinding;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.StringCompanionObject;
import app.di.ServiceLocator;
import app.frame.Project;
import kotlin.Unit;
import app.util.ToastHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.activity.editor.EditorActivity;
import com.sylador.pixelmotion.singleton.ProjectStorage;

import java.util.Arrays;

/**
 * Shows a preview of an image picked for import, lets the user name the new project, then returns
 * the result to the caller or opens the editor. No layout exists until the view model reports
 * either a preview or a load failure.
 */
public final class RasterImportActivity extends AppCompatActivity {
    public static final Companion COMPANION = new Companion(null);
    private final ProjectStorage projectStorage;

    private DialogEditBinding binding;
    private RasterImportViewModel viewModel;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public RasterImportActivity() {
        // Resolved at construction, before onCreate. Its only use here is to build a default
        // project name when the image has no file name.
        this.projectStorage = (ProjectStorage) ServiceLocator.INSTANCE.get(Reflection.getOrCreateKotlinClass(ProjectStorage.class), this);
    }

    /**
     * These static bridges let the local callback classes declared in onCreate reach private
     * state.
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
     * Each call inflates a fresh layout and makes it the content view. This replaces any earlier
     * layout and its listeners, so binding always points to the newest one.
     */
    private final void inflateBinding() {
        DialogEditBinding inflate = DialogEditBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        this.binding = inflate;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            inflate = null;
        }
        setContentView(inflate.getRoot());
    }

    
    /**
     * A null project means the import failed. A toast is shown and the activity finishes without
     * calling setResult, so the caller gets the default canceled result.
     */
    private final void finishWithProject(Project project) {
        if (project == null) {
            ToastHelper toastHelper = ToastHelper.INSTANCE;
            Context applicationContext = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
            toastHelper.showToast(applicationContext, R.string.import_image_unknown_error);
        } else {
            // The editor opens unless the caller passed should_edit=false. In both cases the same
            // guid is returned as the result.
            if (getIntent().getBooleanExtra("should_edit", true)) {
                Intent intent = new Intent(this, EditorActivity.class);
                intent.putExtra("PROJECT_DATA_KEY", project.getGuid());
                startActivity(intent);
            }
            Intent result = new Intent();
            result.putExtra("PROJECT_DATA_KEY", project.getGuid());
            // The caller reads the project guid under PROJECT_DATA_KEY.
            setResult(RESULT_OK, result);
        }
        finish();
    }

    
    /**
     * Reuses the preview layout for the error state. The second row and the confirm and cancel
     * buttons are hidden, and only the neutral button is left to close the screen.
     */
    private final void showErrorView() {
        inflateBinding();
        DialogEditBinding dialogEditBinding = this.binding;
        DialogEditBinding dialogEditBinding2 = null;
        if (dialogEditBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding = null;
        }
        dialogEditBinding.secondRow.setVisibility(View.GONE);
        DialogEditBinding dialogEditBinding3 = this.binding;
        if (dialogEditBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding3 = null;
        }
        dialogEditBinding3.confirmButton.setVisibility(View.GONE);
        DialogEditBinding dialogEditBinding4 = this.binding;
        if (dialogEditBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding4 = null;
        }
        dialogEditBinding4.cancelButton.setVisibility(View.GONE);
        DialogEditBinding dialogEditBinding5 = this.binding;
        if (dialogEditBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding5 = null;
        }
        dialogEditBinding5.neutralButton.setVisibility(View.VISIBLE);
        DialogEditBinding dialogEditBinding6 = this.binding;
        if (dialogEditBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
        } else {
            dialogEditBinding2 = dialogEditBinding6;
        }
        dialogEditBinding2.neutralButton.setOnClickListener(view -> onCloseClicked(this, view));
    }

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
        DialogEditBinding dialogEditBinding = this.binding;
        DialogEditBinding dialogEditBinding2 = null;
        if (dialogEditBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding = null;
        }
        dialogEditBinding.iconImage.setImageBitmap(bitmap);
        DialogEditBinding dialogEditBinding3 = this.binding;
        if (dialogEditBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding3 = null;
        }
        dialogEditBinding3.labelText.setVisibility(View.GONE);
        String sizeFormat = getString(R.string.import_size_format);
        Intrinsics.checkNotNullExpressionValue(sizeFormat, "getString(R.string.import_size_format)");
        Intrinsics.checkNotNull(bitmap);
        String width;
        if (bitmap.getWidth() == imageWidth) {
            StringBuilder sb = new StringBuilder();
            sb.append(bitmap.getWidth());
            width = sb.toString();
        } else {
            StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
            Object[] copyOf = Arrays.copyOf(new Object[]{Integer.valueOf(bitmap.getWidth()), Integer.valueOf(imageWidth)}, 2);
            width = String.format(sizeFormat, Arrays.copyOf(copyOf, copyOf.length));
            Intrinsics.checkNotNullExpressionValue(width, "format(format, *args)");
        }
        DialogEditBinding dialogEditBinding4 = this.binding;
        if (dialogEditBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding4 = null;
        }
        // Width is shown in messageText and height in titleText.
        dialogEditBinding4.messageText.setText(width);
        String height;
        if (bitmap.getHeight() == imageHeight) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(bitmap.getHeight());
            height = sb2.toString();
        } else {
            StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
            Object[] copyOf2 = Arrays.copyOf(new Object[]{Integer.valueOf(bitmap.getHeight()), Integer.valueOf(imageHeight)}, 2);
            height = String.format(sizeFormat, Arrays.copyOf(copyOf2, copyOf2.length));
            Intrinsics.checkNotNullExpressionValue(height, "format(format, *args)");
        }
        DialogEditBinding dialogEditBinding5 = this.binding;
        if (dialogEditBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding5 = null;
        }
        dialogEditBinding5.titleText.setText(height);
        String projectName;
        // If there is a file name, it becomes the subtitle and also seeds the project name. If
        // there is none, the subtitle is hidden and ProjectStorage supplies a default name.
        if (fileName != null) {
            DialogEditBinding dialogEditBinding6 = this.binding;
            if (dialogEditBinding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("vb");
                dialogEditBinding6 = null;
            }
            dialogEditBinding6.subtitleText.setText(fileName);
            // Project name is the file name without its extension, if it has one
            int extensionStart = fileName.lastIndexOf('.');
            // A negative index means no dot was found, so the whole name is kept.
            String substring = extensionStart >= 0 ? fileName.substring(0, extensionStart) : fileName;
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
            projectName = substring;
        } else {
            DialogEditBinding dialogEditBinding7 = this.binding;
            if (dialogEditBinding7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("vb");
                dialogEditBinding7 = null;
            }
            dialogEditBinding7.subtitleText.setVisibility(View.GONE);
            projectName = this.projectStorage.createDefaultProjectName(this);
        }
        DialogEditBinding dialogEditBinding8 = this.binding;
        if (dialogEditBinding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding8 = null;
        }
        dialogEditBinding8.nameEditText.setText(projectName);
        DialogEditBinding dialogEditBinding9 = this.binding;
        if (dialogEditBinding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding9 = null;
        }
        // Puts the cursor at the end, so typing adds to the suggested name.
        dialogEditBinding9.nameEditText.setSelection(projectName.length());
        DialogEditBinding dialogEditBinding10 = this.binding;
        if (dialogEditBinding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding10 = null;
        }
        dialogEditBinding10.confirmButton.setOnClickListener(view -> onConfirmClicked(this, view));
        DialogEditBinding dialogEditBinding11 = this.binding;
        if (dialogEditBinding11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
        } else {
            dialogEditBinding2 = dialogEditBinding11;
        }
        dialogEditBinding2.cancelButton.setOnClickListener(view -> onBackClicked(this, view));
    }

    /**
     * Closes the screen without importing anything.
     */
    private static final void onBackClicked(RasterImportActivity this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    /**
     * Starts the import with whatever name is in the field at click time.
     */
    private static final void onConfirmClicked(RasterImportActivity this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.submitImport();
    }

    
    private final void submitImport() {
        DialogEditBinding dialogEditBinding = this.binding;
        RasterImportViewModel rasterImportViewModel = null;
        if (dialogEditBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vb");
            dialogEditBinding = null;
        }
        // The name is passed exactly as typed; nothing here trims it or rejects an empty one.
        String projectName = dialogEditBinding.nameEditText.getText().toString();
        RasterImportViewModel rasterImportViewModel2 = this.viewModel;
        if (rasterImportViewModel2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        } else {
            rasterImportViewModel = rasterImportViewModel2;
        }
        rasterImportViewModel.createProject(projectName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All observers below are attached before handleIntent runs. The view model starts working
        // from the intent only once every callback is wired.
        RasterImportViewModel rasterImportViewModel = (RasterImportViewModel) ServiceLocator.INSTANCE.get(Reflection.getOrCreateKotlinClass(RasterImportViewModel.class), this);
        this.viewModel = rasterImportViewModel;
        RasterImportViewModel rasterImportViewModel2 = null;
        if (rasterImportViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            rasterImportViewModel = null;
        }
        final class LoadFailedCallback extends Lambda implements Function1 {
            LoadFailedCallback() {
                super(1);
            }

            /**
             * The Boolean is ignored. Any emission, even false, switches to the error view.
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
        rasterImportViewModel.getErrorLiveData().observe(this, new FunctionObserver(new LoadFailedCallback()));
        RasterImportViewModel rasterImportViewModel3 = this.viewModel;
        if (rasterImportViewModel3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            rasterImportViewModel3 = null;
        }
        final class PreviewCallback extends Lambda implements Function1 {
            PreviewCallback() {
                super(1);
            }

            /**
             * The file name and source dimensions are read from the view model when the preview
             * arrives, not stored earlier.
             */
            public final void accept(Bitmap bitmap) {
                RasterImportActivity activity = RasterImportActivity.this;
                RasterImportViewModel sourceViewModel = RasterImportActivity.getViewModel(activity);
                RasterImportViewModel heightViewModel = null;
                if (sourceViewModel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                    sourceViewModel = null;
                }
                String fileName = sourceViewModel.getFileName();
                RasterImportViewModel widthViewModel = RasterImportActivity.getViewModel(RasterImportActivity.this);
                if (widthViewModel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                    widthViewModel = null;
                }
                int imageWidth = widthViewModel.getImageWidth();
                RasterImportViewModel currentViewModel = RasterImportActivity.getViewModel(RasterImportActivity.this);
                if (currentViewModel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                } else {
                    heightViewModel = currentViewModel;
                }
                RasterImportActivity.onPreviewReady(activity, fileName, bitmap, imageWidth, heightViewModel.getImageHeight());
            }

            @Override
            public Object invoke(Object o) {
                accept((Bitmap) o);
                return Unit.INSTANCE;
            }
        }
        rasterImportViewModel3.getPictureData().observe(this, new FunctionObserver(new PreviewCallback()));
        RasterImportViewModel rasterImportViewModel4 = this.viewModel;
        if (rasterImportViewModel4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            rasterImportViewModel4 = null;
        }
        final class ProgressCallback extends Lambda implements Function1 {
            ProgressCallback() {
                super(1);
            }

            /**
             * The binding is looked up on every emission because showPreview and showErrorView
             * replace it.
             */
            public final void accept(Boolean inProgress) {
                DialogEditBinding dialogEditBinding = RasterImportActivity.getBinding(RasterImportActivity.this);
                if (dialogEditBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("vb");
                    dialogEditBinding = null;
                }
                View progressView = dialogEditBinding.progressView;
                Intrinsics.checkNotNull(inProgress);
                progressView.setVisibility(inProgress.booleanValue() ? View.VISIBLE : View.GONE);
            }

            @Override
            public Object invoke(Object o) {
                accept((Boolean) o);
                return Unit.INSTANCE;
            }
        }
        rasterImportViewModel4.getSavingLiveData().observe(this, new FunctionObserver(new ProgressCallback()));
        RasterImportViewModel rasterImportViewModel5 = this.viewModel;
        if (rasterImportViewModel5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            rasterImportViewModel5 = null;
        }
        final class ProjectCallback extends Lambda implements Function1 {
            ProjectCallback() {
                super(1);
            }

            /**
             * A null project goes to the failure branch of finishWithProject.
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
        rasterImportViewModel5.getProjectLiveData().observe(this, new FunctionObserver(new ProjectCallback()));
        RasterImportViewModel rasterImportViewModel6 = this.viewModel;
        if (rasterImportViewModel6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        } else {
            rasterImportViewModel2 = rasterImportViewModel6;
        }
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        // Extras are passed separately from the intent. getExtras returns null when the caller set
        // none.
        rasterImportViewModel2.loadFromIntent(this, intent, getIntent().getExtras());
    }
}
