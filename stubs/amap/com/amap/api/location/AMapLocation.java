// Stand-in for the AMap location SDK (not served by any registry here): only the members the app calls.
package com.amap.api.location;

/**
 * One location result: error code 0 with the district, or a non-zero error code.
 */
public class AMapLocation {
    private final int errorCode;
    private final String district;

    AMapLocation(int errorCode, String district) {
        this.errorCode = errorCode;
        this.district = district;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDistrict() {
        return district;
    }
}
