/*
 * Concrete data binding for the fold layout that wires a title view, three included country-item
 * bindings and the update-time LiveData of a CurrencyViewModel. Observable inputs set bits in
 * mDirtyFlags under a lock; executeBindings snapshots and clears them, refreshes the LiveData
 * observation and the title when a relevant bit is set, then runs each included binding's pending
 * work. invalidateAll, hasPendingBindings and setLifecycleOwner fan out to the three included
 * bindings.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.transsion.calculator.ColorFilterImageView;
import com.transsion.calculator.BR;
import com.transsion.calculator.R;
import com.transsion.calculator.converter.NumberPadView;
import com.transsion.calculator.currency.CurrencyViewModel;
import com.transsion.calculator.utils.ViewUtils;
import com.transsion.widgetslib.view.damping.OSDampingLayout;

public class FoldActivityBindingImpl extends FoldActivityBinding {

  private static final IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static {
    // Thirteen binding slots: slot 1, the container layout, includes three country_item_layout
    // copies into slots 4, 5 and 6.
    sIncludes = new IncludedLayouts(13);
    sIncludes.setIncludes(1, new String[]{"country_item_layout", "country_item_layout", "country_item_layout"}, new int[]{4, 5, 6}, new int[]{R.layout.country_item_layout, R.layout.country_item_layout, R.layout.country_item_layout});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 3);
    sViewsWithIds.put(R.id.damping_layout, 7);
    sViewsWithIds.put(R.id.currency_number_board, 8);
    sViewsWithIds.put(R.id.numberpad_set, 9);
    sViewsWithIds.put(R.id.logo_root, 10);
    sViewsWithIds.put(R.id.img_logo, 11);
    sViewsWithIds.put(R.id.currency_pad_numeric, 12);
  }
  private final ConstraintLayout containerLayout;

  public FoldActivityBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
  }
  private FoldActivityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Four local fields are observed: index 0 is the view model's update-time LiveData and 1 to 3
    // are the three country items, matching the cases in onFieldChange.
    super(bindingComponent, root, 4
        , (View) bindings[8]
        , (NumberPadView) bindings[12]
        , (ConstraintLayout) bindings[0]
        , (OSDampingLayout) bindings[7]
        , (ColorFilterImageView) bindings[11]
        , (CurrencyFragmentBinding) bindings[4]
        , (CurrencyFragmentBinding) bindings[5]
        , (CurrencyFragmentBinding) bindings[6]
        , (LinearLayout) bindings[10]
        , (TextView) bindings[2]
        , (ConstraintLayout) bindings[9]
        , (bindings[3] != null) ? ToolbarBinding.bind((View) bindings[3]) : null
        );
    this.rootLayout.setTag(null);
    // Attaches each included binding to this one as its container.
    setContainedBinding(this.firstCountryItem);
    setContainedBinding(this.secondCountryItem);
    setContainedBinding(this.thirdCountryItem);
    this.currencyTitle.setTag(null);
    this.containerLayout = (ConstraintLayout) bindings[1];
    this.containerLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x20 is the invalidate-all bit; it lies inside the 0x31 mask, so the next
        // executeBindings re-reads the update time.
        this.mDirtyFlags = 0x20L;
    }
    this.firstCountryItem.invalidateAll();
    this.secondCountryItem.invalidateAll();
    this.thirdCountryItem.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (this.mDirtyFlags != 0) {
            return true;
        }
    }
    if (firstCountryItem.hasPendingBindings()) {
        return true;
    }
    if (secondCountryItem.hasPendingBindings()) {
        return true;
    }
    if (thirdCountryItem.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    this.firstCountryItem.setLifecycleOwner(lifecycleOwner);
    this.secondCountryItem.setLifecycleOwner(lifecycleOwner);
    this.thirdCountryItem.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeViewModelLiveData((MutableLiveData<Long>) object, fieldId);
      case 1 :
        return onChangeFirstCountryItem((CurrencyFragmentBinding) object, fieldId);
      case 2 :
        return onChangeSecondCountryItem((CurrencyFragmentBinding) object, fieldId);
      case 3 :
        return onChangeThirdCountryItem((CurrencyFragmentBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewModelLiveData(MutableLiveData<Long> ViewModelLiveData, int fieldId) {
    // Only fieldId 0 marks the binding dirty; changes reported with any other field ID are ignored
    // and return false.
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeFirstCountryItem(CurrencyFragmentBinding FirstCountryItem, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeSecondCountryItem(CurrencyFragmentBinding SecondCountryItem, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeThirdCountryItem(CurrencyFragmentBinding ThirdCountryItem, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    if (BR.viewModel == variableId) {
      setViewModel((CurrencyViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(CurrencyViewModel viewModel) {
    this.viewModel = viewModel;
    synchronized(this) {
        // 0x10 is in the 0x31 mask, so the next pass re-registers the LiveData of the new model,
        // or drops the old one when the model is null.
        mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      // Copying and clearing under the lock means a change that arrives during this pass sets
      // fresh bits for the next pass instead of being lost.
      mDirtyFlags = 0;
    }
    java.lang.Long viewModelLiveDataGetValue = null;
    CurrencyViewModel viewModel = this.viewModel;
    MutableLiveData<Long> viewModelLiveData = null;

    // 0x31 combines bits 0, 4 and 5 (LiveData value, view model, invalidate all); e.g. after
    // setViewModel the flags are 0x10, and 0x10 & 0x31 is nonzero, so this block runs. The
    // country-item bits 0x2 to 0x8 are outside the mask.
    if ((dirtyFlags & 0x31L) != 0) {

          if (viewModel != null) {
              viewModelLiveData = viewModel.getUpdateTime();
          }
        // Called even with null so that slot 0 stops observing the previous LiveData when the
        // model or its LiveData is gone.
        updateLiveDataRegistration(0, viewModelLiveData);

          if (viewModelLiveData != null) {
              viewModelLiveDataGetValue = viewModelLiveData.getValue();
          }
    }
    if ((dirtyFlags & 0x31L) != 0) {
      ViewUtils.setUpdateTime(this.currencyTitle, viewModelLiveData);
    }
    // Included bindings run their pending work on every pass, whatever flags were set here.
    ViewDataBinding.executeBindingsOn(firstCountryItem);
    ViewDataBinding.executeBindingsOn(secondCountryItem);
    ViewDataBinding.executeBindingsOn(thirdCountryItem);
  }
  /**
   * The all-ones start value is replaced by 0x20 in the constructor's invalidateAll.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): viewModel.getUpdateTime()
      flag 1 (0x2L): firstCountryItem
      flag 2 (0x4L): secondCountryItem
      flag 3 (0x8L): thirdCountryItem
      flag 4 (0x10L): viewModel
      flag 5 (0x20L): invalidate all
    flag mapping end*/
}
