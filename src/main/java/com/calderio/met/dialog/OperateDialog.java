/*
 * Builds a dialog that shows a list of labels in a vertical column. Each label becomes a centered
 * 250x50dp text row, with a 1dp gray line between neighbouring rows. Tapping a row hands the
 * listener that row's index and then closes the dialog. All views are built once, in the
 * constructor.
 */
package com.calderio.met.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.utils.DensityUtils;

public class OperateDialog extends Dialog{

    private String[] operations;
    private Context context;
    private DialogClickListener listener;

    public OperateDialog(Context context, String[] operations, DialogClickListener listener) {
        super(context, R.style.Dialog);
        this.operations = operations;
        this.context = context;
        this.listener = listener;
        // initView reads operations and context, so both fields are assigned before it runs; a
        // null operations array throws here when its length is read.
        initView();
    }

    private void initView(){
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 250),
                DensityUtils.dp2px(context, 1));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 250),DensityUtils.dp2px(context, 50));

        for (int i = 0; i < operations.length; i++) {
            layout.addView(genTextView(operations[i],i,lp));
            // For three labels, i runs 0 to 2 and a divider follows rows 0 and 1 only, giving row,
            // line, row, line, row; a single label gets no divider.
            if (operations.length >= 2 && i < operations.length -1) {
                // A view has one parent, so each divider is a view of its own.
                View lineView = new View(context);
                lineView.setBackgroundColor(context.getResources().getColor(R.color.white_gray));
                lineView.setLayoutParams(lineLp);
                layout.addView(lineView);
            }
        }
        setContentView(layout);
    }

    /**
     * Every row shares the same LayoutParams object, so all rows get identical width and height.
     */
    private TextView genTextView(String str,final int position,LinearLayout.LayoutParams lp){
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        textView.setTag(position);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss sits inside the null check, so with no listener a tap does nothing and
                // the dialog stays open.
                if (listener != null) {
                    listener.click(v,position);
                    dismiss();
                }
            }
        });
        return textView;
    }

    /**
     * position is the label's index in the array passed to the constructor.
     */
    public interface DialogClickListener{
        void click(View v,int position);
    }
}
