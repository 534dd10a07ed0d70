package net.zenritra.beatplayer.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn rotated, with 0 at the bottom. The listener is kept here rather than in the
 * SeekBar, so that setProgress always reports to it (fromUser=false) and drags report fromUser=true.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        update(progress, false);
    }

    private void update(int progress, boolean fromUser) {
        super.setProgress(progress);
        // Moves the thumb to the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (mListener != null) mListener.onProgressChanged(this, getProgress(), fromUser);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onStartTrackingTouch(this);
                // falls through: the touch point sets the progress
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                update(getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                if (event.getAction() != MotionEvent.ACTION_UP) break;
                // falls through: a lift ends tracking
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }
}
