/*
 * Shows the image files of one directory in a grid and posts the full path of a tapped image on
 * the event bus for display. Each cell's path is built from mDirPath, a slash and the file name
 * from the data list.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.event.DeliverImagePathEvent;
import com.calderio.met.eventbus.EventBus;

import java.util.LinkedList;
import java.util.List;

public class SelectImageAdapter extends CommonBaseAdater<String> {
    private String mDirPath;
    /**
     * 用来存储已经选择了的图片的路径
     */
    public static List<String> mSelectedImage = new LinkedList<>();

    public SelectImageAdapter(Context context, List<String> datas) {
        super(context, datas);
        setResource(R.layout.gridview_item_select_photo);
    }

    public SelectImageAdapter(Context context, List<String> datas, String dirPath) {
        this(context,datas);
        mDirPath = dirPath;
    }

    @Override
    public void convert(CommonBaseViewHolder holder, final String filename) {

        // The placeholder is set before the file path is loaded, so a recycled cell first shows it
        // instead of its previous image.
        holder.setImageResource(R.id.id_item_image, R.mipmap.pictures_no);
        holder.setImageByUrl(R.id.id_item_image, mDirPath + "/" + filename);

        final ImageView mImageView = holder.getView(R.id.id_item_image);
        // Clears any color filter a reused cell may still carry.
        mImageView.setColorFilter(null);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //发送选中的图片地址
                EventBus.getDefault().post(new DeliverImagePathEvent(mDirPath + "/" + filename,DeliverImagePathEvent.DELIVER_IMAGE_PATH_FOR_SHOW_ACTIVITY));
            }
        });
    }
}
