// Stand-in for the city picker's com.lljjcoder.style.cityjd.JDCityPicker (library not available here): a
// bottom dialog with three lists (province, city, district) over the region data in
// stubs/com/lljjcoder/region.json (read from the class path). Picking a province lists its cities,
// picking a city lists its districts, picking a district closes the dialog and calls
// onSelected(province, city, district); 取消, back or a tap outside calls onCancel().
package com.lljjcoder.style.cityjd;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.IntConsumer;

public class JDCityPicker {
    private Context context;
    private JDCityConfig config;
    private OnCityItemClickListener listener;
    private final List<ProvinceBean> provinces = new ArrayList<>();

    public void init(Context context) {
        this.context = context;
        try (InputStream in = JDCityPicker.class.getResourceAsStream("/com/lljjcoder/region.json")) {
            JSONArray provinceArray = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int p = 0; p < provinceArray.length(); p++) {
                JSONObject province = provinceArray.getJSONObject(p);
                JSONArray cityArray = province.getJSONArray("city");
                List<CityBean> cities = new ArrayList<>();
                for (int c = 0; c < cityArray.length(); c++) {
                    JSONArray areaArray = cityArray.getJSONObject(c).getJSONArray("area");
                    List<DistrictBean> districts = new ArrayList<>();
                    for (int d = 0; d < areaArray.length(); d++) districts.add(new DistrictBean(areaArray.getString(d)));
                    cities.add(new CityBean(cityArray.getJSONObject(c).getString("name"), districts));
                }
                provinces.add(new ProvinceBean(province.getString("name"), cities));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("region data com/lljjcoder/region.json unreadable", e);
        }
    }

    /**
     * The config is stored but never read: showCityPicker always shows province, city and district
     * columns, whereas the library's picker uses the config's show type to decide which levels
     * appear.
     */
    public void setConfig(JDCityConfig config) {
        this.config = config;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    /** Three columns, as config.showType PRO_CITY_DIS asks. */
    public void showCityPicker() {
        Dialog dialog = new Dialog(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        TextView cancel = item("取消");
        cancel.setOnClickListener(v -> dialog.cancel());
        root.addView(cancel);
        LinearLayout columns = new LinearLayout(context);
        root.addView(columns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
        LinearLayout provinceColumn = column(columns);
        LinearLayout cityColumn = column(columns);
        LinearLayout districtColumn = column(columns);
        fill(provinceColumn, provinces, p -> {
            ProvinceBean province = provinces.get(p);
            districtColumn.removeAllViews();
            fill(cityColumn, province.cityList, c -> {
                CityBean city = province.cityList.get(c);
                fill(districtColumn, city.cityList, d -> {
                    dialog.dismiss();
                    listener.onSelected(province, city, city.cityList.get(d));
                });
            });
        });
        dialog.setOnCancelListener(d -> listener.onCancel());
        dialog.setContentView(root);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private LinearLayout column(LinearLayout columns) {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(column);
        columns.addView(scrollView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return column;
    }

    /** One row per entry; the picked row turns red and onPick gets its index. */
    private void fill(LinearLayout column, List<?> entries, IntConsumer onPick) {
        column.removeAllViews();
        for (int i = 0; i < entries.size(); i++) {
            TextView row = item(entries.get(i).toString());
            int index = i;
            row.setOnClickListener(v -> {
                for (int r = 0; r < column.getChildCount(); r++) {
                    ((TextView) column.getChildAt(r)).setTextColor(r == index ? 0xFFE1232E : Color.DKGRAY);
                }
                onPick.accept(index);
            });
            column.addView(row);
        }
    }

    private TextView item(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(Color.DKGRAY);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        return view;
    }

    private int dp(float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
