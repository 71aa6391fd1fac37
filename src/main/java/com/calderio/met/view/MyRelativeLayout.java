package com.calderio.met.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 主界面内容布局
 * The main content of the DragLayout. While the menu is not closed it takes every touch, so the
 * map and buttons beneath are inactive, and a tap closes the menu and tells the host to show its
 * header avatar again. While the menu is closed it is a plain RelativeLayout.
 */
public class MyRelativeLayout extends RelativeLayout {

    private ShowAwatarInterface showAwatarInterface;

    public interface ShowAwatarInterface {
        void showAwatar();
    }

    public MyRelativeLayout(Context context) {
        super(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setShowAwatarInterface(ShowAwatarInterface showAwatarInterface) {
        this.showAwatarInterface = showAwatarInterface;
    }

    private DragLayout getDragLayout() {
        if (getParent() instanceof DragLayout) {
            return (DragLayout) getParent();
        }
        return null;
    }

    private boolean isMenuShown() {
        DragLayout dragLayout = getDragLayout();
        return dragLayout != null && dragLayout.getStatus() != DragLayout.Status.Close;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isMenuShown()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isMenuShown()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                getDragLayout().close(true);
                if (showAwatarInterface != null) {
                    showAwatarInterface.showAwatar();
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
