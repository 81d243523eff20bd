/*
 * Holds the seven values the duration-confirm handler needs and, on each click, passes all of them
 * plus the clicked view to XhsOverlayRenderer.onDurationConfirmClicked. The listener keeps no
 * state of its own beyond these final fields.
 */
package io.github.pridavel.hook;

import kotlin.jvm.internal.Ref;
import java.util.function.IntConsumer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

public final class OverlayClickListener implements View.OnClickListener {
    public final Ref.IntRef model;
    public final EditText input;
    public final Ref.ObjectRef<IntConsumer> callback;
    public final int mode;
    public final Dialog dialog;
    public final XhsOverlayRenderer renderer;
    public final Activity activity;

    /**
     * Fields are stored as given; the dialog, renderer and activity stay referenced for as long as
     * this listener is reachable.
     */
    public OverlayClickListener(
            Ref.IntRef model,
            EditText input,
            Ref.ObjectRef<IntConsumer> callback,
            int mode,
            Dialog dialog,
            XhsOverlayRenderer renderer,
            Activity activity) {
        this.model = model;
        this.input = input;
        this.callback = callback;
        this.mode = mode;
        this.dialog = dialog;
        this.renderer = renderer;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        XhsOverlayRenderer.onDurationConfirmClicked(
                model, input, callback, mode, dialog, renderer, activity, v);
    }
}
