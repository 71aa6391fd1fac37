package com.calderio.met.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.calderio.met.R;

/**
 * Supplies the four guide pages for a ViewPager. Each page is inflated once in the constructor
 * with its background image and reused as the pager adds and removes it.
 */
public class GuidePagerAdapter extends PagerAdapter {
    private Context mContext;
    private static int[] sourceArr = new int[] {R.mipmap.bg_guide_01, R.mipmap.bg_guide_02, R.mipmap.bg_guide_03, R.mipmap.bg_guide_04};
    /**
     * Must have the same length as sourceArr, because the constructor indexes sourceArr by this
     * array's positions.
     */
    private View[] viewArr = new View[4];

    public GuidePagerAdapter(Context mContext) {
        this.mContext = mContext;
        for (int i = 0; i < viewArr.length; i++) {
            View v = View.inflate(mContext, R.layout.viewpager_item_guide, null);
            v.findViewById(R.id.itemView).setBackgroundResource(sourceArr[i]);
            viewArr[i] = v;
        }
    }

    @Override
    public int getCount() {
        return viewArr.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns the same view object it adds, which is what makes the identity check in
        // isViewFromObject match.
        container.addView(viewArr[position]);
        return viewArr[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewArr[position]);
    }
}
