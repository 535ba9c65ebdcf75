package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.transsion.calculator.R;

/**
 * View binding for the item layout.
 */
public final class CurrencyItemBinding implements ViewBinding {

  public final TextView codename;

  public final ImageView countryIcon;

  public final ImageView currencyLocation;

  public final ImageView icSelect;

  public final RelativeLayout containerLayout0;

  public final TextView textView;

  /**
   * rootView and containerLayout0 receive the same view from bind.
   */
  private CurrencyItemBinding(RelativeLayout rootView, TextView codename, ImageView countryIcon,
      ImageView currencyLocation, ImageView icSelect, RelativeLayout containerLayout0,
      TextView textView) {
    this.rootView = rootView;
    this.codename = codename;
    this.countryIcon = countryIcon;
    this.currencyLocation = currencyLocation;
    this.icSelect = icSelect;
    this.containerLayout0 = containerLayout0;
    this.textView = textView;
  }

  @Override
  public RelativeLayout getRoot() {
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
  public static CurrencyItemBinding bind(View view) {
    // Every child is required. The first missing ID throws NullPointerException with its resource
    // name, so the check order decides which ID is reported.
    int id = R.id.codename;
    TextView codename = ViewBindings.findChildViewById(view, id);
    if (codename == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.country_icon;
    ImageView countryIcon = ViewBindings.findChildViewById(view, id);
    if (countryIcon == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.currency_location;
    ImageView currencyLocation = ViewBindings.findChildViewById(view, id);
    if (currencyLocation == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.ic_select;
    ImageView icSelect = ViewBindings.findChildViewById(view, id);
    if (icSelect == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    // The root doubles as containerLayout0, the same object getRoot() returns. A root that is not
    // a RelativeLayout fails this cast after the first four children were found.
    RelativeLayout containerLayout0 = (RelativeLayout) view;

    id = R.id.textView1;
    TextView textView = ViewBindings.findChildViewById(view, id);
    if (textView == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    return new CurrencyItemBinding((RelativeLayout) view, codename, countryIcon, currencyLocation, icSelect, containerLayout0, textView);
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
  public static CurrencyItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added afterwards. When attachToParent is true, parent must be
    // non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  private final RelativeLayout rootView;

}
