// Stand-in for ren.solid.skinloader.base.SkinBaseDialog of the "skinloader" skin-changing library
// (not served by any registry): a plain Dialog with the same constructor, without skin switching.
package ren.solid.skinloader.base;

import android.app.Dialog;
import android.content.Context;

public class SkinBaseDialog extends Dialog {
    public SkinBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
