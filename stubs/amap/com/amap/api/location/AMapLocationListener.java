// Stand-in for the AMap location SDK (not served by any registry here): only the members the app calls.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
