package com.cyderia.het.model;

/**
 * 经纬度
 */
public class LngLat {

    public double lng;
    public double lat;

    public LngLat(double lng, double lat) {
        this.lng = lng;
        this.lat = lat;
    }

}
