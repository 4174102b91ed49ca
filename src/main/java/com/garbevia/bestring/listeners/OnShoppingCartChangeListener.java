/*
 * Callback with no arguments, fired when the shopping cart changes; listeners must re-read it.
 */
package com.garbevia.bestring.listeners;

public interface OnShoppingCartChangeListener {
    public void onShoppingCartChange();
}
