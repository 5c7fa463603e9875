/*
 * Order that the host app fills in before starting a payment; all four values are strings, the
 * amount too, as in "0.01".
 */
package com.pribevan.chpaysdk.dao;

/**
 * 订单，由接入的应用填写
 */
public class CHOrder {
    private String order_no;
    private String amount;
    private String subject;
    private String body;

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
