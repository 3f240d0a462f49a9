package com.calvilio.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * A number that counts up or down to a new value.
 */
public class TV_Anim_AvenirLight extends AppCompatTextView {
    ValueAnimator animator;

    public TV_Anim_AvenirLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TV_AvenirBook.font(context, "fonts/Avenir-Light.ttf"));
    }

    /**
     * Counts from one number to the other in a second; a value with a decimal point shows two
     * decimals. Text that is no number counts as 0.
     */
    public void setNumberString(String from, String to) {
        final DecimalFormat format = new DecimalFormat(to.contains(".") ? "#,##0.00" : "#,##0");
        final BigDecimal start = toNumber(from);
        final BigDecimal end = toNumber(to);
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                BigDecimal step = end.subtract(start).multiply(BigDecimal.valueOf(animation.getAnimatedFraction()));
                setText(format.format(animation.getAnimatedFraction() < 1f ? start.add(step) : end));
            }
        });
        animator.start();
    }

    static BigDecimal toNumber(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
