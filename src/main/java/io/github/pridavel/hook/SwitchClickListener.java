/*
 * Click listener that forwards each click to one of three XhsOverlayRenderer handlers chosen by
 * kind, passing the stored target and the clicked view.
 */
package io.github.pridavel.hook;

import android.app.Dialog;
import android.view.View;

public final class SwitchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public SwitchClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 and 1 need a Dialog target and any other kind an XhsOverlayRenderer; a mismatch
        // throws ClassCastException on click, not at construction.
        switch (this.kind) {
            case 0:
                XhsOverlayRenderer.onPickerCancelClicked((Dialog) this.target, view);
                return;
            case 1:
                XhsOverlayRenderer.onEarlyEndKeepClicked((Dialog) this.target, view);
                return;
            default:
                XhsOverlayRenderer.onOverlayButtonClicked((XhsOverlayRenderer) this.target, view);
                return;
        }
    }
}
