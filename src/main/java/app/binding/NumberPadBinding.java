/*
 * View binding for a number pad whose fourteen buttons are inflated straight into a
 * caller-supplied parent. inflate attaches the layout to that parent and then binds the parent
 * itself, so getRoot returns the caller's ViewGroup rather than a new view. bind finds each digit
 * button and the double-zero, backspace, clear and decimal buttons by ID below the root and stops
 * with an exception at the first one missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.transsion.calculator.FoldButton;
import com.transsion.calculator.FoldImageButton;
import com.transsion.calculator.R;

/**
 * View binding for the number_pad_view layout.
 */
public final class NumberPadBinding implements ViewBinding {

  /**
   * Digit buttons button0 to button9 come from IDs btn0 to btn9 and are all required; bind throws
   * when any is absent.
   */
  public final FoldButton button0;

  /**
   * A separate button with its own ID, not a second reference to button0.
   */
  public final FoldButton button00;

  public final FoldButton button1;

  public final FoldButton button2;

  public final FoldButton button3;

  public final FoldButton button4;

  public final FoldButton button5;

  public final FoldButton button6;

  public final FoldButton button7;

  public final FoldButton button8;

  public final FoldButton button9;

  /**
   * Backspace and clear are FoldImageButton, unlike the other twelve buttons, which are
   * FoldButton.
   */
  public final FoldImageButton backspaceButton;

  public final FoldImageButton clearButton;

  public final FoldButton decimalButton;

  /**
   * Constructor arguments follow the field order; bind passes the views in that same order, so
   * reordering one side without the other would swap buttons of the same type.
   */
  private NumberPadBinding(View rootView, FoldButton button0, FoldButton button00,
      FoldButton button1, FoldButton button2, FoldButton button3, FoldButton button4,
      FoldButton button5, FoldButton button6, FoldButton button7, FoldButton button8,
      FoldButton button9, FoldImageButton backspaceButton, FoldImageButton clearButton,
      FoldButton decimalButton) {
    this.rootView = rootView;
    this.button0 = button0;
    this.button00 = button00;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.button4 = button4;
    this.button5 = button5;
    this.button6 = button6;
    this.button7 = button7;
    this.button8 = button8;
    this.button9 = button9;
    this.backspaceButton = backspaceButton;
    this.clearButton = clearButton;
    this.decimalButton = decimalButton;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout into the given parent and binds it.
   *
   * @param inflater The LayoutInflater to use to inflate this view.
   * @param parent The parent the layout is merged into.
   *
   * @return The binding object corresponding to the layout being inflated.
   */
  public static NumberPadBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    // Checked up front because the parent is both where the views go and the view that bind
    // searches.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent when parent is not null.
    inflater.inflate(R.layout.number_pad_view, parent);
    // Binding the parent, not the returned view, means every button must be a descendant of
    // parent.
    return bind(parent);
  }

  /**
   * Binds an already inflated view.
   *
   * @param view The root view of the layout.
   *
   * @return The binding object corresponding to the view passed in.
   * @throws NullPointerException if a required child view is missing.
   */
  public static NumberPadBinding bind(View view) {
    // Each lookup searches below the root by ID; the generic return is cast to the declared type,
    // so a view of another class under that ID throws ClassCastException.
    int id = R.id.btn0;
    FoldButton button0 = ViewBindings.findChildViewById(view, id);
    if (button0 == null) {
      // getResourceName turns the numeric ID into its resource name for the exception message.
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn00;
    FoldButton button00 = ViewBindings.findChildViewById(view, id);
    if (button00 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn1;
    FoldButton button1 = ViewBindings.findChildViewById(view, id);
    if (button1 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn2;
    FoldButton button2 = ViewBindings.findChildViewById(view, id);
    if (button2 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn3;
    FoldButton button3 = ViewBindings.findChildViewById(view, id);
    if (button3 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn4;
    FoldButton button4 = ViewBindings.findChildViewById(view, id);
    if (button4 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn5;
    FoldButton button5 = ViewBindings.findChildViewById(view, id);
    if (button5 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn6;
    FoldButton button6 = ViewBindings.findChildViewById(view, id);
    if (button6 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn7;
    FoldButton button7 = ViewBindings.findChildViewById(view, id);
    if (button7 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn8;
    FoldButton button8 = ViewBindings.findChildViewById(view, id);
    if (button8 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btn9;
    FoldButton button9 = ViewBindings.findChildViewById(view, id);
    if (button9 == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    // From here the lookups target FoldImageButton; the decimal button below goes back to
    // FoldButton.
    id = R.id.btnBackspace;
    FoldImageButton backspaceButton = ViewBindings.findChildViewById(view, id);
    if (backspaceButton == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    id = R.id.btnClear;
    FoldImageButton clearButton = ViewBindings.findChildViewById(view, id);
    if (clearButton == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    // Last lookup; reaching the return means all fourteen buttons were found.
    id = R.id.btnDecimal;
    FoldButton decimalButton = ViewBindings.findChildViewById(view, id);
    if (decimalButton == null) {
      String reflectId = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + reflectId);
    }
    // The view passed in becomes rootView unchanged; after inflate it is the caller's parent.
    return new NumberPadBinding(view, button0, button00, button1, button2, button3, button4, button5, button6, button7, button8, button9, backspaceButton, clearButton, decimalButton);
  }

  /**
   * Typed as View, not a concrete layout class, because the root is whatever view was passed to
   * bind.
   */
  private final View rootView;

}
