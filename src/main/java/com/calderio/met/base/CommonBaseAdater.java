package com.calderio.met.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A single-layout adapter: rows are recycled through CommonBaseViewHolder and each subclass fills
 * a row in convert. The data list is kept by reference, so callers may change it and then call
 * notifyDataSetChanged.
 */
public abstract class CommonBaseAdater<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;
    private int layoutId;

    public CommonBaseAdater(Context ctx, List<T> datas) {
        this.mContext = ctx;
        this.mDatas = datas;
    }

    /**
     * The layout inflated for each row.
     */
    public void setResource(int layoutId) {
        this.layoutId = layoutId;
    }

    public void updateDatas(List<T> datas) {
        mDatas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonBaseViewHolder holder = CommonBaseViewHolder.getViewHolder(mContext, convertView,
                position, layoutId, parent);
        convert(holder, getItem(position));
        return holder.getmConvertView();
    }

    public abstract void convert(CommonBaseViewHolder holder, T bean);
}
