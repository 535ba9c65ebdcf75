/*
 * Abstract data-binding base for the currency search screen, exposing its list, optional
 * empty-state binding, letter selector, search bar and root layout as final fields. A subclass
 * fills the fields once through the protected constructor, which also hands the binding component,
 * root view and local field count to ViewDataBinding, and supplies the view model through
 * setSearchViewModel.
 */
package app.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.calculator.currency.search.CurrencySearchViewModel;
import com.transsion.widgetslib.view.letter.LetterSelectorLayout;
import com.transsion.widgetslib.widget.SearchBar;

/**
 * Data binding for the currency search layout.
 */
public abstract class CurrencySearchBinding extends ViewDataBinding {

  public final RecyclerView currencyList;

  /**
   * Null when the layout has no empty view.
   */
  public final EmptyLayoutBinding emptyLayout;

  public final LetterSelectorLayout letterSelector;

  public final SearchBar searchView;

  public final ConstraintLayout rootLayout;

  /**
   * Set by the subclass's setSearchViewModel; stays null until then.
   */
  protected CurrencySearchViewModel searchViewModel;

  protected CurrencySearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout rootLayout, RecyclerView currencyList, EmptyLayoutBinding emptyLayout,
      LetterSelectorLayout letterSelector, SearchBar searchView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.currencyList = currencyList;
    this.emptyLayout = emptyLayout;
    this.letterSelector = letterSelector;
    this.searchView = searchView;
  }

  public abstract void setSearchViewModel(CurrencySearchViewModel searchViewModel);
}
