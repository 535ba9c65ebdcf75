// Stand-in for the vendor widget library's damping layout, a container that springs back when its content
// is pulled past an end: here a plain container.
package com.transsion.widgetslib.view.damping;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OSDampingLayout extends FrameLayout {
    public OSDampingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
