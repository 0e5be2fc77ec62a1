/*
 * Plain holder for the parameters a WeChat Pay request needs, filled through its setters. Every
 * field starts null until set.
 */
package com.selredex.zhizuo.model;

/**
 * WeChat Pay's order parameters, from an order's pay_parameters.
 */
public class WxPayBean {
    private String appId;
    private String nonceStr;
    /**
     * Named package1 because package is a reserved word in Java and cannot be a field name.
     */
    private String package1;
    private String partnerid;
    private String prepayid;
    private String timeStamp;
    private String sign;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getPackage1() {
        return package1;
    }

    public void setPackage1(String package1) {
        this.package1 = package1;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public void setPartnerid(String partnerid) {
        this.partnerid = partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public void setPrepayid(String prepayid) {
        this.prepayid = prepayid;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
