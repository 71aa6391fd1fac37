package com.calderio.met.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 列表条目中的点赞头像网格
 * It does not scroll: inside a ListView row it grows to the height of all its cells.
 */
public class DynamicImageGridView extends GridView {

    public DynamicImageGridView(Context context) {
        super(context);
    }

    public DynamicImageGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
