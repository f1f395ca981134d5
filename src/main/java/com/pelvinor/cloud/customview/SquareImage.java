/*
 * An ImageView that always measures itself square by passing one measure spec for both dimensions.
 * shortEdge picks which spec is used.
 */
package com.pelvinor.cloud.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImage extends ImageView {
    /**
     * False by default and changed only through setShortEdge.
     */
    private boolean shortEdge = false;

    public SquareImage(Context context) {
        super(context);
    }

    public SquareImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Measures as a square: on the width, or on the measure spec of the smaller size when shortEdge is set
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (shortEdge) {
            // Compares only the sizes, not the modes. With width 400 and height 300 the height
            // spec is used for both; equal sizes use the width.
            if (MeasureSpec.getSize(heightMeasureSpec) < MeasureSpec.getSize(widthMeasureSpec)) {
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    /**
     * Does not request a new layout, so the change shows on the next measure pass.
     */
    public void setShortEdge(boolean shortEdge) {
        this.shortEdge = shortEdge;
    }
}
