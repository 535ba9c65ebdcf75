// Stand-in for the vendor widget library's bottom-sheet interpolator (anim.OSBSInterpolator), which is not
// published: an ease-out curve for the sheet container's layout changes.
package anim;

import android.view.animation.PathInterpolator;

public class OSBSInterpolator extends PathInterpolator {
    public OSBSInterpolator() {
        super(0.2f, 0f, 0.1f, 1f);
    }
}
