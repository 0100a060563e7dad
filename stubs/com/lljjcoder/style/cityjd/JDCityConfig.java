// Stand-in for the city picker's com.lljjcoder.style.cityjd.JDCityConfig (library not available here):
// how many levels JDCityPicker asks for (the app asks for province, city and district).
package com.lljjcoder.style.cityjd;

public class JDCityConfig {
    public enum ShowType { PRO_CITY_DIS }

    ShowType showType = ShowType.PRO_CITY_DIS;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public static class Builder {
        public JDCityConfig build() {
            return new JDCityConfig();
        }
    }
}
