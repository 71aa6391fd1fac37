/*
 * Fills one single-text row per distance string, using the shared CommonBaseAdater row recycling.
 */
package com.calderio.met.adapter;

import android.content.Context;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;

import java.util.List;

/**
 * 距离选择弹窗的列表适配器
 * One centred row per distance value ("10km" ... "500m").
 */
public class PopWindowDistanceSelectAdapter extends CommonBaseAdater<String> {

    public PopWindowDistanceSelectAdapter(Context context, List<String> datas) {
        super(context, datas);
        setResource(R.layout.list_item_distance_select);
    }

    @Override
    public void convert(CommonBaseViewHolder holder, String bean) {
        holder.setText(R.id.tv_distance_value, bean);
    }
}
