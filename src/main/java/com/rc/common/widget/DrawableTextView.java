/*
 * Text view that draws up to four drawables, one per side, at sizes taken from attributes or
 * setDrawable. It places them around the measured text rather than at the view edges, and exposes
 * a checked state to them. onDraw first shifts the canvas so the text and drawables form one
 * centered group. It then lets the text view draw the text and sets each drawable's bounds from
 * the view center, half the text width or height, and the compound drawable padding. The three
 * arrays share indices and each holds exactly four slots.
 */
package com.rc.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.rc.ksb.R;

public class DrawableTextView extends AppCompatTextView implements Checkable {
    /**
     * Extra drawable state merged in while checked, so state-list drawables can show their checked
     * variant.
     */
    public static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};
    /**
     * Slot 0 is left, 1 is top, 2 is right and 3 is bottom; a null slot is skipped both when
     * offsetting and when drawing.
     */
    public Drawable[] drawables;
    /**
     * Pixel sizes per slot; a missing attribute gives 0, which leaves that drawable with empty
     * bounds.
     */
    public int[] drawableWidths;
    public int[] drawableHeights;
    public boolean checked;

    public DrawableTextView(Context context) {
        this(context, null);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.drawables = new Drawable[4];
        this.drawableWidths = new int[4];
        this.drawableHeights = new int[4];
        this.checked = false;
        // onDraw places the drawables around the view center, so the text must be centered as well.
        this.setGravity(Gravity.CENTER);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView);
        this.drawables[0] = array.getDrawable(R.styleable.DrawableTextView_leftDrawable);
        this.drawables[1] = array.getDrawable(R.styleable.DrawableTextView_topDrawable);
        this.drawables[2] = array.getDrawable(R.styleable.DrawableTextView_rightDrawable);
        this.drawables[3] = array.getDrawable(R.styleable.DrawableTextView_bottomDrawable);
        this.drawableWidths[0] = array.getDimensionPixelSize(R.styleable.DrawableTextView_leftDrawableWidth, 0);
        this.drawableWidths[1] = array.getDimensionPixelSize(R.styleable.DrawableTextView_topDrawableWidth, 0);
        this.drawableWidths[2] = array.getDimensionPixelSize(R.styleable.DrawableTextView_rightDrawableWidth, 0);
        this.drawableWidths[3] = array.getDimensionPixelSize(R.styleable.DrawableTextView_bottomDrawableWidth, 0);
        this.drawableHeights[0] = array.getDimensionPixelSize(R.styleable.DrawableTextView_leftDrawableHeight, 0);
        this.drawableHeights[1] = array.getDimensionPixelSize(R.styleable.DrawableTextView_topDrawableHeight, 0);
        this.drawableHeights[2] = array.getDimensionPixelSize(R.styleable.DrawableTextView_rightDrawableHeight, 0);
        this.drawableHeights[3] = array.getDimensionPixelSize(R.styleable.DrawableTextView_bottomDrawableHeight, 0);
        // setChecked only refreshes the drawable state on a change, and checked was just set to
        // false, so a false attribute does no work.
        this.setChecked(array.getBoolean(R.styleable.DrawableTextView_checked, false));
        array.recycle();
    }

    /**
     * index must be 0 to 3. postInvalidate allows calls from other threads, but a size change does
     * not request a new layout.
     */
    public void setDrawable(int index, Drawable drawable, int width, int height) {
        this.drawables[index] = drawable;
        this.drawableWidths[index] = width;
        this.drawableHeights[index] = height;
        this.postInvalidate();
    }

    // Shifts the canvas so that text and drawables are centered together
    public final void drawDrawables(Canvas canvas, int padding) {
        int offsetX = 0;
        int offsetY = 0;
        // With both side drawables the group shifts by half their width difference; for example,
        // left 40 and right 20 give 10. With only a left drawable of 40 and padding 10, the shift
        // is 25 to the right. The translation stays in force for the text and for every drawable
        // drawn later in onDraw.
        if (this.drawables[0] != null && this.drawables[2] != null) {
            offsetX = (this.drawableWidths[0] - this.drawableWidths[2]) / 2;
        } else if (this.drawables[0] != null) {
            offsetX = (this.drawableWidths[0] + padding) / 2;
        } else if (this.drawables[2] != null) {
            offsetX = -(this.drawableWidths[2] + padding) / 2;
        }

        if (this.drawables[1] != null && this.drawables[3] != null) {
            offsetY = (this.drawableHeights[1] - this.drawableHeights[3]) / 2;
        } else if (this.drawables[1] != null) {
            offsetY = (this.drawableHeights[1] + padding) / 2;
        } else if (this.drawables[3] != null) {
            offsetY = -(this.drawableHeights[3] + padding) / 2;
        }

        canvas.translate(offsetX, offsetY);
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that merging the checked state fits in the array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (this.isChecked()) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }

        return state;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int padding = this.getCompoundDrawablePadding();
        this.drawDrawables(canvas, padding);
        super.onDraw(canvas);
        // Integer division runs before the widening to float. Example: width 301, padding 20 left
        // and 10 right gives 155, not 155.5.
        float centerX = (this.getWidth() + this.getPaddingLeft() - this.getPaddingRight()) / 2;
        float centerY = (this.getHeight() + this.getPaddingTop() - this.getPaddingBottom()) / 2;
        // Half the text width, so a left drawable ends padding pixels before the text and a right
        // one starts padding pixels after it.
        float halfTextWidth = this.getPaint().measureText(this.getText().toString().isEmpty() ? "" : this.getText().toString()) / 2.0F;
        Paint.FontMetrics fontMetrics = this.getPaint().getFontMetrics();
        // Uses the font's ascent-to-descent height, so top and bottom drawables sit against a
        // single line of text.
        float halfTextHeight = (fontMetrics.descent - fontMetrics.ascent) / 2.0F;
        int left;
        int top;
        int width;
        int height;
        if (this.drawables[0] != null) {
            // Example: centerX 150, padding 10, halfTextWidth 30 and width 24 give left 86 and a
            // right edge of 110, which is exactly padding pixels before the text at 120.
            left = (int)(centerX - padding - halfTextWidth - this.drawableWidths[0]);
            top = (int)(centerY - (this.drawableHeights[0] / 2));
            width = this.drawableWidths[0];
            height = this.drawableHeights[0];
            this.drawables[0].setBounds(left, top, width + left, height + top);
            canvas.save();
            this.drawables[0].draw(canvas);
            canvas.restore();
        }

        if (this.drawables[2] != null) {
            left = (int)(centerX + halfTextWidth + padding);
            top = (int)(centerY - (this.drawableHeights[2] / 2));
            width = this.drawableWidths[2];
            height = this.drawableHeights[2];
            this.drawables[2].setBounds(left, top, width + left, height + top);
            canvas.save();
            this.drawables[2].draw(canvas);
            canvas.restore();
        }

        if (this.drawables[1] != null) {
            left = (int)(centerX - (this.drawableWidths[1] / 2));
            top = (int)(centerY - halfTextHeight - padding);
            width = this.drawableWidths[1];
            height = this.drawableHeights[1];
            // Here top is the bottom edge of the top drawable, so its bounds start height pixels
            // above that edge.
            this.drawables[1].setBounds(left, top - height, width + left, height + (top - height));
            canvas.save();
            this.drawables[1].draw(canvas);
            canvas.restore();
        }

        if (this.drawables[3] != null) {
            left = (int)(centerX - (this.drawableWidths[3] / 2));
            // The bottom drawable starts padding pixels below the text's lower edge.
            top = (int)(centerY + halfTextHeight + padding);
            width = this.drawableWidths[3];
            height = this.drawableHeights[3];
            this.drawables[3].setBounds(left, top, width + left, height + top);
            canvas.save();
            this.drawables[3].draw(canvas);
            canvas.restore();
        }

    }

    /**
     * Does nothing when the state is unchanged, which avoids needless drawable refreshes.
     */
    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            this.refreshDrawableState();
        }

    }

    @Override
    public void toggle() {
        this.setChecked(!this.checked);
    }
}
