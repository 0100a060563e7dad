// Stand-in for the city picker's com.lljjcoder.bean.DistrictBean (library not available here): a district
// of the picker's region data.
package com.lljjcoder.bean;

public class DistrictBean {
    public final String name;

    public DistrictBean(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
