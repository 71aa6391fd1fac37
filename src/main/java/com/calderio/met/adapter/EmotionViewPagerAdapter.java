/*
 * Splits the emotion table into ViewPager pages of up to 20 icons, each page a grid plus a delete
 * button. All page views are inflated once in the constructor and then added to and removed from
 * the pager as it needs them. Taps on an icon or on a delete button go to the single
 * OnClickEmotionListener. setListener must be called before the first tap, because neither click
 * handler checks the listener for null.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.model.EmotionModel;
import com.calderio.met.utils.EmotionUtil;

import java.util.ArrayList;
import java.util.List;

public class EmotionViewPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private Context mContext;
    private List<View> pagerlist;

    public OnClickEmotionListener listener;

    public EmotionViewPagerAdapter(Context mContext) {
        this.mContext = mContext;
        initData();
    }

    /**
     * A page is closed at each multiple of 20 before that index's item is added, and after the
     * last item. With 45 emotions this gives pages of 0–19, 20–39 and 40–44, so 3 pages. With 20
     * it gives 1 page, with 21 it gives 2 pages, the second holding one icon, and an empty table
     * gives none.
     */
    private void initData() {
        pagerlist = new ArrayList<View>();
        List<EmotionModel> pageEmotions = null;
        for (int i = 0; i < EmotionUtil.emoArr.length; i++) {
            if (i == 0) {
                pageEmotions = new ArrayList<EmotionModel>();
            }
            if (i % 20 == 0 && i != 0) {
                View v = View.inflate(mContext, R.layout.viewpager_item_emotions,
                        null);
                v.findViewById(R.id.del_emotion).setOnClickListener(this);
                GridView gv = (GridView) v.findViewById(R.id.gv_emotions);
                GridDAdapter adapter = new GridDAdapter(mContext, pageEmotions);
                gv.setAdapter(adapter);
                pagerlist.add(v);
                pageEmotions = new ArrayList<EmotionModel>();
            }
            pageEmotions.add(EmotionUtil.emoArr[i]);
            if (i == EmotionUtil.emoArr.length - 1) {
                View v = View.inflate(mContext, R.layout.viewpager_item_emotions,
                        null);
                v.findViewById(R.id.del_emotion).setOnClickListener(this);
                GridView gv = (GridView) v.findViewById(R.id.gv_emotions);
                GridDAdapter adapter = new GridDAdapter(mContext, pageEmotions);
                gv.setAdapter(adapter);
                pagerlist.add(v);
            }
        }
    }

    @Override
    public int getCount() {
        return pagerlist.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the cached view, not the passed object, which is the same view because
        // instantiateItem returns it. The view stays in pagerlist for reuse.
        container.removeView(pagerlist.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pagerlist.get(position));
        return pagerlist.get(position);
    }

    private class GridDAdapter extends CommonBaseAdater<EmotionModel> {
        private List<EmotionModel> list;

        public GridDAdapter(Context context, List<EmotionModel> data) {
            super(context, data);
            this.mContext = context;
            this.list = data;
            setResource(R.layout.gv_item_emotion);
        }

        @Override
        public void convert(CommonBaseViewHolder holder, final EmotionModel bean) {
            ImageView emo = holder.getView(R.id.img_emotion);
            String emotionName = bean.name;
            // Removes the first two characters and the last one from the name before the bitmap
            // lookup. A 6-character name keeps indices 2 to 4. Any name shorter than 3 characters
            // throws here.
            emotionName = emotionName.substring(2, emotionName.length() - 1);
            emo.setImageBitmap(EmotionUtil.getBitmapByEmotionName(mContext, emotionName));
                if (holder.getmConvertView() != null) {
                    // A new listener is set on every bind, so a recycled cell always reports the
                    // emotion it shows now.
                    holder.getmConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.OnClickEmotion(bean);
                        }
                    });
                }
        }
    }

    public void setListener(OnClickEmotionListener listener) {
        this.listener = listener;
    }

    public interface OnClickEmotionListener {
        void OnClickEmotion(EmotionModel emotion);
        void onDelClickListener();
    }

    @Override
    public void onClick(View v) {
        // Every page's delete button shares this handler, so a tap reports the same event
        // whichever page it is on.
        if (v.getId() == R.id.del_emotion) {
            listener.onDelClickListener();
        }
    }
}
