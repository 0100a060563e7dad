/*
 * Shows a bottom popup form for adding or editing a shipping address: name, phone, a region chosen
 * with a three-level province/city/district picker, and a street address. setItem and setListener
 * must be called before the popup is created, because onCreate reads item to prefill the form and
 * submit calls the listener. The chosen region is held in province, city and area rather than read
 * back from the views. Four text watchers re-check the form on each change and enable or disable
 * the submit button. Submitting dismisses the popup and passes the listener a map of the six field
 * values.
 */
package com.rc.ksb.ui.address.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import com.lljjcoder.Interface.OnCityItemClickListener
import com.lljjcoder.bean.CityBean
import com.lljjcoder.bean.DistrictBean
import com.lljjcoder.bean.ProvinceBean
import com.lljjcoder.style.cityjd.JDCityConfig
import com.lljjcoder.style.cityjd.JDCityPicker
import com.lxj.xpopup.core.BottomPopupView
import com.rc.ksb.R
import com.rc.ksb.bean.AddressBean

class EditAddressView(context: Context) : BottomPopupView(context) {
    /**
     * Stays null until setListener is called; a submit then only dismisses the popup.
     */
    private var listener: OnSubmitListener? = null
    /**
     * A non-null item means edit mode; it is read only in onCreate, so it must be set before the
     * popup is shown.
     */
    private var item: AddressBean? = null
    /**
     * Empty until a region is prefilled or picked; the three field watchers test it to tell
     * whether a region has been chosen yet.
     */
    private var province = ""
    var city = ""
    var area = ""

    fun interface OnSubmitListener {
        fun onSubmit(map: ArrayMap<String, Any>)
    }

    /**
     * Returns this so the setters can be chained.
     */
    fun setItem(item: AddressBean): EditAddressView {
        this.item = item
        return this
    }

    fun setListener(listener: OnSubmitListener): EditAddressView {
        this.listener = listener
        return this
    }

    // Runs the callback with the new text after every edit of the given field
    fun addTextWatcher(editText: EditText, callback: (input: String) -> Unit) {
        editText.addTextChangedListener(CallbackTextWatcher(callback))
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_edit_address
    }

    override fun onCreate() {
        super.onCreate()

        // These values are set before any watcher is added below, so they trigger no check; that
        // is why the button is enabled directly here.
        if (item != null) {
            findViewById<EditText>(R.id.et_name).setText(item!!.userName)
            findViewById<EditText>(R.id.et_phone).setText(item!!.phone)
            findViewById<EditText>(R.id.et_address).setText(item!!.address)
            // With province "A", city "B" and area "C" this shows "A B C", while the adapter's row
            // joins the same parts with no spaces, as "ABC" followed by the street address.
            findViewById<TextView>(R.id.tv_area).text =
                item!!.province + " " + item!!.city + " " + item!!.area
            findViewById<Button>(R.id.button).isEnabled = true
            province = item!!.province
            city = item!!.city
            area = item!!.area
        } else {
            // In add mode the button keeps whatever state the layout gives it until an edit runs a
            // watcher.
            findViewById<TextView>(R.id.tv_title).text = "添加收货地址"
        }

        // The three field watchers run the same check in order: name, phone, region. The first one
        // missing disables submit; name and phone also get an error. If everything is present but
        // the address is empty, the address watcher disables submit and the others leave it as it
        // was.
        addTextWatcher(findViewById(R.id.et_address)) {
            val name = findViewById<EditText>(R.id.et_name).text.toString()
            val phone = findViewById<EditText>(R.id.et_phone).text.toString()
            val address = findViewById<EditText>(R.id.et_address).text.toString()
            if (TextUtils.isEmpty(name)) {
                findViewById<Button>(R.id.button).isEnabled = false
                findViewById<EditText>(R.id.et_name).error = "请输入收货人姓名"
            } else if (TextUtils.isEmpty(phone)) {
                findViewById<Button>(R.id.button).isEnabled = false
                findViewById<EditText>(R.id.et_phone).error = "请输入收货人手机号"
            } else if (TextUtils.isEmpty(province)) {
                findViewById<Button>(R.id.button).isEnabled = false
            } else {
                findViewById<Button>(R.id.button).isEnabled = !TextUtils.isEmpty(address)
            }
        }
        addTextWatcher(findViewById(R.id.et_phone)) {
            val name = findViewById<EditText>(R.id.et_name).text.toString()
            val phone = findViewById<EditText>(R.id.et_phone).text.toString()
            val address = findViewById<EditText>(R.id.et_address).text.toString()
            if (TextUtils.isEmpty(name)) {
                findViewById<Button>(R.id.button).isEnabled = false
                findViewById<EditText>(R.id.et_name).error = "请输入收货人姓名"
            } else if (TextUtils.isEmpty(phone)) {
                findViewById<Button>(R.id.button).isEnabled = false
                findViewById<EditText>(R.id.et_phone).error = "请输入收货人手机号"
            } else if (TextUtils.isEmpty(province)) {
                findViewById<Button>(R.id.button).isEnabled = false
            } else if (!TextUtils.isEmpty(address)) {
                findViewById<Button>(R.id.button).isEnabled = true
            }
        }
        addTextWatcher(findViewById(R.id.et_name)) {
            val name = findViewById<EditText>(R.id.et_name).text.toString()
            val phone = findViewById<EditText>(R.id.et_phone).text.toString()
            val address = findViewById<EditText>(R.id.et_address).text.toString()
            if (TextUtils.isEmpty(name)) {
                findViewById<Button>(R.id.button).isEnabled = false
                findViewById<EditText>(R.id.et_name).error = "请输入收货人姓名"
            } else if (TextUtils.isEmpty(phone)) {
                findViewById<Button>(R.id.button).isEnabled = false
                findViewById<EditText>(R.id.et_phone).error = "请输入收货人手机号"
            } else if (TextUtils.isEmpty(province)) {
                findViewById<Button>(R.id.button).isEnabled = false
            } else if (!TextUtils.isEmpty(address)) {
                findViewById<Button>(R.id.button).isEnabled = true
            }
        }
        // This fires when onSelected writes the region text; unlike the field watchers it does not
        // test province, because onSelected sets province before it writes this text.
        findViewById<TextView>(R.id.tv_area).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val area = s.toString()
                val name = findViewById<EditText>(R.id.et_name).text.toString()
                val phone = findViewById<EditText>(R.id.et_phone).text.toString()
                val address = findViewById<EditText>(R.id.et_address).text.toString()
                // The placeholder text means no region has been picked yet
                if (area == "请选择省市区"){

                } else if (TextUtils.isEmpty(name)) {
                    findViewById<Button>(R.id.button).isEnabled = false
                    findViewById<EditText>(R.id.et_name).error = "请输入收货人姓名"
                } else if (TextUtils.isEmpty(phone)) {
                    findViewById<Button>(R.id.button).isEnabled = false
                    findViewById<EditText>(R.id.et_phone).error = "请输入收货人手机号"
                } else if (!TextUtils.isEmpty(address)) {
                    findViewById<Button>(R.id.button).isEnabled = true
                }
            }
        })
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener { dismiss() }
        // Values are read at click time, so the map holds the current text; it has no id, which
        // the adapter adds itself when editing.
        findViewById<Button>(R.id.button).setOnClickListener {
            val name = findViewById<EditText>(R.id.et_name).text.toString()
            val phone = findViewById<EditText>(R.id.et_phone).text.toString()
            val address = findViewById<EditText>(R.id.et_address).text.toString()
            val map = ArrayMap<String, Any>().apply {
                put("userName", name)
                put("phone", phone)

                put("province", province)
                put("city", city)
                put("area", area)
                put("address", address)
            }

            // The popup closes before the listener runs, so any work done by the callback happens
            // after the form is gone.
            dismiss()
            listener?.onSubmit(map)
        }
        val cityPicker = JDCityPicker()
        val cityConfig = JDCityConfig.Builder().build()
        // PRO_CITY_DIS asks the picker for all three levels, which onSelected relies on to fill
        // province, city and area.
        cityConfig.setShowType(JDCityConfig.ShowType.PRO_CITY_DIS)
        cityPicker.init(context)
        cityPicker.setConfig(cityConfig)
        // A pick first stores the names that the submit map reads and then updates tv_area, which
        // triggers that view's watcher.
        cityPicker.setOnCityItemClickListener(object : OnCityItemClickListener() {
            override fun onSelected(province: ProvinceBean, city: CityBean, district: DistrictBean) {
                this@EditAddressView.province = province.name
                this@EditAddressView.city = city.name
                this@EditAddressView.area = district.name
                findViewById<TextView>(R.id.tv_area).text = province.name + " " + city.name + " " + district.name
            }

            // Cancelling keeps the previous region and leaves the button state unchanged.
            override fun onCancel() {

            }
        })

        // The picker is built once per popup creation and reused for every tap on the region text.
        findViewById<TextView>(R.id.tv_area).setOnClickListener { cityPicker.showCityPicker() }
    }

    /**
     * Drops the edit details and passes the callback only the final text; the watchers in onCreate
     * ignore that argument and re-read all the fields instead.
     */
    private class CallbackTextWatcher(private val callback: (input: String) -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            callback(s.toString())
        }
    }
}
