// Stand-in for XPopup's com.lxj.xpopup.impl.ConfirmPopupView (library not available here): title, content
// and the buttons 取消 / 确定, built in code (a stub cannot use the app's resources). 取消 dismisses;
// 确定 calls OnConfirmListener.onConfirm() and then dismisses.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends CenterPopupView {
    private final CharSequence title;
    private final CharSequence content;
    private final OnConfirmListener confirmListener;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content, OnConfirmListener confirmListener) {
        super(context);
        this.title = title;
        this.content = content;
        this.confirmListener = confirmListener;
    }

    @Override
    protected int getPopupWidth() {
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(dp(20), dp(20), dp(20), dp(8));
        TextView titleView = text(title, 18, Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(titleView);
        TextView contentView = text(content, 15, Color.DKGRAY);
        contentView.setPadding(0, dp(12), 0, dp(12));
        box.addView(contentView);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        TextView cancel = text("取消", 15, Color.GRAY);
        TextView confirm = text("确定", 15, 0xFFE1232E);
        cancel.setOnClickListener(v -> dismiss());
        // A null confirmListener throws here in this stub, unlike XPopup, which skips the call
        // when no listener is set; this stub also always dismisses after confirming, where XPopup
        // dismisses only when the popup's autoDismiss option is on.
        confirm.setOnClickListener(v -> {
            confirmListener.onConfirm();
            dismiss();
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        box.addView(buttons);
        getPopupImplView().addView(box);
    }

    private TextView text(CharSequence text, int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        return view;
    }
}
