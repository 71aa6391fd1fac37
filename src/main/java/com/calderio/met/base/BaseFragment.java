/*
 * A fragment base class that splits the lifecycle into hooks. onCreate caches the host activity
 * and calls getParams. onCreateView builds the view through the abstract initViews and then calls
 * initListener. onActivityCreated calls initData.
 */
package com.calderio.met.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment implements View.OnClickListener{

    protected Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        getParams();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are ignored, so initViews inflates on its own; listeners come
        // second so the views they bind already exist.
        View view = initViews();
        initListener();
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    protected void initListener(){}

    protected  void initData(){}

    /**
     * 子类可以复写父类的该方法获取数据
     */
    protected void getParams(){

    }

    /**
     * 初始化View
     */
    protected abstract View initViews();

}
