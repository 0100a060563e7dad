/*
 * Span that draws its text run in the typeface held in the public field and fakes any bold or
 * italic that the paint's current style asks for but that typeface lacks. Draw and measure passes
 * both go through applyTypeface, so measured widths match the drawn text. The field must be set
 * before the span is laid out, because getStyle is called on it directly. The constructor passes
 * no family name, so the field alone decides the typeface.
 */
package com.rc.common.util;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

@SuppressLint("ParcelCreator")
public class SpanUtils$CustomTypefaceSpan extends TypefaceSpan {
    public Typeface typeface;

    protected SpanUtils$CustomTypefaceSpan() {
        super((String) null);
    }

    public final void applyTypeface(Paint paint, Typeface newTypeface) {
        Typeface oldTypeface = paint.getTypeface();
        // A paint with no typeface counts as plain style, so nothing is faked for it.
        int oldStyle = oldTypeface == null ? Typeface.NORMAL : oldTypeface.getStyle();

        // Fake the styles the new typeface cannot render itself
        int missingStyle = oldStyle & ~newTypeface.getStyle();
        // For example, old style 3 and new style 1 leave 2, so only the skew is faked.
        if ((missingStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((missingStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25F);
        }

        paint.getShader();
        paint.setTypeface(newTypeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        this.applyTypeface(paint, this.typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        this.applyTypeface(paint, this.typeface);
    }
}
