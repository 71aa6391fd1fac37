/*
 * Binds a list of city names, given as CharSequence so they can carry styling, into the
 * searched-city row layout, one text view per row.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;

import java.util.List;

public class CityListAdapter extends CommonBaseAdater<CharSequence> {

    public CityListAdapter(Context ctx, List<CharSequence> cityList) {
        super(ctx, cityList);
        setResource(R.layout.list_item_city_searched);
    }


    /**
     * Passing a CharSequence keeps any spans, such as highlighted matches, when the row's text is
     * set.
     */
    @Override
    public void convert(CommonBaseViewHolder holder, CharSequence bean) {
        ((TextView) holder.getView(R.id.tv_city_name)).setText(bean);
    }
}
