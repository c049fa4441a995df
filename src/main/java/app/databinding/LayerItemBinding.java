/*
 * Binds one layer_item layout: move-up, move-down and delete buttons, a name text and a
 * LayerBufferView under a LinearLayout root. inflate creates the tree and hands its root to bind.
 * bind finds each child by id, in that order, and returns the binding or throws with the name of
 * the first id it could not find.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.view.LayerBufferView;

public final class LayerItemBinding {
  /**
   * Holds the view given to bind, cast to LinearLayout after all five children are found.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton moveUpButton;

  @NonNull
  public final ImageButton moveDownButton;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final TextView nameText;

  /**
   * Filled from buffer_view. A view of any class other than LayerBufferView under that id fails
   * with ClassCastException at the assignment in bind.
   */
  @NonNull
  public final LayerBufferView bufferView;

  private LayerItemBinding(@NonNull LinearLayout rootView, @NonNull ImageButton moveUpButton,
      @NonNull ImageButton moveDownButton, @NonNull ImageButton deleteButton,
      @NonNull TextView nameText, @NonNull LayerBufferView bufferView) {
    this.rootView = rootView;
    this.moveUpButton = moveUpButton;
    this.moveDownButton = moveDownButton;
    this.deleteButton = deleteButton;
    this.nameText = nameText;
    this.bufferView = bufferView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the item's own root, the view bind works on,
    // while parent still provides layout params.
    View root = inflater.inflate(R.layout.layer_item, parent, false);
    // With attachToParent true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayerItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block with its id set.
    int id;
    // Checks run in the order up, down, delete, name, buffer. If delete_button and buffer_view are
    // both missing, only delete_button is named.
    missingId: {
      id = R.id.move_up_button;
      ImageButton moveUpButton = ViewBindings.findChildViewById(rootView, id);
      if (moveUpButton == null) {
        break missingId;
      }

      id = R.id.move_down_button;
      ImageButton moveDownButton = ViewBindings.findChildViewById(rootView, id);
      if (moveDownButton == null) {
        break missingId;
      }

      id = R.id.delete_button;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.buffer_view;
      LayerBufferView bufferView = ViewBindings.findChildViewById(rootView, id);
      if (bufferView == null) {
        break missingId;
      }

      return new LayerItemBinding((LinearLayout) rootView, moveUpButton, moveDownButton,
          deleteButton, nameText, bufferView);
    }
    // Converts the failed id to its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
