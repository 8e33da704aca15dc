/*
 * Describes one class row on the Bmob backend. Its identifiers and term are plain strings, its QR
 * code image is a BmobFile, and three BmobRelation fields link users. The accessors only store and
 * return references; saving, querying and relation updates are done through the SDK.
 */
package com.priritia.bean;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobRelation;

/**
 * BmobObject supplies the objectId, createdAt and updatedAt fields that address and stamp this
 * row.
 */
public class classInfoTable extends BmobObject {
    private String classID;
    private String unitName;
    /**
     * A BmobFile refers to an uploaded file, so the image data itself is not held in this row.
     */
    private BmobFile classQrcode;
    /**
     * Each relation field collects add or remove operations for one update; listing its members
     * takes a related-to query on that field name.
     */
    private BmobRelation kdTeacher;
    private BmobRelation kdAdmin;
    private BmobRelation userList;
    private String className;
    private String semester;
    /**
     * The year and semester fields are free strings with no format check here.
     */
    private String year;
    /**
     * Only a bare id string is stored, so no pointer keeps it in step with the row it names.
     */
    private String kintergardenObjectId;

    public String getKintergardenObjectId() {
        return kintergardenObjectId;
    }

    public void setKintergardenObjectId(String kintergardenObjectId) {
        this.kintergardenObjectId = kintergardenObjectId;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getSemester() {
        return semester;
    }

    public void setSemester(String semester) {
        this.semester = semester;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public BmobRelation getUserList() {
        return userList;
    }

    public void setUserList(BmobRelation userList) {
        this.userList = userList;
    }

    public BmobRelation getKdAdmin() {
        return kdAdmin;
    }

    public void setKdAdmin(BmobRelation kdAdmin) {
        this.kdAdmin = kdAdmin;
    }

    public BmobRelation getKdTeacher() {
        return kdTeacher;
    }

    public void setKdTeacher(BmobRelation kdTeacher) {
        this.kdTeacher = kdTeacher;
    }

    public BmobFile getClassQrcode() {
        return classQrcode;
    }

    public void setClassQrcode(BmobFile classQrcode) {
        this.classQrcode = classQrcode;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getClassID() {
        return classID;
    }

    public void setClassID(String classID) {
        this.classID = classID;
    }
}
