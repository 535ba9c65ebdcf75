// Stand-in for the vendor bottom-sheet library's sheet activity: an activity whose content sits at the
// bottom of a dimmed window, under a title, and closes on a tap outside it. The vendor sheet can also be
// dragged and collapsed; this one neither drags nor collapses, so isDraggable and isCollapsible only answer.
package com.transsion.widgetsbottomsheet.bottomsheet;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public abstract class OSBaseBottomSheetDialog extends AppCompatActivity {
    /** The sheet: its title over the content. */
    public static class Sheet {
        private final TextView title;

        Sheet(TextView title) {
            this.title = title;
        }

        public Sheet setTitle(int titleId) {
            title.setText(titleId);
            title.setVisibility(View.VISIBLE);
            return this;
        }
    }

    /** Makes the content and hands it to setContentLayout; called from onCreate. */
    protected abstract void initContentView();

    public boolean isDraggable() {
        return true;
    }

    public boolean isCollapsible() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initContentView();
    }

    public Sheet setContentLayout(View content) {
        FrameLayout window = new FrameLayout(this);
        window.setBackgroundColor(0x66000000);
        window.setOnClickListener(v -> dismissDialog());
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setClickable(true);
        TypedValue background = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        sheet.setBackgroundColor(background.data);
        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding / 2);
        title.setVisibility(View.GONE);
        sheet.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        sheet.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        window.addView(sheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(window);
        return new Sheet(title);
    }

    public void dismissDialog() {
        finish();
    }
}
