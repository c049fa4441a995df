/*
 * Binds the project_list layout, giving typed fields for two image buttons, an add button, two
 * frame containers, a list view, a preview view and an optional preview container. inflate builds
 * the tree unattached, adds it on request and calls bind. bind requires every view except the
 * preview container: it returns an instance only when the required lookups all succeed and throws
 * naming the first missing id otherwise, while previewContainer may end up null.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.activity.projectlist.view.PreviewView;

public final class ProjectListBinding {
  /**
   * These fields carry no nullness annotations; all are non-null after bind except
   * previewContainer.
   */
  private final ConstraintLayout rootView;

  public final ImageButton backButton;

  public final Button addButton;

  public final FrameLayout emptyContainer;

  public final ImageButton deleteButton;

  public final FrameLayout listContainer;

  /**
   * May be null; check it before use, because bind stores whatever the lookup returned.
   */
  public final RelativeLayout previewContainer;

  public final ListView projectList;

  public final PreviewView previewView;

  /**
   * Argument order follows bind's call; backButton and deleteButton share a type, as do
   * emptyContainer and listContainer, so a swap compiles silently.
   */
  private ProjectListBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final ImageButton backButton, @NonNull final ImageButton deleteButton,
      @NonNull final Button addButton, @NonNull final FrameLayout emptyContainer,
      @NonNull final FrameLayout listContainer, @Nullable final RelativeLayout previewContainer,
      @NonNull final PreviewView previewView, @NonNull final ListView projectList) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.addButton = addButton;
    this.emptyContainer = emptyContainer;
    this.deleteButton = deleteButton;
    this.listContainer = listContainer;
    this.previewContainer = previewContainer;
    this.projectList = projectList;
    this.previewView = previewView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectListBinding inflate(@NonNull final LayoutInflater inflater) {
    // No parent is passed, so the root's layout parameters from the layout are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProjectListBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.project_list, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true makes addView throw NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProjectListBinding bind(@NonNull final View rootView) {
    // On a missing required view the block is left with that view's id set.
    int id;
    missingId: {
      id = R.id.backButton;
      final ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      final ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.add_button;
      final Button addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.empty_container;
      final FrameLayout emptyContainer = ViewBindings.findChildViewById(rootView, id);
      if (emptyContainer == null) {
        break missingId;
      }

      id = R.id.list_container;
      final FrameLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      // Optional view: may be absent in some layout variants.
      id = R.id.preview_container;
      // No null check follows, so a missing preview container does not stop the build, and the
      // next assignment of id means it is never the id reported.
      final RelativeLayout previewContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.previewView;
      final PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.projectList;
      final ListView projectList = ViewBindings.findChildViewById(rootView, id);
      if (projectList == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ProjectListBinding((ConstraintLayout) rootView, backButton, deleteButton, addButton, emptyContainer, listContainer, previewContainer, previewView, projectList);
    }
    // Reached only from a failed required lookup, so the name here is never that of
    // preview_container.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
