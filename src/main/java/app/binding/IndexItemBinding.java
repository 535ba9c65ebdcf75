package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.transsion.calculator.R;

/**
 * View binding for the index layout.
 */
public final class IndexItemBinding implements ViewBinding {

  public final TextView textView;

  public final LinearLayout listContainer;

  private final LinearLayout root;

  private IndexItemBinding(LinearLayout root, LinearLayout listContainer, TextView textView) {
    this.root = root;
    this.listContainer = listContainer;
    this.textView = textView;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * Inflates and binds the layout.
   *
   * @param inflater The LayoutInflater to use to inflate this view.
   * @param parent The parent of the inflated view; required when attachToParent is true.
   * @param attachToParent Whether this view should be attached to its parent.
   *
   * @return The binding object corresponding to the layout being inflated.
   */
  public static IndexItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false and added afterwards. When attachToParent is true, parent
    // must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.index, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an already inflated view.
   *
   * @param view The root view of the layout.
   *
   * @return The binding object corresponding to the view passed in.
   * @throws NullPointerException if a required child view is missing.
   */
  public static IndexItemBinding bind(View view) {
    // The root is itself the list container, so listContainer and getRoot() are the same view.
    LinearLayout listContainer = (LinearLayout) view;

    // textView1 must be a descendant of the root. If it is absent, binding fails at once with its
    // resource name in the message.
    int id = R.id.textView1;
    TextView textView = ViewBindings.findChildViewById(view, id);
    if (textView == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    return new IndexItemBinding((LinearLayout) view, listContainer, textView);
  }
}
