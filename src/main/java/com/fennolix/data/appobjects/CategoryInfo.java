/*
 * Category records with drawing objects derived from CatColor: a translucent Paint for calendar
 * drawing and a vertical gradient drawable.
 */
package com.fennolix.data.appobjects;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.fennolix.data.dataobjects.ND_CategoryInfoData;
import com.fennolix.libraries.data.DBBase;

public class CategoryInfo extends ND_CategoryInfoData {

    public Paint CatPaint = null;
    public GradientDrawable mGradient = null;
    public boolean bChosen = false;

    /**
     * Built on the first call and cached, so later changes to CatColor do not reach it. setAlpha
     * after setColor replaces the colour's own alpha with 96 out of 255.
     */
    public Paint getCategoryPaintCalendar() {
        Paint pt;
        if (CatPaint != null) {
            pt = CatPaint;
            return pt;
        }
        CatPaint = new Paint();
        CatPaint.setColor(CatColor);
        CatPaint.setAlpha(96);
        pt = CatPaint;
        return pt;
    }
    @Override
    public DBBase newInstance()
    {
        return new CategoryInfo();
    }


    /**
     * Returns mGradient when it is set; this method never assigns mGradient, so otherwise each
     * call builds a new drawable. The stops keep CatColor's RGB with alphas 28, 128, 128 and 5
     * from top to bottom. For example, 0xFF3366CC gives 0x1C3366CC, 0x803366CC twice, then
     * 0x053366CC.
     */
    public Drawable getGradient()
    {
        GradientDrawable grd;
        if (mGradient != null)
        {
            grd = mGradient;
            return grd;
        }
        int color1 = Color.argb(28,Color.red(CatColor),Color.green(CatColor),Color.blue(CatColor));
        int color2 = Color.argb(128,Color.red(CatColor),Color.green(CatColor),Color.blue(CatColor));
        int color3 = Color.argb(5,Color.red(CatColor),Color.green(CatColor),Color.blue(CatColor));
        grd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {color1, color2,color2,color3});
        grd.setDither(true);
        grd.setCornerRadius(3);
        grd.setGradientCenter(0f, .80f);
        grd.setStroke(0, Color.DKGRAY);
        grd.setShape(GradientDrawable.RECTANGLE);
        return grd;
    }
}
