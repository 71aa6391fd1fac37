/*
 * Builds the pill once in the constructor and drives it with two flags, isShown and isDone, so
 * show() and a result may come in either order. The chainable setters restyle the same views
 * before or after show(). The fade-out starts only once both flags are set. The Context passed in
 * must be an Activity, since show() casts it.
 */
package com.calderio.met.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载提示
 * A rounded pill with a spinner and a text, laid over the top of the activity's content. show()
 * fades it in; success() turns the spinner into a check mark and error() into a cross, then it
 * fades out and removes itself. Only the first of success() and error() counts.
 */
public class LoadToast {

    private static final long FADE_DURATION = 300;
    /**
     * How long the finished mark stays fully visible before the fade-out begins, in milliseconds.
     */
    private static final long RESULT_DURATION = 1000;

    private Context mContext;
    private LinearLayout toastView;
    private ProgressBar progressBar;
    private TextView tv_mark;
    private TextView tv_text;
    private GradientDrawable background;
    /**
     * Resting vertical offset in pixels; the fade-in ends at it and hideLater() snaps back to it.
     */
    private float translationY;
    /**
     * Never reset, even after the pill removes itself, so each LoadToast is shown at most once.
     */
    private boolean isShown = false;
    private boolean isDone = false;

    public LoadToast(Context context) {
        mContext = context;
        // Sizes are in dp and scaled: at density 2 the padding is 20 px and the spinner and mark
        // slots 44 px.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (10 * density);
        int markSize = (int) (22 * density);

        toastView = new LinearLayout(context);
        toastView.setOrientation(LinearLayout.HORIZONTAL);
        toastView.setGravity(Gravity.CENTER_VERTICAL);
        toastView.setPadding(2 * padding, padding, 2 * padding, padding);
        background = new GradientDrawable();
        background.setCornerRadius(100 * density);
        background.setColor(0xCC333333);
        toastView.setBackgroundDrawable(background);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        toastView.addView(progressBar, new LinearLayout.LayoutParams(markSize, markSize));

        tv_mark = new TextView(context);
        tv_mark.setGravity(Gravity.CENTER);
        tv_mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The mark takes the spinner's slot size and stays hidden until finish() swaps the two.
        tv_mark.setVisibility(View.GONE);
        toastView.addView(tv_mark, new LinearLayout.LayoutParams(markSize, markSize));

        tv_text = new TextView(context);
        tv_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_text.setSingleLine(true);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = padding;
        toastView.addView(tv_text, textParams);
    }

    public LoadToast setTranslationY(int pixels) {
        translationY = pixels;
        toastView.setTranslationY(pixels);
        return this;
    }

    public LoadToast setText(String message) {
        tv_text.setText(message);
        return this;
    }

    public LoadToast setTextColor(int color) {
        tv_text.setTextColor(color);
        tv_mark.setTextColor(color);
        return this;
    }

    public LoadToast setBackgroundColor(int color) {
        background.setColor(color);
        toastView.invalidate();
        return this;
    }

    public LoadToast setProgressColor(int color) {
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return this;
    }

    public void show() {
        if (isShown) {
            return;
        }
        ViewGroup content = (ViewGroup) ((Activity) mContext).getWindow().getDecorView()
                .findViewById(android.R.id.content);
        // Without a content view nothing is attached and isShown stays false, so a later show()
        // can try again.
        if (content == null) {
            return;
        }
        isShown = true;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        content.addView(toastView, params);
        // Starts transparent and 20 dp above its resting offset, then slides down into place as it
        // fades in.
        toastView.setAlpha(0f);
        toastView.setTranslationY(translationY - 20 * mContext.getResources().getDisplayMetrics().density);
        toastView.animate().alpha(1f).translationY(translationY).setDuration(FADE_DURATION).start();
        // A result that came before show() is displayed now and fades out after its delay.
        if (isDone) {
            hideLater();
        }
    }

    public void success() {
        finish("\u2713");
    }

    public void error() {
        finish("\u2715");
    }

    /**
     * Only the first result counts; it hides right away only if already shown, otherwise show()
     * does it.
     */
    private void finish(String mark) {
        if (isDone) {
            return;
        }
        isDone = true;
        progressBar.setVisibility(View.GONE);
        tv_mark.setText(mark);
        tv_mark.setVisibility(View.VISIBLE);
        if (isShown) {
            hideLater();
        }
    }

    private void hideLater() {
        // Ends a fade-in still running, so the result shows fully before it fades out.
        toastView.animate().cancel();
        toastView.setAlpha(1f);
        toastView.setTranslationY(translationY);
        // The fade-out waits RESULT_DURATION, so the pill leaves about 1300 ms after hideLater():
        // 1000 of delay plus 300 of fade.
        toastView.animate().alpha(0f).setStartDelay(RESULT_DURATION).setDuration(FADE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the parent when the fade ends and skips removal if the pill is
                        // already detached.
                        ViewGroup parent = (ViewGroup) toastView.getParent();
                        if (parent != null) {
                            parent.removeView(toastView);
                        }
                    }
                }).start();
    }
}
