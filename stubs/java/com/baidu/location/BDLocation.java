// Stand-in for the Baidu location SDK's BDLocation: one fix, with the address parts the geocoder
// gave for it (null when it gave none).
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    String addrStr;
    String street;
    String city;
    String district;

    BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
