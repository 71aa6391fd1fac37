package com.calderio.met.popwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.model.ImageFloderModel;

import java.util.List;

/**
 * 图片文件夹列表弹窗
 * Lists the image folders with their first picture, name and picture count. A tap reports the
 * folder to the OnImageDirSelected listener; the host dismisses the window.
 */
public class PopupWindowListImageDir extends PopupWindow {

    private ListView mListDir;
    private OnImageDirSelected mImageDirSelected;

    public interface OnImageDirSelected {
        void selected(ImageFloderModel folder);
    }

    public PopupWindowListImageDir(int width, int height, List<ImageFloderModel> datas, View contentView) {
        super(contentView, width, height, true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setTouchable(true);
        setOutsideTouchable(true);

        mListDir = (ListView) contentView.findViewById(R.id.id_list_dir);
        mListDir.setAdapter(new ImageDirAdapter(contentView.getContext(), datas));
        mListDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mImageDirSelected != null) {
                    mImageDirSelected.selected((ImageFloderModel) parent.getItemAtPosition(position));
                }
            }
        });
    }

    public void setOnImageDirSelected(OnImageDirSelected imageDirSelected) {
        mImageDirSelected = imageDirSelected;
    }

    private static class ImageDirAdapter extends CommonBaseAdater<ImageFloderModel> {

        public ImageDirAdapter(Context context, List<ImageFloderModel> datas) {
            super(context, datas);
            setResource(R.layout.list_item_image_dir);
        }

        @Override
        public void convert(CommonBaseViewHolder holder, ImageFloderModel bean) {
            holder.setText(R.id.tv_dir_name, bean.getName());
            holder.setText(R.id.tv_dir_count, bean.getCount() + "张");
            // The placeholder keeps a recycled row from showing the previous folder's picture.
            holder.setImageResource(R.id.img_dir_first_image, R.mipmap.pictures_no);
            holder.setImageByUrl(R.id.img_dir_first_image, bean.getFirstImagePath());
        }
    }
}
