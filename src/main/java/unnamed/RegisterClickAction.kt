/*
 * Forwards a stored click to RegisterFragment.handleClick by casting state slots 0 to 2. It
 * ignores run's arguments and returns null.
 */
package unnamed

import android.view.View
import com.rc.ksb.ui.account.RegisterFragment

open class RegisterClickAction(args: Array<Any?>) : AbstractCall(args) {
    override fun run(args: Array<out Any?>): Any? {
        RegisterFragment.handleClick((state[0]) as RegisterFragment, (state[1]) as View, (state[2]) as ClickJoinPoint)
        return null
    }

}
