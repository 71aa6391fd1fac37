package com.calderio.met.adapter;

import android.content.Context;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.utils.SharedPreferencedUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择弹窗的城市网格适配器
 * One cell per city name. In the hot-city grid (tag "hotadaptertag") the first cell shows the city
 * of the user's own location instead of its list value.
 */
public class PopWindowSearchCityAdapter extends CommonBaseAdater<String> {

    private static final String HOT_ADAPTER_TAG = "hotadaptertag";

    private boolean isHotAdapter = false;

    public PopWindowSearchCityAdapter(Context context, List<String> datas) {
        // The recent-city list is null when no city was chosen yet.
        super(context, datas == null ? new ArrayList<String>() : datas);
        setResource(R.layout.gridview_item_city);
    }

    public PopWindowSearchCityAdapter(Context context, List<String> datas, String tag) {
        this(context, datas);
        isHotAdapter = HOT_ADAPTER_TAG.equals(tag);
    }

    @Override
    public void convert(CommonBaseViewHolder holder, String bean) {
        TextView tv_city = holder.getView(R.id.tv_city_cell);
        if (isHotAdapter && holder.getmPosition() == 0) {
            String localCity = SharedPreferencedUtils.getString(mContext, "city");
            tv_city.setText(localCity == null ? mContext.getString(R.string.ns_locating) : localCity);
            tv_city.setTextColor(mContext.getResources().getColor(R.color.ns_accent));
        } else {
            // Names longer than 4 characters are cut for the grid: "乌鲁木齐市" shows "乌鲁木齐..".
            tv_city.setText(bean.length() > 4 ? bean.substring(0, 4) + ".." : bean);
            tv_city.setTextColor(mContext.getResources().getColor(R.color.ns_text_dark));
        }
    }
}
