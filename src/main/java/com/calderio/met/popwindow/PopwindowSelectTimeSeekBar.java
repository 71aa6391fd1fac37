/*
 * A centred popup lets the user pick a duration in minutes, hours or days with a SeekBar. When
 * Finish is tapped, it hands the displayed label, unit included, to a DeliverDatasInterface. One
 * shared instance is built on first request: it inflates the layout, wires this object as the
 * click and seek listener, and starts in minute mode. The state field decides how
 * onProgressChanged turns progress into the label, and the three mode buttons reset state, range,
 * label and button backgrounds together. Dismissal tells the mask interface, if one is set, to
 * remove the caller's dimmed background.
 */
package com.calderio.met.popwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.interfaces.DeliverDatasInterface;
import com.calderio.met.interfaces.ShowMaskBackgroundInterface;
import com.calderio.met.utils.DensityUtils;

/**
 *
 * 选择时间的弹出窗
 *
 */
public class PopwindowSelectTimeSeekBar implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Context mContext;
    private PopupWindow popWin;
    private View view;

    private TextView tv_cancelBtn;
    private TextView tv_finishBtn;
    private TextView tv_time;
    private SeekBar seekBar_time;
    private Button btn_selectMinute;
    private Button btn_selectHour;
    private Button btn_selectDate;

    private DeliverDatasInterface deliverDatasInterface;
    //用来设置设置透明阴影背景的接口
    private ShowMaskBackgroundInterface showMaskInterface;

    private int state = 1;//选择的时间类型.  1 分钟   2 小时   3天

    /**
     * Single shared instance. It keeps the Context passed on the first call, and later calls
     * return it with that Context whatever they pass.
     */
    private static PopwindowSelectTimeSeekBar popwindowSelectTime;

    private PopwindowSelectTimeSeekBar(Context context){
        this.mContext = context;
        // initView must run before initListener, because it creates the views that the listeners
        // are attached to.
        initView();
        initListener();
        initDatas();
    }

    public static PopwindowSelectTimeSeekBar getPopwinSelectTimeInstance(Context context){
        if(popwindowSelectTime == null){
            popwindowSelectTime = new PopwindowSelectTimeSeekBar(context);
        }
        return popwindowSelectTime;
    }
    private void initView(){
        view = LayoutInflater.from(mContext).inflate(R.layout.popwindow_select_time_seekbar, null);
        tv_cancelBtn = (TextView) view.findViewById(R.id.tv_cancel_btn);
        tv_finishBtn = (TextView) view.findViewById(R.id.tv_finish_btn);

        tv_time = (TextView) view.findViewById(R.id.tv_time);
        seekBar_time = (SeekBar) view.findViewById(R.id.seekbar_time);
        btn_selectMinute = (Button) view.findViewById(R.id.btn_select_minute);
        btn_selectHour = (Button) view.findViewById(R.id.btn_select_hour);
        btn_selectDate = (Button) view.findViewById(R.id.btn_select_date);
        btn_selectMinute.setBackgroundResource(R.drawable.shape_bg_select_time_btn_purple);
        btn_selectHour.setBackgroundResource(R.drawable.shape_bg_select_time_btn_gray);
        btn_selectDate.setBackgroundResource(R.drawable.shape_bg_select_time_btn_gray);
        // state still holds its initial 1 during construction, so only the minute branch runs
        // here, giving a 0 to 60 range at 30 with the label "30分钟".
        if(state == 1){
            tv_time.setText("30分钟");
            seekBar_time.setProgress(30);
            seekBar_time.setMax(60);
        }else if(state == 2){
            seekBar_time.setMax(48);
            seekBar_time.setProgress(24);
        }else if(state == 3){
            seekBar_time.setMax(30);
            seekBar_time.setProgress(15);
        }

        initPopWindow();
    }

    private void initPopWindow() {
        popWin = new PopupWindow(mContext);
        popWin.setContentView(view);
        // The size is 325 by 260 dp converted to pixels; being focusable and outside-touchable, a
        // tap outside closes the popup, which also runs the dismiss listener below.
        popWin.setWidth(DensityUtils.dp2px(mContext, 325.0F));
        popWin.setHeight(DensityUtils.dp2px(mContext, 260.0F));
        popWin.setFocusable(true);
        popWin.setOutsideTouchable(true);
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.shape_bg_popwindow_select_time);
        popWin.setBackgroundDrawable(drawable);
        // 设置popWindow的显示和消失动画
        popWin.setAnimationStyle(R.style.anim_popwindow);
        // This listener runs on every dismissal, whether from Cancel, Finish or a touch outside,
        // so the mask is cleared through this one path.
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(showMaskInterface != null){
                    showMaskInterface.dismissMask();
                }
            }
        });
    }

    public void showVisiblePopWin(View view){
        // The anchor view only supplies the window to attach to; the popup is centred on screen
        // with no offset.
        popWin.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
    public void closeVisiblePopWin(){popWin.dismiss();}

    private void initListener(){
        tv_cancelBtn.setOnClickListener(this);
        tv_finishBtn.setOnClickListener(this);

        btn_selectMinute.setOnClickListener(this);
        btn_selectHour.setOnClickListener(this);
        btn_selectDate.setOnClickListener(this);
        seekBar_time.setOnSeekBarChangeListener(this);
    }
    private void  initDatas(){}
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancel_btn:
                closeVisiblePopWin();
                break;
            case R.id.tv_finish_btn:
                closeVisiblePopWin();
                if(deliverDatasInterface != null){
                    // The label text, such as "35分钟" or "12.5小时", is what gets delivered, so the
                    // receiver gets the unit inside the string rather than the state number.
                    deliverDatasInterface.deliverTimeData(tv_time.getText().toString());
                }
                break;
            case R.id.btn_select_minute:

                // state is set before the SeekBar is changed because setProgress and setMax can
                // fire onProgressChanged, which formats the label by state; with the old state the
                // label would be written in the old unit.
                state = 1;
                tv_time.setText("30分钟");
                seekBar_time.setProgress(30);
                seekBar_time.setMax(60);

                btn_selectMinute.setBackgroundResource(R.drawable.shape_bg_select_time_btn_purple);
                btn_selectHour.setBackgroundResource(R.drawable.shape_bg_select_time_btn_gray);
                btn_selectDate.setBackgroundResource(R.drawable.shape_bg_select_time_btn_gray);
                break;
            case R.id.btn_select_hour:

                state = 2;
                tv_time.setText("12小时");
                // For example, coming from minutes at progress 55, setMax(48) clamps progress to
                // 48, which the hour formatter can show as "24小时"; setProgress(24) then settles it
                // at "12小时".
                seekBar_time.setMax(48);
                seekBar_time.setProgress(24);

                btn_selectMinute.setBackgroundResource(R.drawable.shape_bg_select_time_btn_gray);
                btn_selectHour.setBackgroundResource(R.drawable.shape_bg_select_time_btn_purple);
                btn_selectDate.setBackgroundResource(R.drawable.shape_bg_select_time_btn_gray);
                break;
            case R.id.btn_select_date:
                // Day mode uses one step per day over 0 to 30, starting at 15.
                state = 3;
                tv_time.setText("15天");
                seekBar_time.setMax(30);
                seekBar_time.setProgress(15);

                btn_selectMinute.setBackgroundResource(R.drawable.shape_bg_select_time_btn_gray);
                btn_selectHour.setBackgroundResource(R.drawable.shape_bg_select_time_btn_gray);
                btn_selectDate.setBackgroundResource(R.drawable.shape_bg_select_time_btn_purple);
            default:break;
        }
    }

    /**
     * 设置向界面传递数据
     */
    public void setDeliverDatasInterface (DeliverDatasInterface deliverDatasInterface) {
        this.deliverDatasInterface = deliverDatasInterface;
    }
    //设置蒙层背景的接口
    public void setShowMaskInterface(ShowMaskBackgroundInterface showMaskInterface){
        this.showMaskInterface = showMaskInterface;
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Minutes snap down to multiples of five: progress 37 gives 37/5 = 7, shown as "35分钟".
        // Progress 0 to 5 moves the thumb to 1 and shows "1分钟", so 5 itself displays as one
        // minute.
        if(state == 1){
            if(progress>5){
                int pro = progress/5;
                tv_time.setText("" + pro*5 + "分钟");
            }else{
                seekBar.setProgress(1);
                tv_time.setText("1分钟");
            }
        }
        // One step is half an hour. Progress 25 gives "12.5小时"; 24 gives "12.0", which
        // trimZeroDecimal shortens to "12小时".
        if(state == 2){
            // Progress 0 or 1 is pushed to 2, which is one hour, so half an hour cannot be chosen.
            if(progress>1){
                tv_time.setText(trimZeroDecimal(progress * 0.5 + "") + "小时");
            }else{
                seekBar.setProgress(2);
                tv_time.setText("1小时");
            }
        }
        if(state == 3){
            // Zero is raised to 1 both on the SeekBar and in the local value, so the label reads
            // "1天" rather than "0天".
            if(progress==0){
                seekBar.setProgress(progress + 1);
                progress += 1;
            }
            tv_time.setText((progress) + "天");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    /**
     * Drops the last two characters when the string ends in '0', which strips the ".0" of a double
     * turned into text: "12.0" becomes "12", while "12.5" is returned unchanged.
     */
    public  String trimZeroDecimal(String string)
    {
        String lastChar;
        lastChar = string.substring(string.length() - 1);
        if ("0".equals(lastChar))
        {
            return string.substring(0, string.length() - 2);
        }
        return string;
    }
}
