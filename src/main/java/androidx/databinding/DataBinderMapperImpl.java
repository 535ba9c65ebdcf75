/*
 * Turns a layout resource id and an inflated root view into the binding class for that layout, and
 * turns binding tags and variable ids back into names. getDataBinder builds a binding only when
 * both the id and the root's tag match one of the three layouts. getLayoutId reads the id back
 * from a tag through the parallel LAYOUTS and NAMES arrays.
 */
package androidx.databinding;

import android.view.View;

import com.transsion.calculator.BR;
import com.transsion.calculator.R;

import app.binding.CurrencyFragmentBindingImpl;
import app.binding.CurrencySearchBindingImpl;
import app.binding.FoldActivityBindingImpl;

/**
 * Maps the app's data-bound layouts to their binding classes. The data-binding compiler writes this class
 * for an app; DataBindingUtil of the runtime library creates it. A layout's root carries the tag
 * "layout/<name>_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * LAYOUTS and NAMES are parallel: the entries at each index describe the same layout, and both
     * the error message and getLayoutId rely on that order.
     */
    private static final int[] LAYOUTS = {R.layout.currency_fold_activity_layout, R.layout.country_item_layout,
            R.layout.currency_search_layout};
    private static final String[] NAMES = {"currency_fold_activity_layout", "country_item_layout",
            "currency_search_layout"};

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (layoutId == R.layout.currency_fold_activity_layout && "layout/currency_fold_activity_layout_0".equals(tag)) {
            return new FoldActivityBindingImpl(component, view);
        }
        if (layoutId == R.layout.country_item_layout && "layout/country_item_layout_0".equals(tag)) {
            return new CurrencyFragmentBindingImpl(component, view);
        }
        if (layoutId == R.layout.currency_search_layout && "layout/currency_search_layout_0".equals(tag)) {
            return new CurrencySearchBindingImpl(component, view);
        }
        // The id belongs to one of these layouts but the root's tag did not match, for example a
        // root tagged for another layout. A known layout with a wrong tag throws instead of
        // returning null.
        for (int i = 0; i < LAYOUTS.length; i++) {
            if (LAYOUTS[i] == layoutId) {
                throw new IllegalArgumentException("The tag for " + NAMES[i] + " is invalid. Received: " + tag);
            }
        }
        // Null for a layout id this mapper does not know.
        return null;
    }

    /** No layout of the app has a merge root. */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        for (int i = 0; i < NAMES.length; i++) {
            // For example, "layout/country_item_layout_0" yields R.layout.country_item_layout. Any
            // other tag, including null, falls through to 0.
            if (("layout/" + NAMES[i] + "_0").equals(tag)) {
                return LAYOUTS[i];
            }
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Maps each BR id to its variable name; an id not listed in BR gives null.
        switch (id) {
            case BR._all:
                return "_all";
            case BR.activity:
                return "activity";
            case BR.currencyEntry:
                return "currencyEntry";
            case BR.searchViewModel:
                return "searchViewModel";
            case BR.viewModel:
                return "viewModel";
            default:
                return null;
        }
    }
}
