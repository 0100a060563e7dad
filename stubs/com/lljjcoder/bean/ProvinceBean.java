// Stand-in for the city picker's com.lljjcoder.bean.ProvinceBean (library not available here): a province
// of the picker's region data and its cities.
package com.lljjcoder.bean;

import java.util.List;

public class ProvinceBean {
    public final String name;
    public final List<CityBean> cityList;

    public ProvinceBean(String name, List<CityBean> cityList) {
        this.name = name;
        this.cityList = cityList;
    }

    @Override
    public String toString() {
        return name;
    }
}
