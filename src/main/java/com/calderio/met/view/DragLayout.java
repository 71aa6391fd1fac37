package com.calderio.met.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 左滑菜单布局
 * The first child is the menu, the second the main content, which lies on top of it. open() slides
 * the main content right to uncover the menu and close() slides it back. The layout takes no drag
 * gestures of its own, so drags over the map in the main content stay with the map; MyRelativeLayout
 * closes the menu when the uncovered part of the main content is tapped.
 */
public class DragLayout extends FrameLayout {

    /** Share of the width the main content moves right when the menu is open. */
    private static final float RANGE_PERCENT = 0.7f;
    private static final long DURATION = 300;

    private Status status = Status.Close;
    private DragListener dragListener;
    private ValueAnimator animator;

    public enum Status {
        Drag, Open, Close
    }

    public interface DragListener {
        void onOpen();

        void onClose();

        void onDrag(float percent);
    }

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public Status getStatus() {
        return status;
    }

    public void open() {
        open(true);
    }

    public void open(boolean animate) {
        slideTo(1f, animate);
    }

    public void close() {
        close(true);
    }

    public void close(boolean animate) {
        slideTo(0f, animate);
    }

    private View getMainContent() {
        return getChildAt(getChildCount() - 1);
    }

    private int getRange() {
        return (int) (getWidth() * RANGE_PERCENT);
    }

    private void slideTo(float target, boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        float current = getRange() == 0 ? 0f : getMainContent().getTranslationX() / getRange();
        if (!animate || current == target) {
            setPercent(target);
            return;
        }
        animator = ValueAnimator.ofFloat(current, target);
        animator.setDuration((long) (DURATION * Math.abs(target - current)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPercent((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    setPercent((Float) ((ValueAnimator) animation).getAnimatedValue());
                }
            }
        });
        animator.start();
    }

    /**
     * Places the main content at percent (0 closed, 1 open) of the range and reports the change.
     */
    private void setPercent(float percent) {
        getMainContent().setTranslationX(getRange() * percent);
        Status last = status;
        if (percent <= 0f) {
            status = Status.Close;
        } else if (percent >= 1f) {
            status = Status.Open;
        } else {
            status = Status.Drag;
        }
        if (dragListener == null) {
            return;
        }
        dragListener.onDrag(percent);
        if (last != status) {
            if (status == Status.Close) {
                dragListener.onClose();
            } else if (status == Status.Open) {
                dragListener.onOpen();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps an open menu open at the new width.
        if (getChildCount() > 0 && status == Status.Open) {
            getMainContent().setTranslationX(getRange());
        }
    }
}
