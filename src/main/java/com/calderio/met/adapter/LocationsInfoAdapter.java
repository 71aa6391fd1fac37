/*
 * Binds address rows for choosing a location: keyAdress on one line, and city followed directly by
 * district on the other with no separator, e.g. city A and district B show as AB.
 */
package com.calderio.met.adapter;

import android.content.Context;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.model.AddressModel;

import java.util.List;

public class LocationsInfoAdapter extends CommonBaseAdater<AddressModel> {

    public LocationsInfoAdapter(Context context, List<AddressModel> datas) {
        super(context, datas);

        setResource(R.layout.list_item_location_choose);

    }

    @Override
    public void convert(CommonBaseViewHolder holder, AddressModel bean) {

        holder.setText(R.id.tv_address, bean.keyAdress)
                .setText(R.id.tv_city_district, bean.city + bean.district);
    }

    @Override
    public void updateDatas(List<AddressModel> datas) {
        // After the base class update, this keeps the new list in mDatas and refreshes the view.
        super.updateDatas(datas);
        mDatas = datas;

        notifyDataSetChanged();
    }
}
