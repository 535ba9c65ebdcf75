/*
 * Fills a currency row from a CurrencyEntry and a CurrencyViewModel.CurrencyInfoWrapper, and
 * forwards row clicks to the CurrencyActivity. Setting a variable, or a change in any observed
 * LiveData, sets a bit in mDirtyFlags and requests a rebind. executeBindings later takes and
 * clears the flags under the lock, re-registers the LiveData it reads, and updates only the views
 * whose bits were set. Six LiveData slots, numbered 0 to 5, are used both in onFieldChange and in
 * the registration calls, so the two must stay in step.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.transsion.calculator.CurrencyEditText;
import com.transsion.calculator.CurrencyTextView;
import com.transsion.calculator.MarqueeTextView;
import com.transsion.calculator.BR;
import com.transsion.calculator.R;
import com.transsion.calculator.currency.CurrencyActivity;
import com.transsion.calculator.currency.CurrencyEntry;
import com.transsion.calculator.currency.CurrencyViewModel;
import com.transsion.calculator.utils.ViewUtils;

import callback.PositionClickListener;

public class CurrencyFragmentBindingImpl extends CurrencyFragmentBinding implements PositionClickListener.ItemClickCallback  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the IDs of three views to fixed slots in the bindings array; filled in the static
     * block.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * One click listener, created once in the constructor and attached to clickableLayout during a
     * full refresh.
     */
    private final View.OnClickListener mClickCallback;
    /**
     * Bits for pending work: 1 icon, 2 name resource, 4 currency number, 8 symbol, 16 code, 32
     * check state, 64 entry set, 128 view model set, 256 activity set, 512 full refresh; every
     * access is guarded by synchronized(this).
     */
    private long mDirtyFlags;

    public CurrencyFragmentBindingImpl(DataBindingComponent component, View view) {
        // Collects 12 views of the layout into an array; the private constructor depends on the
        // index of each one.
        this(component, view, ViewDataBinding.mapBindings(component, view, 12, sIncludes, sViewsWithIds));
    }

    private CurrencyFragmentBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        // The indexes must match the layout: slot 0 is the root, slots 9 to 11 come from
        // sViewsWithIds, and 6 is the number of LiveData slots this class observes.
        super(component, view, 6, (TextView) bindings[8], (TextView) bindings[3], (ImageView) bindings[2], (MarqueeTextView) bindings[7], (ConstraintLayout) bindings[10], (CurrencyEditText) bindings[5], (ImageView) bindings[4], (CurrencyTextView) bindings[6], (ConstraintLayout) bindings[11], (ImageView) bindings[9], (LinearLayoutCompat) bindings[1], (ConstraintLayout) bindings[0]);
        this.mDirtyFlags = -1L;
        this.currencyCodeText.setTag(null);
        this.currencyNameText.setTag(null);
        this.iconView.setTag(null);
        this.marqueeText.setTag(null);
        this.numberInput.setTag(null);
        this.checkIcon.setTag(null);
        this.currencyText.setTag(null);
        this.clickableLayout.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(view);
        this.mClickCallback = new PositionClickListener(this, 1);
        // Marks everything dirty and schedules the first bind, which is also when the click
        // listener gets attached.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning instead of OR-ing drops any finer bits; nothing is lost, because 512 is
            // part of every mask tested in executeBindings.
            this.mDirtyFlags = 512L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int field, Object object, int fieldId) {
        // Each case number is the slot passed to updateLiveDataRegistration. Each case marks one
        // view's bit, and returning true tells the base class a rebind is needed.
        switch (field) {
            case 0:
                return onChangeViewModelIcon((MutableLiveData)object, fieldId);
            case 1:
                return onChangeViewModelMarqueeText((MutableLiveData)object, fieldId);
            case 2:
                return onChangeCurrencyEntryCurrencyNum((MutableLiveData)object, fieldId);
            case 3:
                return onChangeViewModelCurrencyName((MutableLiveData)object, fieldId);
            case 4:
                return onChangeViewModelCurrencyCode((MutableLiveData)object, fieldId);
            case 5:
                return onChangeViewModelChecked((MutableLiveData)object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeCurrencyEntryCurrencyNum(MutableLiveData<String> liveData, int fieldId) {
        // Only fieldId 0 marks the row dirty; any other ID returns false and leaves the flags
        // unchanged.
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 4;
        }
        return true;
    }

    private boolean onChangeViewModelCurrencyName(MutableLiveData<String> liveData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 8;
        }
        return true;
    }

    private boolean onChangeViewModelIcon(MutableLiveData<Integer> liveData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 1;
        }
        return true;
    }

    private boolean onChangeViewModelChecked(MutableLiveData<Boolean> liveData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 32;
        }
        return true;
    }

    private boolean onChangeViewModelMarqueeText(MutableLiveData<Integer> liveData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 2;
        }
        return true;
    }

    private boolean onChangeViewModelCurrencyCode(MutableLiveData<String> liveData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 16;
        }
        return true;
    }

    @Override
    public final void onItemClick(int position, View view) {
        // The fields are copied into locals and then checked; a click that arrives before both
        // activity and entry are set does nothing.
        CurrencyActivity activity = this.activity;
        CurrencyEntry entry = this.currencyEntry;
        boolean hasActivity = activity != null;
        boolean hasCurrencyEntry = entry != null;
        if (hasActivity && hasCurrencyEntry) {
            activity.openCurrencySearch(view, entry.getIndex());
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Reading and zeroing the flags in one locked step means changes that arrive while views
        // are updating set new bits and get their own rebind.
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        CurrencyEntry entry = this.currencyEntry;
        CurrencyViewModel.CurrencyInfoWrapper info = this.viewModel;
        // 580 is 512 + 64 + 4: a full refresh, a new entry, or a change to its currency number.
        // For example, setting only a new view model gives 128, which leaves both number views
        // untouched.
        long currencyNumFlags = dirtyFlags & 580;
        MutableLiveData<String> currencyNum;
        String currencyNumText;
        if (currencyNumFlags != 0L) {
            if (entry != null) {
                currencyNum = entry.getCurrencyNum();
            } else {
                currencyNum = null;
            }
            // Re-registering slot 2 switches observation to the current entry's LiveData, or drops
            // it when the entry or its LiveData is null.
            updateLiveDataRegistration(2, currencyNum);
            if (currencyNum != null) {
                currencyNumText = currencyNum.getValue();
            } else {
                currencyNumText = null;
            }
        } else {
            currencyNum = null;
            currencyNumText = null;
        }
        int iconRes;
        String currencyName;
        boolean checked;
        int marqueeTextRes;
        String currencyCode;
        // 699 is 512 + 128 plus the five view model bits 1, 2, 8, 16 and 32, so this whole block
        // is skipped when only the entry or activity bits are set.
        if ((dirtyFlags & 699) != 0L) {
            // Each sub-mask is 512 + 128 plus one item's bit; for example, 641 is 512 + 128 + 1
            // for the icon.
            if ((dirtyFlags & 641) != 0L) {
                LiveData liveData;
                if (info != null) {
                    liveData = info.getIconResId();
                } else {
                    liveData = null;
                }
                updateLiveDataRegistration(0, liveData);
                // safeUnbox turns a null value into 0, so a null view model or an empty LiveData
                // yields resource ID 0.
                iconRes = ViewDataBinding.safeUnbox(liveData != null ? (Integer) liveData.getValue() : null);
            } else {
                iconRes = 0;
            }
            if ((dirtyFlags & 642) != 0L) {
                LiveData liveData;
                if (info != null) {
                    liveData = info.getNameResId();
                } else {
                    liveData = null;
                }
                updateLiveDataRegistration(1, liveData);
                marqueeTextRes = ViewDataBinding.safeUnbox(liveData != null ? (Integer) liveData.getValue() : null);
            } else {
                marqueeTextRes = 0;
            }
            if ((dirtyFlags & 648) != 0L) {
                LiveData liveData;
                if (info != null) {
                    liveData = info.getSymbol();
                } else {
                    liveData = null;
                }
                updateLiveDataRegistration(3, liveData);
                if (liveData != null) {
                    currencyName = (String) liveData.getValue();
                } else {
                    currencyName = null;
                }
            } else {
                currencyName = null;
            }
            if ((dirtyFlags & 656) != 0L) {
                LiveData liveData;
                if (info != null) {
                    liveData = info.getCode();
                } else {
                    liveData = null;
                }
                updateLiveDataRegistration(4, liveData);
                if (liveData != null) {
                    currencyCode = (String) liveData.getValue();
                } else {
                    currencyCode = null;
                }
            } else {
                currencyCode = null;
            }
            if ((dirtyFlags & 672) != 0L) {
                LiveData liveData;
                if (info != null) {
                    liveData = info.getLocate();
                } else {
                    liveData = null;
                }
                updateLiveDataRegistration(5, liveData);
                // A null check state unboxes to false.
                checked = ViewDataBinding.safeUnbox(liveData != null ? (Boolean) liveData.getValue() : null);
            } else {
                checked = false;
            }
        } else {
            marqueeTextRes = 0;
            currencyCode = null;
            iconRes = 0;
            currencyName = null;
            checked = false;
        }
        // View writes reuse the same masks as the reads above, so a view is written only when its
        // value was recomputed in this pass.
        if ((dirtyFlags & 656) != 0L) {
            TextViewBindingAdapter.setText(this.currencyCodeText, currencyCode);
        }
        if ((dirtyFlags & 648) != 0L) {
            ViewUtils.setTextValue(this.currencyNameText, currencyName);
        }
        if ((dirtyFlags & 641) != 0L) {
            ViewUtils.setImageResource(this.iconView, iconRes);
        }
        if ((dirtyFlags & 642) != 0L) {
            this.marqueeText.setText(marqueeTextRes);
        }
        if (currencyNumFlags != 0L) {
            // The input receives the LiveData object, while currencyText receives its current
            // string; both update together whenever the number mask matches.
            ViewUtils.setEditTextWithSelection(this.numberInput, currencyNum);
            TextViewBindingAdapter.setText(this.currencyText, currencyNumText);
        }
        if ((dirtyFlags & 672) != 0L) {
            ViewUtils.setVisible(this.checkIcon, checked);
        }
        // The listener is attached only on a full refresh, which the constructor triggers through
        // invalidateAll.
        if ((512L & dirtyFlags) != 0L) {
            this.clickableLayout.setOnClickListener(this.mClickCallback);
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true only for the three variables this layout declares, so callers know whether
        // the variable was accepted.
        if (BR.activity == variableId) {
            setActivity((CurrencyActivity) variable);
        } else if (BR.currencyEntry == variableId) {
            setCurrencyEntry((CurrencyEntry) variable);
        } else if (BR.viewModel == variableId) {
            setViewModel((CurrencyViewModel.CurrencyInfoWrapper) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setActivity(CurrencyActivity val) {
        this.activity = val;
        synchronized(this) {
            // No mask in executeBindings includes bit 256; onItemClick reads the activity field
            // directly when a click arrives, so this rebind changes no view.
            this.mDirtyFlags |= 256L;
        }
        notifyPropertyChanged(BR.activity);
        super.requestRebind();
    }

    @Override
    public void setCurrencyEntry(CurrencyEntry val) {
        this.currencyEntry = val;
        synchronized(this) {
            // Bit 64 is part of the number mask 580, so a new entry refreshes both number views
            // and re-registers slot 2.
            this.mDirtyFlags |= 64L;
        }
        notifyPropertyChanged(BR.currencyEntry);
        super.requestRebind();
    }

    @Override
    public void setViewModel(CurrencyViewModel.CurrencyInfoWrapper val) {
        this.viewModel = val;
        synchronized(this) {
            // Bit 128 is part of every view model mask, so a new view model refreshes the icon,
            // name resource, symbol, code and check state.
            this.mDirtyFlags |= 128L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit counts as pending, including the activity bit.
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    static {
        // Views placed by ID: ic_click_icon goes to slot 9, country_num_layout to 10 and
        // currency_text_set to 11, matching the constructor's casts.
        sIncludes = null;
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.ic_click_icon, 9);
        sparseIntArray.put(R.id.country_num_layout, 10);
        sparseIntArray.put(R.id.currency_text_set, 11);
    }
}
