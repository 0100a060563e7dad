// Stand-in for the city picker's com.lljjcoder.bean.CityBean (library not available here): a city of the
// picker's region data and its districts.
package com.lljjcoder.bean;

import java.util.List;

public class CityBean {
    public final String name;
    public final List<DistrictBean> cityList;

    public CityBean(String name, List<DistrictBean> cityList) {
        this.name = name;
        this.cityList = cityList;
    }

    @Override
    public String toString() {
        return name;
    }
}
