// Stand-in for the vendor widget library's search bar: a search field, its first child.
package com.transsion.widgetslib.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SearchBar extends LinearLayout {
    private final EditText editText;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return editText;
    }

    /** Shows the query; the stand-in has no submit action, so submit has no effect. */
    public void setQuery(CharSequence query, boolean submit) {
        editText.setText(query);
    }

    public void setHint(int hintId) {
        editText.setHint(hintId);
    }
}
