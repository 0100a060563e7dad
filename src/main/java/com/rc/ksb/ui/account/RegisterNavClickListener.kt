/*
 * Click listener that follows the login-to-register navigation action of the NavController it is
 * given.
 */
package com.rc.ksb.ui.account

import android.view.View
import androidx.navigation.NavController
import com.rc.ksb.R

internal class RegisterNavClickListener(private val controller: NavController) : View.OnClickListener {
    override fun onClick(view: View?) {
        controller.navigate(R.id.action_nav_login_to_nav_register)
    }
}
