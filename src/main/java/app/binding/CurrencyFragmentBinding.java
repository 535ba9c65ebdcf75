/*
 * Declares the data binding contract for one currency row: the views it exposes and the three
 * variables that drive them. A concrete subclass passes the mapped views to the constructor. It
 * implements each setter to store its value and schedule a rebind, then fills the views from the
 * currency entry and the view model. In the subclass shown, the activity variable is used only to
 * handle clicks, not for display.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.transsion.calculator.CurrencyEditText;
import com.transsion.calculator.CurrencyTextView;
import com.transsion.calculator.MarqueeTextView;
import com.transsion.calculator.currency.CurrencyActivity;
import com.transsion.calculator.currency.CurrencyEntry;
import com.transsion.calculator.currency.CurrencyViewModel;

public abstract class CurrencyFragmentBinding extends ViewDataBinding {

    public final TextView currencyCodeText;

    public final TextView currencyNameText;

    public final ImageView iconView;

    public final MarqueeTextView marqueeText;

    public final ConstraintLayout countryNumLayout;

    public final CurrencyEditText numberInput;

    public final ImageView checkIcon;

    public final CurrencyTextView currencyText;

    public final ConstraintLayout currencyTextSet;

    public final ImageView clickIcon;

    public final LinearLayoutCompat clickableLayout;

    public final ConstraintLayout rootLayout;

    /**
     * Bound variables are protected so the subclass can read them directly when it evaluates
     * bindings and handles clicks; each stays null until its setter is called.
     */
    protected CurrencyActivity activity;

    protected CurrencyEntry currencyEntry;

    protected CurrencyViewModel.CurrencyInfoWrapper viewModel;

    /**
     * _localFieldCount tells the base class how many observable slots the subclass may register;
     * the view arguments are stored as given.
     */
    protected CurrencyFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView currencyCodeText, TextView currencyNameText, ImageView iconView, MarqueeTextView marqueeText, ConstraintLayout countryNumLayout, CurrencyEditText numberInput, ImageView checkIcon, CurrencyTextView currencyText, ConstraintLayout currencyTextSet, ImageView clickIcon, LinearLayoutCompat clickableLayout, ConstraintLayout rootLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.currencyCodeText = currencyCodeText;
        this.currencyNameText = currencyNameText;
        this.iconView = iconView;
        this.marqueeText = marqueeText;
        this.countryNumLayout = countryNumLayout;
        this.numberInput = numberInput;
        this.checkIcon = checkIcon;
        this.currencyText = currencyText;
        this.currencyTextSet = currencyTextSet;
        this.clickIcon = clickIcon;
        this.clickableLayout = clickableLayout;
        this.rootLayout = rootLayout;
    }

    /**
     * The base class only declares these setters; the subclass stores each value, marks its dirty
     * bit and requests a rebind.
     */
    public abstract void setActivity(CurrencyActivity activity);

    public abstract void setCurrencyEntry(CurrencyEntry currencyEntry);

    public abstract void setViewModel(CurrencyViewModel.CurrencyInfoWrapper viewModel);
}
