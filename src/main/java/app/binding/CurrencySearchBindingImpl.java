/*
 * Concrete search binding that maps the inflated views into slots, resolves the empty-state
 * include into its own binding, and keeps a dirty-flag word that drives no view updates.
 * executeBindings only clears the flags, so the stored view model does not reach any view here.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.calculator.BR;
import com.transsion.calculator.R;
import com.transsion.calculator.currency.search.CurrencySearchViewModel;
import com.transsion.widgetslib.view.letter.LetterSelectorLayout;
import com.transsion.widgetslib.widget.SearchBar;

public class CurrencySearchBindingImpl extends CurrencySearchBinding {

  private static final IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Slot numbers for views found by ID; slot 0 is the root, which is why mapBindings below is
    // asked for 5 slots.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.empty_layout, 1);
    sViewsWithIds.put(R.id.search_view, 2);
    sViewsWithIds.put(R.id.letterSelectorLayout, 3);
    sViewsWithIds.put(R.id.currency_list, 4);
  }

  public CurrencySearchBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private CurrencySearchBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (ConstraintLayout) bindings[0]
        , (RecyclerView) bindings[4]
        , (bindings[1] != null) ? EmptyLayoutBinding.bind((View) bindings[1]) : null
        , (LetterSelectorLayout) bindings[3]
        , (SearchBar) bindings[2]
        );
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 is the single invalidate-all bit; any nonzero value makes hasPendingBindings report
        // true until executeBindings runs.
        this.mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (this.mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    if (BR.searchViewModel == variableId) {
      setSearchViewModel((CurrencySearchViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setSearchViewModel(CurrencySearchViewModel searchViewModel) {
    // Only stores the model: no dirty bit is set and no rebind is requested.
    this.searchViewModel = searchViewModel;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
