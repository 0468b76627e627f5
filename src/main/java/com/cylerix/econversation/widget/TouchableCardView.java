/*
 * Gives a card view press feedback. On touch down its background switches to the primary color,
 * and on release or cancel it returns to white. Each event is then passed to CardView's own touch
 * handling, which still processes clicks.
 */
package com.cylerix.econversation.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cylerix.econversation.R;

/**
 * A CardView which changes its background color on tap.
 */
public class TouchableCardView extends CardView {

    public TouchableCardView(Context context) {
        super(context);
    }

    public TouchableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any exception from the color lookup or redraw is swallowed, so the event still reaches
        // the superclass.
        try {
            // getAction is not masked, so secondary-pointer events fall to the default branch and
            // leave the color unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                // Cancel is treated like up, so a gesture taken over by a parent does not leave
                // the card in the pressed color.
                case MotionEvent.ACTION_CANCEL:
                    this.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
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
