package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.transsion.calculator.ColorFilterImageView;
import com.transsion.calculator.R;
import com.transsion.calculator.converter.NumberPadView;
import com.transsion.calculator.currency.CurrencyViewModel;
import com.transsion.widgetslib.view.damping.OSDampingLayout;

/**
 * Data binding for the currency_fold_activity_layout layout.
 */
public abstract class FoldActivityBinding extends ViewDataBinding {

  /**
   * Root ConstraintLayout of the inflated layout. The subclass fills it from binding slot 0.
   */
  public final ConstraintLayout rootLayout;

  public final OSDampingLayout dampingLayout;

  public final ColorFilterImageView logoImage;

  /**
   * The three rows are separate bindings of one included row layout. The subclass forwards
   * invalidation, lifecycle and pending-binding checks to each of them.
   */
  public final CurrencyFragmentBinding firstCountryItem;

  public final CurrencyFragmentBinding secondCountryItem;

  public final CurrencyFragmentBinding thirdCountryItem;

  public final LinearLayout logoRoot;

  public final TextView currencyTitle;

  public final ConstraintLayout numberPadSet;

  /**
   * Null when the layout has no toolbar view.
   */
  public final ToolbarBinding toolbarBinding;

  public final View numberBoard;

  public final NumberPadView currencyPadNumeric;

  /**
   * Read by executeBindings in the subclass. Until setViewModel runs it is null, and the title
   * then receives a null source.
   */
  protected CurrencyViewModel viewModel;

  /**
   * Parameter order differs from field order. Several parameters share a type (three
   * CurrencyFragmentBinding, two ConstraintLayout), so a swapped argument still compiles and binds
   * the wrong view.
   */
  protected FoldActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View numberBoard, NumberPadView currencyPadNumeric, ConstraintLayout rootLayout,
      OSDampingLayout dampingLayout, ColorFilterImageView logoImage,
      CurrencyFragmentBinding firstCountryItem, CurrencyFragmentBinding secondCountryItem,
      CurrencyFragmentBinding thirdCountryItem, LinearLayout logoRoot, TextView currencyTitle,
      ConstraintLayout numberPadSet, ToolbarBinding toolbarBinding) {
    super(_bindingComponent, _root, _localFieldCount);
    this.numberBoard = numberBoard;
    this.currencyPadNumeric = currencyPadNumeric;
    this.rootLayout = rootLayout;
    this.dampingLayout = dampingLayout;
    this.logoImage = logoImage;
    this.firstCountryItem = firstCountryItem;
    this.secondCountryItem = secondCountryItem;
    this.thirdCountryItem = thirdCountryItem;
    this.logoRoot = logoRoot;
    this.currencyTitle = currencyTitle;
    this.numberPadSet = numberPadSet;
    this.toolbarBinding = toolbarBinding;
  }

  public abstract void setViewModel(CurrencyViewModel viewModel);

  /**
   * Inflates and binds the layout with the default binding component.
   *
   * @param inflater The LayoutInflater to use to inflate the layout.
   * @return The binding object of the inflated layout.
   */
  public static FoldActivityBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates and binds the layout with the given binding component.
   *
   * @param inflater The LayoutInflater to use to inflate the layout.
   * @param bindingComponent The component used for binding.
   * @return The binding object of the inflated layout.
   */
  @Deprecated
  public static FoldActivityBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    // Inflated with no parent and attachToParent false, so the caller must attach the returned
    // root itself.
    return (FoldActivityBinding)inflateInternal(inflater, R.layout.currency_fold_activity_layout, null, false, bindingComponent);
  }
}
