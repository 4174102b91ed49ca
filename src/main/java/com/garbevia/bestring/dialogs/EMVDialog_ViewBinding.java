/*
 * Connects an EMVDialog to the views of its inflated layout. The display text, cancel button,
 * image and progress bar go into the dialog's fields. The cancel button is the only view given a
 * click listener, which calls onCancelClick. The constructor is marked for the UI thread. unbind
 * nulls every field and removes the listener, and it may run once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds EMVDialog's views and its cancel handler from the inflated dialog_emv layout; unbind
 * reverses both.
 */
public class EMVDialog_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until the first unbind.
     */
    private EMVDialog target;

    /**
     * Views with a click listener, kept so unbind can remove it.
     */
    private View btnCancelView;

    @UiThread
    public EMVDialog_ViewBinding(final EMVDialog target, View source) {
        this.target = target;

        View view;
        // Every lookup is required: a missing id or a view of another class throws at once,
        // naming the field or method in the message.
        target.displayTextView = Utils.findRequiredViewAsType(source, R.id.display_text, "field 'displayTextView'", TextView.class);
        // One lookup feeds both the negativeButton field and the cancel handler, hence the
        // combined message.
        view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'negativeButton' and method 'onCancelClick'");
        // castView checks that the found view is a Button, and throws naming negativeButton if it
        // is not.
        target.negativeButton = Utils.castView(view, R.id.btn_cancel, "field 'negativeButton'", Button.class);
        btnCancelView = view;
        // Debounced, so taps in quick succession reach onCancelClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCancelClick();
            }
        });
        // The image and the progress bar are only assigned; no listener is attached to either.
        target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        EMVDialog target = this.target;
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // All four fields are nulled so the dialog holds no view after unbind.
        target.displayTextView = null;
        target.negativeButton = null;
        target.imageView = null;
        target.progressBar = null;

        // The cancel button loses its listener, so it cannot call into an unbound dialog.
        btnCancelView.setOnClickListener(null);
        btnCancelView = null;
    }
}
