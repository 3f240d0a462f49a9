package com.calvilio.ui.FontAwesome;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.calvilio.ui.TV_AvenirBook;

/**
 * Text drawn in the FontAwesome icon font, so a glyph code such as "\uf044" shows as its icon.
 */
public class TextAwesome extends AppCompatTextView {

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TV_AvenirBook.font(context, "fonts/fontawesome-webfont.ttf"));
    }
}
