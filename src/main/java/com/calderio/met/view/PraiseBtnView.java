/*
 * A like button whose onClick() picks the callback from the view's tag: a tag equal to
 * PRAISE_IMAGE_BTN_CANCEL_TAG calls addPraise(), and any other tag, including null or
 * PRAISE_IMAGE_BTN_RED_TAG, calls cancelPraise(). Nothing is called while no interface is set.
 */
package com.calderio.met.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 点赞按钮控件，添加点赞取消点赞的事件
 */
public class PraiseBtnView extends ImageView {

    public final static String PRAISE_IMAGE_BTN_CANCEL_TAG = "PRAISE_IMAGE_BTN_COMMAND_TAG";
    public final static String PRAISE_IMAGE_BTN_RED_TAG = "PRAISE_IMAGE_BTN_RED_TAG";

    /**
     * 点赞和取消点赞的接口
     */
    private CancelOrAddPraiseInterface cancelOrAddPraiseInterface;

    public PraiseBtnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PraiseBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PraiseBtnView(Context context) {
        super(context);
    }

    /**
     * 点击事件
     */
    public void onClick(){
        // equals is called on the constant, so a null tag takes the else branch without error.
        if (PRAISE_IMAGE_BTN_CANCEL_TAG.equals(getTag())){
            if (cancelOrAddPraiseInterface != null){
                cancelOrAddPraiseInterface.addPraise();
            }
        }else {
            if (cancelOrAddPraiseInterface != null){
                cancelOrAddPraiseInterface.cancelPraise();
            }
        }
    }

    public void setCancelOrAddPraiseInterface(CancelOrAddPraiseInterface cancelOrAddPraiseInterface) {
        this.cancelOrAddPraiseInterface = cancelOrAddPraiseInterface;
    }

    public interface CancelOrAddPraiseInterface{
        void cancelPraise();
        void addPraise();
    }
}
