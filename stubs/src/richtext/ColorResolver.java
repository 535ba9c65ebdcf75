// Stand-in for the vendor rich-text helper: the text as a Spanned, with no styling of its own.
package richtext;

import android.text.SpannableString;
import android.text.Spanned;

public class ColorResolver {
    public static Spanned toSpanned(String text) {
        return new SpannableString(text);
    }
}
