// Stand-in for XPopup's com.lxj.xpopup.impl.PartShadowPopupView (library not available here): the popup
// box drops down right under the Builder's atView (PopupPosition.Bottom), getPopupWidth() wide (the
// screen width when unset), on the getPopupBackground() drawable.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.lxj.xpopup.core.BasePopupView;

public class PartShadowPopupView extends BasePopupView {

    public PartShadowPopupView(Context context) {
        super(context);
    }

    protected Drawable getPopupBackground() {
        return new ColorDrawable(Color.WHITE);
    }

    @Override
    protected void onCreate() {
        getPopupImplView().setBackground(getPopupBackground());
        super.onCreate();
    }

    @Override
    protected FrameLayout.LayoutParams getPopupLayoutParams() {
        int width = getPopupWidth() > 0 ? getPopupWidth() : LayoutParams.MATCH_PARENT;
        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        int[] at = new int[2];
        int[] content = new int[2];
        popupInfo.atView.getLocationInWindow(at);
        ((View) getParent()).getLocationInWindow(content);
        params.topMargin = at[1] - content[1] + popupInfo.atView.getHeight();
        return params;
    }
}
