/*
 * View binding for the empty-state layout, resolved from an already inflated LinearLayout such as
 * the one nested in the currency search screen. bind looks up the animation view, the image view
 * and the text view by ID, throws on the first one it cannot find, and reuses the passed view as
 * both the root and containerLayout.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.transsion.calculator.R;

/**
 * View binding for the empty-list layout of the currency search.
 */
public final class EmptyLayoutBinding implements ViewBinding {
  public final LottieAnimationView emptyIconAnimation;

  public final ImageView emptyIconItel;

  public final TextView emptyText;

  /**
   * Same object as rootView; bind passes the one view to both.
   */
  public final LinearLayout containerLayout;

  private final LinearLayout rootView;

  private EmptyLayoutBinding(LinearLayout rootView, LottieAnimationView emptyIconAnimation,
      ImageView emptyIconItel, TextView emptyText, LinearLayout containerLayout) {
    this.rootView = rootView;
    this.emptyIconAnimation = emptyIconAnimation;
    this.emptyIconItel = emptyIconItel;
    this.emptyText = emptyText;
    this.containerLayout = containerLayout;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Binds an already inflated view.
   *
   * @param view The root view of the layout.
   *
   * @return The binding object corresponding to the view passed in.
   * @throws NullPointerException if a required child view is missing.
   */
  public static EmptyLayoutBinding bind(View view) {
    // Lookups run in a fixed order, so when several IDs are missing only the first one is named in
    // the exception.
    int id = R.id.currency_empty_icon;
    LottieAnimationView emptyIconAnimation = ViewBindings.findChildViewById(view, id);
    if (emptyIconAnimation == null) {
      // getResourceName turns the integer ID into its resource name so the message is readable.
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.currency_empty_icon_itel;
    ImageView emptyIconItel = ViewBindings.findChildViewById(view, id);
    if (emptyIconItel == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.currency_empty_text;
    TextView emptyText = ViewBindings.findChildViewById(view, id);
    if (emptyText == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    // The cast throws ClassCastException when the root is not a LinearLayout.
    LinearLayout containerLayout = (LinearLayout) view;

    return new EmptyLayoutBinding((LinearLayout) view, emptyIconAnimation, emptyIconItel, emptyText, containerLayout);
  }

}
