/*
 * Holds a per-user data row on the Bmob backend: location strings, a unit name, a billing date, a
 * class list, a price and three BmobRelation fields. Each accessor only stores or returns its
 * reference, with no copying or validation.
 */
package com.priritia.bean;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobRelation;

import java.util.Date;
import java.util.List;

public class userDataTable extends BmobObject {

    private String city;
    private String province;
    private String area;
    private String unitName;
    /**
     * A single Date is stored here, and no period or next date is derived from it in this bean.
     */
    private Date billingCycle;
    /**
     * The getter returns the stored list itself, so changing that list changes this object's state
     * before any save.
     */
    private List<String> classList;
    /**
     * The field may hold any Number subclass, so read it with doubleValue() or a similar method
     * rather than a cast, after a null check.
     */
    private Number vipPrice;
    private String region;
    /**
     * Relation fields take add or remove operations for an update; listing their members needs a
     * separate related-to query.
     */
    private BmobRelation newsCells;
    private BmobRelation taskStatus;
    private BmobRelation taskPool;

    public BmobRelation getTaskPool() {
        return taskPool;
    }

    public void setTaskPool(BmobRelation taskPool) {
        this.taskPool = taskPool;
    }

    public BmobRelation getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(BmobRelation taskStatus) {
        this.taskStatus = taskStatus;
    }

    public BmobRelation getNewsCells() {
        return newsCells;
    }

    public void setNewsCells(BmobRelation newsCells) {
        this.newsCells = newsCells;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Number getVipPrice() {
        return vipPrice;
    }

    public void setVipPrice(Number vipPrice) {
        this.vipPrice = vipPrice;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public Date getBillingCycle() {
        return billingCycle;
    }

    public void setBillingCycle(Date billingCycle) {
        this.billingCycle = billingCycle;
    }

    public List<String> getClassList() {
        return classList;
    }

    public void setClassList(List<String> classList) {
        this.classList = classList;
    }

}
