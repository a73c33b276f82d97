/*
 * Keeps an order's fields public and named like its JSON keys, so a parser can fill them directly;
 * loading is the only numeric field.
 */
package com.cyderia.het.model;

/**
 * 未完结的运单，由网页通过JS桥以JSON传入
 */
public class Order {

    public String orderNumber;
    public String name;
    public String weightName;
    public String fromName;
    public String fromAddress;
    public String beginTime;
    public String toName;
    public String toAddress;
    public String endTime;
    /**
     * 0 未装货，其他为已装货
     */
    public int loading;

}
