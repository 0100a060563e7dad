// Stand-in for XPopup's com.lxj.xpopup.interfaces.OnConfirmListener (library not available here): called
// when the confirm popup's 确定 button is pressed.
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
