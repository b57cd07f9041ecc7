/*
 * Lets the ImageView measure normally, then forces equal width and height.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView as high as it is wide. Given a fixed height (a weighted row), it takes the largest
 * square that fits.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = getMeasuredWidth();
        // Only an exact height can shrink the size. For example, a width of 300 in a row fixed at
        // 200 high becomes 200 by 200, while a wrap_content height leaves it at 300 by 300.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            size = Math.min(size, getMeasuredHeight());
        setMeasuredDimension(size, size);
    }
}
