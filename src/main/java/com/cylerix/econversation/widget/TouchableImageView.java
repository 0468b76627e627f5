/*
 * Darkens an image view while it is pressed. On touch down it lays a translucent black color
 * filter over the drawable, and on release or cancel it clears the filter. Every event is then
 * handed to the superclass.
 */
package com.cylerix.econversation.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An ImageView which changes its colour filter on tap.
 */
public class TouchableImageView extends AppCompatImageView {

    public TouchableImageView(Context context) {
        super(context);
    }

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If no drawable is set, getDrawable returns null and the resulting exception is caught
        // here.
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 0x77000000 is ARGB black at alpha 0x77, which is 119 of 255 or about 47%.
                    // SRC_ATOP paints it only over the drawable's opaque pixels.
                    this.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.getDrawable().clearColorFilter();
                    invalidate();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // do nothing
        }
        return super.onTouchEvent(event);
    }

}
