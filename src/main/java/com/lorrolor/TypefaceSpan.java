/*
 * Loads the typeface once in the constructor and applies it, with subpixel text positioning, both
 * when text is measured and when it is drawn, so measured widths match the drawn glyphs.
 */
package com.lorrolor;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/* Draws text in a font from the app's assets (fonts/<name>, or <name>). */
public class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String font) {
        // A name containing a slash is used as a full asset path: "a.ttf" loads fonts/a.ttf, while
        // "x/a.ttf" loads as given.
        String path = font.contains("/") ? font : "fonts/" + font;
        mTypeface = Typeface.createFromAsset(context.getAssets(), path);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(Paint paint) {
        paint.setTypeface(mTypeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
