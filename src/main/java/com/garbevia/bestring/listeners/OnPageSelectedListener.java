/*
 * Callback interface that receives the Category of the page just selected.
 */
package com.garbevia.bestring.listeners;

import com.garbevia.bestring.models.Category;

public interface OnPageSelectedListener {
    public void onPageSelected(Category category);
}
