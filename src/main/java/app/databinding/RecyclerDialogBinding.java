/*
 * Binds an action button and a RecyclerView that the recycler_dialog layout places directly inside
 * a caller-supplied parent. inflate adds the layout's children to parent and then binds parent
 * itself, so rootView is that parent. bind throws, naming the missing id, unless both views are
 * found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;

public final class RecyclerDialogBinding {
  /**
   * Kept as a plain View with no cast, so any view type can serve as the root.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final RecyclerView recyclerView;

  private RecyclerDialogBinding(@NonNull View rootView, @NonNull Button actionButton,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static RecyclerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The null check runs before inflation, so a null parent fails with the message "parent"
    // instead of failing inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to parent, which is why parent rather
    // than a returned view is handed to bind.
    inflater.inflate(R.layout.recycler_dialog, parent);
    return bind(parent);
  }

  @NonNull
  public static RecyclerDialogBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block with its id set.
    int id;
    missingId: {
      id = R.id.action_button;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new RecyclerDialogBinding(rootView, actionButton, recyclerView);
    }
    // Names the first missing id, action_button before recycler_view, in package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
