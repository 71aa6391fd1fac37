/*
 * Shows a list of distance choices in a popup above a given view and reports the picked label to a
 * ControlMainActivityDistanceListState. getIntance keeps one instance per Context; the constructor
 * fills the labels, then builds the list and the window once, so later shows reuse both. A click
 * only does anything when a listener has been set via setStateInterface, and every dismissal,
 * including the one after a pick, calls changeState.
 */
package com.calderio.met.popwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calderio.met.R;
import com.calderio.met.adapter.PopWindowDistanceSelectAdapter;
import com.calderio.met.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class PopwindowDistanceSelectUI implements AdapterView.OnItemClickListener {

    private List<String> mList ;

    private ListView mListView ;

    private Context mContext ;

    private PopupWindow popWin ;

    private static PopwindowDistanceSelectUI currentIntance ;

    //接口，控制主activity中listView的状态
    private ControlMainActivityDistanceListState stateInterface ;

    /**
     * This is a lazily created singleton for one Context: a call with another Context builds a
     * new one, so a later screen never reuses a popup built on an earlier one.
     */
    public static PopwindowDistanceSelectUI getIntance(Context context){
        if (currentIntance == null || currentIntance.mContext != context){
            currentIntance = new PopwindowDistanceSelectUI(context) ;
        }
        return currentIntance ;
    }

    private PopwindowDistanceSelectUI(Context context){
        this.mContext = context ;
        initDatas();
        initView() ;
    }

    /**
     * 初始化数据源
     */
    private void initDatas(){
        // The list order is the adapter's order, so a row's position indexes straight into this
        // list in onItemClick; e.g. position 3 yields "1km".
        mList = new ArrayList<String>();

        mList.add("10km") ;
        mList.add("5km") ;
        mList.add("2km") ;
        mList.add("1km") ;
        mList.add("500m") ;
    }

    /**
     * 初始化View
     */
    private void initView(){
        View view = LayoutInflater.from(mContext).inflate(R.layout.popwindow_distance_select_layout , null) ;
        mListView = (ListView) view.findViewById(R.id.listView_distance_select) ;
        PopWindowDistanceSelectAdapter adapter = new PopWindowDistanceSelectAdapter(mContext , mList);
        mListView.setAdapter(adapter);

        popWin = new PopupWindow(mContext) ;
        popWin.setContentView(view);
        popWin.setWidth(DensityUtils.dp2px(mContext , 83));
        popWin.setHeight(DensityUtils.dp2px(mContext , 230));
        popWin.setFocusable(true);
        popWin.setOutsideTouchable(true);
        // The alpha set below is 100 on the 0 to 255 scale, applied before the drawable is given
        // to the window.
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.bg_gray);
        // 设置PopupWindow背景透明度
        drawable.setAlpha(100);
        popWin.setBackgroundDrawable(drawable);
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, whether from a pick, closeDistancePopWin or a tap
                // outside, so the listener can restore its own state.
                if (stateInterface != null){
                    stateInterface.changeState();
                }

            }
        });

        mListView.setOnItemClickListener(this);
    }

    /**
     * 显示弹出窗口
     * @param v
     */
    public void showDistancePopWin(View v){

        int [] location  = new int[2] ;
        v.getLocationOnScreen(location);
        int x = location[0] ;
        // Subtracting the fixed 230dp height puts the popup's bottom edge at the top of v, so the
        // list opens upward from the anchor.
        int y = location[1] - popWin.getHeight();

        popWin.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * 关闭弹出窗口
     */
    public void closeDistancePopWin(){
        popWin.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a listener a click is ignored and the popup stays open; with one, the value is
        // reported before dismissal, so setDistanceValue runs before changeState.
        if (stateInterface != null){
            stateInterface.setDistanceValue(mList.get(position)) ;
            closeDistancePopWin();
        }
    }

    public void setStateInterface(ControlMainActivityDistanceListState stateInterface) {
        this.stateInterface = stateInterface;
    }

    /**
     * 接口，控制主activity中listView的状态
     */
    public interface ControlMainActivityDistanceListState{
        //改变状态
        public void changeState() ;
        //返回选择值
        public void setDistanceValue(String value) ;
    }
}
