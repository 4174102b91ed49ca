/*
 * Finds a past order payment row's type and amount views by id and stores them in the holder;
 * unbind releases them. Both must be TextViews in the row layout, or construction throws.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds the type and amount views of a PastOrderPaymentsAdapter payment row; unbind() clears
 * them.
 */
public class PastOrderPaymentsAdapter$ViewHolder_ViewBinding implements Unbinder {
    /**
     * Kept only until unbind.
     */
    private PastOrderPaymentsAdapter.ViewHolder target;

    public PastOrderPaymentsAdapter$ViewHolder_ViewBinding(PastOrderPaymentsAdapter.ViewHolder target, View source) {
        this.target = target;

        target.mTypeView = Utils.findRequiredViewAsType(source, R.id.type, "field 'mTypeView'", TextView.class);
        target.mAmountView = Utils.findRequiredViewAsType(source, R.id.amount, "field 'mAmountView'", TextView.class);
    }

    @Override
    public void unbind() {
        PastOrderPaymentsAdapter.ViewHolder target = this.target;
        // Each binding can be unbound once, because target is null after the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTypeView = null;
        target.mAmountView = null;
    }
}
