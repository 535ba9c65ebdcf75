/*
 * View binding for a toolbar layout whose root is an android.widget.Toolbar holding a back button,
 * an action menu view and a title. bind looks each child up by ID, throws on the first one
 * missing, and stores the passed view both as the root and as the toolbar field.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.widget.ActionMenuView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.transsion.calculator.R;

/**
 * View binding for the toolbar layout.
 */
public final class ToolbarBinding implements ViewBinding {

  public final ImageView backButton;

  public final ActionMenuView moreMenu;

  /**
   * Same object as rootToolbar.
   */
  public final Toolbar toolbar;

  public final TextView titleText;

  /**
   * Refers to the same view as toolbar; getRoot returns this one.
   */
  private final Toolbar rootToolbar;

  private ToolbarBinding(Toolbar rootToolbar, ImageView backButton, ActionMenuView moreMenu,
      Toolbar toolbar, TextView titleText) {
    this.rootToolbar = rootToolbar;
    this.backButton = backButton;
    this.moreMenu = moreMenu;
    this.toolbar = toolbar;
    this.titleText = titleText;
  }

  @Override
  public Toolbar getRoot() {
    return rootToolbar;
  }

  /**
   * Binds an already inflated view.
   *
   * @param view The root view of the layout.
   *
   * @return The binding object corresponding to the view passed in.
   * @throws NullPointerException if a required child view is missing.
   */
  public static ToolbarBinding bind(View view) {
    // Lookups run in a fixed order and the first missing ID ends bind, so the message names only
    // that one.
    int id = R.id.img_toolbar_back;
    ImageView backButton = ViewBindings.findChildViewById(view, id);
    if (backButton == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.img_toolbar_etc;
    ActionMenuView moreMenu = ViewBindings.findChildViewById(view, id);
    if (moreMenu == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    // The root is cast to android.widget.Toolbar, not an AppCompat toolbar; another root class
    // throws ClassCastException.
    Toolbar toolbar = (Toolbar) view;

    id = R.id.tv_toolbar_title;
    TextView titleText = ViewBindings.findChildViewById(view, id);
    if (titleText == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    return new ToolbarBinding((Toolbar) view, backButton, moreMenu, toolbar, titleText);
  }
}
