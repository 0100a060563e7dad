/*
 * When invoked, it casts its three stored args and passes them to
 * CancelAccountActivity.onClickBody, ignoring invoke's own arguments.
 */
package unnamed

import android.view.View
import com.rc.ksb.ui.account.CancelAccountActivity

class CancelAccountCall(args: Array<Any?>) :
    AbstractCall(args) {
    override fun invoke(arguments: Array<Any?>): Any? {
        val state = this.args;
        CancelAccountActivity.onClickBody(state[0] as CancelAccountActivity, state[1] as View, state[2] as CallPoint);
        return null;
    }

}
