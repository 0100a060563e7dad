/*
 * Vertical layout of label-value text rows that clips itself to a height limit while collapsed, if
 * its content is taller and expanding is allowed. onMeasure measures normally and shows or hides
 * expandButton by comparing the natural height with the limit. While collapsed it then measures
 * again at exactly the limit height. expandButton is only assigned from outside this class, and
 * while it is null the visibility updates do nothing.
 */
package com.rc.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import unnamed.DisplayUtils;

public class ExpandLinearLayout extends LinearLayout {
    public TextView expandButton;
    /**
     * initView always overwrites this with 90 dp in pixels, so the 200 default never takes effect.
     */
    public int limitHeight = 200;
    public boolean expanded = false;
    public boolean supportExpand = true;

    public ExpandLinearLayout(Context context) {
        super(context);
        initView();
    }

    public ExpandLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    public ExpandLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public final void initView(){
        setOrientation(VERTICAL);
        int paddingVertical = DisplayUtils.INSTANCE.dpToPx(getContext(), 17F);
        int paddingHorizontal = DisplayUtils.INSTANCE.dpToPx(getContext(), 11F);
        setPadding(paddingHorizontal,paddingVertical,paddingHorizontal,paddingVertical);
        limitHeight = DisplayUtils.INSTANCE.dpToPx(getContext(),90F);
    }


    public int getLimitHeight(){
        return limitHeight;
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Natural height, including padding, from the first pass under the parent's spec.
        int heightSize = getMeasuredHeight();
        // The button follows the natural height, but setExpandBtnVisibility keeps it hidden
        // whenever expanding is turned off.
        setExpandBtnVisibility(heightSize <= limitHeight? GONE: VISIBLE);
        // While collapsed, clip the content to the limit height
        if(supportExpand && !expanded && heightSize > limitHeight) {
            // Example: a 90 dp limit at density 2 is 180 px, so content 400 px tall is measured at
            // exactly 180.
            int limitHeightSpec = MeasureSpec.makeMeasureSpec(limitHeight, MeasureSpec.EXACTLY);
            Log.e("aaa", "onMeasure: " + limitHeight);
            Log.e("bbb", "onMeasure: " + limitHeightSpec);
            super.onMeasure(widthMeasureSpec, limitHeightSpec);
        }
    }

    public void setData(List<ExpandItem> data){
        // An empty list hides the layout but keeps the old rows, and a null list throws.
        if(data.size() > 0){
            removeAllViews();
            setVisibility(View.VISIBLE);
            for (ExpandItem item : data) {
                TextView view = new TextView(getContext());
                SpannableStringBuilder builder = new SpannableStringBuilder();
                if(TextUtils.isEmpty(item.getLabel())){
                    // A missing label is shown as five asterisks so the row still has a colored
                    // prefix.
                    builder.append("*****");
                }else {
                    builder.append(item.getLabel());
                }
                builder.append("：");
                int endIndex = builder.length();
                // The label and the full-width colon take one color, and the value from endIndex
                // onward takes another.
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF76B6")),0,endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(TextUtils.isEmpty(item.getValue()) ? "" : item.getValue());
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")),endIndex,builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(builder);
                // Every row except the last gets an 8 dp bottom margin. ExpandItem keeps identity
                // equality, so indexOf finds an instance's first position, and a repeated instance
                // gets its margin from that position.
                if(data.indexOf(item) < data.size() - 1){
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = DisplayUtils.INSTANCE.dpToPx(getContext(),8f);
                    view.setLayoutParams(layoutParams);
                }
                addView(view);
            }
        }else {
            setVisibility(View.GONE);
        }
    }

    /**
     * requestLayout makes onMeasure apply or lift the clipping again.
     */
    public void setIsExpand(boolean isExpand){
        expanded = isExpand;
        requestLayout();
    }

    /**
     * The value is in pixels and takes effect only at the next measure pass, because no layout is
     * requested here.
     */
    public void setLimitHeight(int height){
        limitHeight = height;
    }

    /**
     * Hides the button at once. If expanding stays enabled, the next onMeasure shows it again
     * according to the content height.
     */
    public void setSupportExpand(boolean supportExpand) {
        this.supportExpand = supportExpand;
        setExpandBtnVisibility(View.GONE);
    }

    private void setExpandBtnVisibility(int visibility){
        if(expandButton != null){
            if(!supportExpand){
                expandButton.setVisibility(GONE);
            }else {
                expandButton.setVisibility(visibility);
            }
        }
    }


    /**
     * Plain row data; setData treats a null or empty label and value as missing.
     */
    public static class ExpandItem{
        public String label;
        public String value;

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }
}
