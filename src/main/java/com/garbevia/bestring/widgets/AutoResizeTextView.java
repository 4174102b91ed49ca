/*
 * Each constructor calls the superclass first and then turns on uniform auto-size, so the view
 * behaves the same whether made in code or inflated from XML.
 */
package com.garbevia.bestring.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A text view whose text size shrinks so that long text (i.e. an order note) fits its bounds. The
 * view needs a fixed or weighted size in the layout for the text to be resized.
 */
public class AutoResizeTextView extends AppCompatTextView {

    public AutoResizeTextView(Context context) {
        super(context);
        // Uniform mode scales the text within the default minimum and maximum sizes; without this
        // call the text keeps its fixed size.
        setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
