/*
 * Enlarges an image view while it is pressed. Touch down starts a 100 ms animation that scales it
 * from 1.0 to 1.2 on both axes. Up or cancel animates it back from 1.2 to 1.0, and events then go
 * to the superclass.
 */
package com.cylerix.econversation.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.ScaleAnimation;

/**
 * An ImageView which changes its scale on tap.
 */
public class TouchableImageView2 extends AppCompatImageView {

    public TouchableImageView2(Context context) {
        super(context);
    }

    public TouchableImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Pivot (0,0) is the top-left corner, so the view grows right and down. A
                // 100-pixel-wide view is drawn 120 pixels wide.
                ScaleAnimation animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, 0f, 0f);
                animation.setDuration(100);
                // Fill-after holds the 1.2 scale after the animation ends. This changes only the
                // drawing, not the layout bounds.
                animation.setFillAfter(true);
                this.startAnimation(animation);

                break;
            }
            case MotionEvent.ACTION_UP: {
                // This always starts from 1.2, so a release that comes mid-grow jumps to full size
                // before shrinking.
                ScaleAnimation animation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, 0f, 0f);
                animation.setDuration(100);
                animation.setFillAfter(true);
                this.startAnimation(animation);

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel repeats the up animation, so the view shrinks back when the gesture is
                // taken away.
                ScaleAnimation animation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, 0f, 0f);
                animation.setDuration(100);
                animation.setFillAfter(true);
                this.startAnimation(animation);

                break;
            }
        }

        return super.onTouchEvent(ev);
    }
}
