/*
 * Binds each row of an address list hosted by AddressListActivity, showing the name, the phone,
 * the joined full address and a default checkbox whose state comes from is_default. Row actions
 * are sent back to the activity. Editing opens an EditAddressView popup, and its submitted fields
 * plus the row id go to updateAddress. The delete icon calls showDeleteDialog. Checking the box
 * calls setDefaultAddress and then rewrites is_default across the loaded data, so the redrawn list
 * marks only the clicked bean as the default.
 */
package com.rc.ksb.ui.address.adapter

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.AddressBean
import com.rc.ksb.ui.address.AddressListActivity
import com.rc.ksb.ui.address.widget.EditAddressView
import com.lxj.xpopup.XPopup

class AddressListAdapter(

) :
    BaseQuickAdapter<AddressBean, BaseViewHolder>(R.layout.recycler_item_address_list) {

    override fun convert(helper: BaseViewHolder, item: AddressBean) {
        helper.setText(R.id.tv_name, item.userName)
            .setText(R.id.tv_phone, item.phone)
            .setText(
                R.id.tv_address,
                item.province + item.city + item.area + item.address
            )
        // Only "0" counts as not default; any other value shows the row as the default, with the
        // checkbox checked and disabled so it cannot be clicked off.
        if ("0" == item.is_default) {
            helper.getView<CheckBox>(R.id.checkbox).isChecked = false
            helper.setEnabled(R.id.checkbox, true)
            helper.setText(R.id.checkbox, "设为默认")
                .setTextColor(R.id.checkbox, Color.parseColor("#222222"))
        } else {
            helper.setEnabled(R.id.checkbox, false)
            helper.setText(R.id.checkbox, "默认")
                .setTextColor(R.id.checkbox, Color.parseColor("#E1232E"))
            helper.getView<CheckBox>(R.id.checkbox).isChecked = true
        }
        // This cast ties the adapter to AddressListActivity; binding a row from any other host
        // context throws ClassCastException.
        val activity = context as AddressListActivity
        helper.itemView.findViewById<TextView>(R.id.tv_edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val builder = XPopup.Builder(context)
                builder.autoOpenSoftInput(true)
                val view = EditAddressView(context)
                view.setItem(item)
                view.setListener(object : EditAddressView.OnSubmitListener {
                    override fun onSubmit(map: ArrayMap<String, Any>) {
                        // The map the popup builds carries no id, so it is added here to tell
                        // updateAddress which address to change.
                        map.put("id", item.id)
                        activity.updateAddress(map)
                    }
                })
                builder.asCustom(view)
                view.show()
            }
        })
        // A single shared instance is enough because the listener keeps no state.
        helper.itemView.findViewById<TextView>(R.id.tv_top).setOnClickListener(NoOpClickListener.INSTANCE)
        helper.itemView.findViewById<ImageView>(R.id.iv_delete).setOnClickListener(
            DeleteClickListener(activity, item)
        )
        helper.itemView.findViewById<CheckBox>(R.id.checkbox).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only enabled, non-default boxes receive clicks, so a click leaves them checked;
                // disabling the box blocks a repeat request before the list redraws.
                if ((v as CheckBox).isChecked) {
                    v.isEnabled = false
                    activity.setDefaultAddress(item.id)
                    // The local data is updated without waiting on the request, and
                    // notifyDataSetChanged then rebinds every row so the labels and colours follow
                    // the new default.
                    for (addressBean in data) {
                        if (addressBean != item) {
                            addressBean.is_default = "0"
                        } else {
                            addressBean.is_default = "1"
                        }
                    }
                    notifyDataSetChanged()
                }
            }
        })
    }


    private enum class NoOpClickListener : View.OnClickListener {
        INSTANCE;

        override fun onClick(v: View?) {}
    }

    private class DeleteClickListener(
        private val activity: AddressListActivity,
        private val bean: AddressBean
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.showDeleteDialog(bean.id)
        }
    }
}
