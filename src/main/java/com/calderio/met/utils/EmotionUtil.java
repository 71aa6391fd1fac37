package com.calderio.met.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.calderio.met.R;
import com.calderio.met.model.EmotionModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoticons: tokens "[/em_NN]" and their images. Text shows each token as its image through an
 * ImageSpan laid over the token's characters.
 */
public class EmotionUtil {

    /**
     * Every emoticon, in the order of the emoticon panel.
     */
    public static EmotionModel[] emoArr = new EmotionModel[]{
            new EmotionModel("[/em_01]", R.mipmap.em_01),
            new EmotionModel("[/em_02]", R.mipmap.em_02),
            new EmotionModel("[/em_03]", R.mipmap.em_03),
            new EmotionModel("[/em_04]", R.mipmap.em_04),
            new EmotionModel("[/em_05]", R.mipmap.em_05),
            new EmotionModel("[/em_06]", R.mipmap.em_06),
            new EmotionModel("[/em_07]", R.mipmap.em_07),
            new EmotionModel("[/em_08]", R.mipmap.em_08),
            new EmotionModel("[/em_09]", R.mipmap.em_09),
            new EmotionModel("[/em_10]", R.mipmap.em_10),
            new EmotionModel("[/em_11]", R.mipmap.em_11),
            new EmotionModel("[/em_12]", R.mipmap.em_12),
            new EmotionModel("[/em_13]", R.mipmap.em_13),
            new EmotionModel("[/em_14]", R.mipmap.em_14),
            new EmotionModel("[/em_15]", R.mipmap.em_15),
            new EmotionModel("[/em_16]", R.mipmap.em_16),
            new EmotionModel("[/em_17]", R.mipmap.em_17),
            new EmotionModel("[/em_18]", R.mipmap.em_18),
            new EmotionModel("[/em_19]", R.mipmap.em_19),
            new EmotionModel("[/em_20]", R.mipmap.em_20)
    };

    /**
     * The image of an emoticon named without brackets, e.g. "em_07"; null for an unknown name.
     */
    public static Bitmap getBitmapByEmotionName(Context ctx, String name) {
        Integer res = resourceOf("[/" + name + "]");
        return res == null ? null : BitmapFactory.decodeResource(ctx.getResources(), res);
    }

    /**
     * The token, e.g. "[/em_07]", with its image over it.
     */
    public static SpannableString getSpnnableStrByName(Context ctx, String name) {
        SpannableString ss = new SpannableString(name);
        Integer res = resourceOf(name);
        if (res != null) {
            ss.setSpan(imageSpan(ctx, res), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * text with an image over every match of regex that names an emoticon.
     */
    public static SpannableString getExpressionString(Context ctx, String text, String regex) {
        return getExpressionFromSpanableString(ctx, new SpannableString(text), regex);
    }

    /**
     * Adds the images to ss itself, keeping its other spans; null stays null.
     */
    public static SpannableString getExpressionFromSpanableString(Context ctx, SpannableString ss, String regex) {
        if (ss == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regex).matcher(ss);
        while (matcher.find()) {
            Integer res = resourceOf(matcher.group());
            if (res != null) {
                ss.setSpan(imageSpan(ctx, res), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    private static Integer resourceOf(String token) {
        for (EmotionModel model : emoArr) {
            if (model.name.equals(token)) {
                return model.resource;
            }
        }
        return null;
    }

    private static ImageSpan imageSpan(Context ctx, int res) {
        Drawable drawable = ctx.getResources().getDrawable(res);
        int size = DensityUtils.dp2px(ctx, 20);
        drawable.setBounds(0, 0, size, size);
        return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    }
}
