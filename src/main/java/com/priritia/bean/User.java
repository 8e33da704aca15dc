/*
 * Holds the per-user columns stored on the Bmob backend alongside the login fields inherited from
 * BmobUser, as a plain bean of private fields, each with a getter and a setter. No accessor
 * validates, converts or copies anything: each setter stores the reference it is given, and each
 * getter returns it unchanged. Values set here reach the backend only when the object is saved or
 * updated through the SDK.
 */
package com.priritia.bean;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobRelation;

import java.util.Date;
import java.util.List;

/**
 * Field names are the keys the SDK serializes, so renaming a field changes which backend column it
 * reads and writes.
 */
public class User extends BmobUser {
    private String avatarUrl;
    private String currentClassInfo;
    private String currentClassID;
    private Date expireDate;
    /**
     * The list is stored and returned as the same reference, so adding to the result of the getter
     * changes this object without calling the setter.
     */
    private List<String> postedTaskObjectIds;
    private String clientVersion;
    private List<String> _class;
    /**
     * A BmobRelation carries add and remove operations to send with an update rather than a list
     * of rows; the related rows are read with a separate query.
     */
    private BmobRelation myMessage;
    private String alias;
    private List<String> paymentInfo;
    private BmobRelation myCollection;
    /**
     * Kept as a bare id string, not a pointer, so nothing here loads or checks the row it names.
     */
    private String userDataObjectId;
    private String deviceId;
    private String userTag;
    /**
     * Declared as Number, so the field may hold any Number subclass; read it with intValue() or
     * doubleValue() rather than casting to one boxed type, and check for null first.
     */
    private Number totalScore;
    private String userType;
    private String region;
    public String getRegion() {
        return region;
    }
    public void setRegion(String region) {
        this.region = region;
    }
    public String getUserType() {
        return userType;
    }
    public void setUserType(String userType) {
        this.userType = userType;
    }
    public Number getTotalScore() {
        return totalScore;
    }
    public void setTotalScore(Number totalScore) {
        this.totalScore = totalScore;
    }
    public String getUserTag() {
        return userTag;
    }
    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public String getUserDataObjectId() {
        return userDataObjectId;
    }
    public void setUserDataObjectId(String userDataObjectId) {
        this.userDataObjectId = userDataObjectId;
    }
    public BmobRelation getMyCollection() {
        return myCollection;
    }
    public void setMyCollection(BmobRelation myCollection) {
        this.myCollection = myCollection;
    }
    public List<String> getPaymentInfo() {
        return paymentInfo;
    }
    public void setPaymentInfo(List<String> paymentInfo) {
        this.paymentInfo = paymentInfo;
    }
    public String getAlias() {
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public BmobRelation getMyMessage() {
        return myMessage;
    }
    public void setMyMessage(BmobRelation myMessage) {
        this.myMessage = myMessage;
    }
    /**
     * Here get_class returns a list of strings, unlike the single string of the same name in the
     * task-status bean.
     */
    public List<String> get_class() {
        return _class;
    }
    public void set_class(List<String> _class) {
        this._class = _class;
    }
    public List<String> getPostedTaskObjectIds() {
        return postedTaskObjectIds;
    }
    public void setPostedTaskObjectIds(List<String> postedTaskObjectIds) {
        this.postedTaskObjectIds = postedTaskObjectIds;
    }
    public Date getExpireDate() {
        return expireDate;
    }
    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }
    public String getCurrentClassInfo() {
        return currentClassInfo;
    }
    public void setCurrentClassInfo(String currentClassInfo) {
        this.currentClassInfo = currentClassInfo;
    }
    public String getAvatarUrl() {
        return avatarUrl;
    }
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
    public String getClientVersion() {
        return clientVersion;
    }
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getCurrentClassID() {
        return currentClassID;
    }

    public void setCurrentClassID(String currentClassID) {
        this.currentClassID = currentClassID;
    }
}
