/*
 * Holds typed references to the views of the unit converter activity layout, so callers do not
 * have to repeat lookups. Both inflate methods create the layout, add it to a parent only on
 * request, and pass the root to bind. bind looks up each required child by ID, wraps the included
 * toolbar in its own binding, and builds the instance. The fields are final and set once in the
 * private constructor, so a binding reflects the view tree only as it was when bind ran.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.transsion.calculator.R;
import com.transsion.calculator.converter.NumberPadView;

/**
 * A {@link ViewBinding} implementation for
 * {@code R.layout.activity_unit_converter}
 */
public final class ActivityUnitConverterBinding implements ViewBinding {
  /**
   * Root of the layout and the value returned by getRoot; the same object is also exposed as
   * mConstraintLayout2.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View converterNumberBoard;

  @NonNull
  public final ImageView mLCounterTab;

  @NonNull
  public final NumberPadView numberPad;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * Nested binding for the included toolbar, built by ToolbarBinding.bind on the toolbar view
   * instead of holding the raw view.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final ConstraintLayout mConstraintLayout2;

  @NonNull
  public final ViewPager2 viewPager;

  private ActivityUnitConverterBinding(@NonNull ConstraintLayout rootView,
      @NonNull View converterNumberBoard, @NonNull ImageView mLCounterTab,
      @NonNull NumberPadView numberPad, @NonNull TabLayout tabLayout,
      @NonNull ToolbarBinding toolbar, @NonNull ConstraintLayout mConstraintLayout2,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.converterNumberBoard = converterNumberBoard;
    this.mLCounterTab = mLCounterTab;
    this.numberPad = numberPad;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.mConstraintLayout2 = mConstraintLayout2;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUnitConverterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so no parent layout params are applied to the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUnitConverterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes attachToParent as false so the parent still supplies layout params, then adds the
    // view by hand only when asked.
    View root = inflater.inflate(R.layout.activity_unit_converter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUnitConverterBinding bind(@NonNull View rootView) {
    // Each step overwrites this before its lookup, so after a break it holds exactly the ID of the
    // view that was not found.
    int id;
    missingId: {
      id = R.id.converter_number_board;
      View converterNumberBoard = ViewBindings.findChildViewById(rootView, id);
      if (converterNumberBoard == null) {
        break missingId;
      }

      id = R.id.moonlayer_tab;
      ImageView mLCounterTab = ViewBindings.findChildViewById(rootView, id);
      if (mLCounterTab == null) {
        break missingId;
      }

      id = R.id.numberPad;
      NumberPadView numberPad = ViewBindings.findChildViewById(rootView, id);
      if (numberPad == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root itself must be a ConstraintLayout; any other root type fails here with a
      // ClassCastException rather than with the missing-view error.
      ConstraintLayout mConstraintLayout2 = (ConstraintLayout) rootView;

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new ActivityUnitConverterBinding((ConstraintLayout) rootView, converterNumberBoard,
          mLCounterTab, numberPad, tabLayout, binding_toolbar, mConstraintLayout2, viewPager);
    }
    // Reached only through a break; turns the failing ID into its resource name, so a missing
    // view_pager produces a message ending in that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
