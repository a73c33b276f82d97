/*
 * Holds a longitude and latitude pair in public mutable fields with no checks.
 */
package com.cyderia.het.model;

/**
 * 经纬度
 */
public class LngLat {

    public double lng;
    public double lat;

}
