/*
 * Holds the payment server's reply to an order request. It has no setters, and its field names
 * match the reply's JSON keys, such as respMsg, cashUrl2 and order_no.
 */
package com.pribevan.chpaysdk.dao;

/**
 * 下单接口的应答
 */
public class ApiPayment {
    private String respMsg;
    private String cashUrl;
    private String cashUrl2;
    private String amount;
    private String body;
    private String order_no;
    private String subject;

    public String getRespMsg() {
        return respMsg;
    }

    public String getCashUrl() {
        return cashUrl;
    }

    public String getCashUrl2() {
        return cashUrl2;
    }

    public String getAmount() {
        return amount;
    }

    public String getBody() {
        return body;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getSubject() {
        return subject;
    }
}
