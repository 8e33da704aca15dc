/*
 * Records one user's state on one task for the Bmob backend. It holds name and user strings, score
 * and progress numbers, finish and deletion flags, and parent and teacher submissions. The
 * submissions are split into text strings and photo or video relations. The accessors store and
 * return references without checks, and the Boolean and Number wrapper fields stay null until set.
 */
package com.priritia.bean;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobRelation;

/**
 * Fields are serialized by name, so the backend column keys are these exact identifiers, including
 * _class and isDeleted.
 */
public class taskstatus051901 extends BmobObject {
    private String taskName;
    private String taskUser;
    /**
     * No range is enforced on scorePoints or taskProgress here, and nothing clamps progress or
     * ties it to taskFinished.
     */
    private Number scorePoints;
    private String taskContentObjectId;
    /**
     * Unboxing a null taskFinished or isDeleted into a primitive boolean throws a
     * NullPointerException, so test for null or compare with Boolean.TRUE.
     */
    private Boolean taskFinished;
    private Number taskProgress;
    private String alias;
    private Boolean isDeleted;
    /**
     * Here _class is a single string, unlike the list of the same name on the user bean.
     */
    private String _class;
    /**
     * Parent and teacher uploads are kept in separate fields per media type. Text is stored inline
     * as strings, while photos and videos are relations whose members change through update
     * operations, not by replacing this reference.
     */
    private BmobRelation parentVideoUpload;
    private BmobRelation teacherVideoUpload;
    private String parentTextUpload;
    private String teacherTextUpload;
    private BmobRelation parentPhotoUpload;
    private BmobRelation teacherPhotoUpload;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskUser() {
        return taskUser;
    }

    public void setTaskUser(String taskUser) {
        this.taskUser = taskUser;
    }

    public Number getScorePoints() {
        return scorePoints;
    }

    public void setScorePoints(Number scorePoints) {
        this.scorePoints = scorePoints;
    }

    public Boolean getTaskFinished() {
        return taskFinished;
    }

    public void setTaskFinished(Boolean taskFinished) {
        this.taskFinished = taskFinished;
    }

    public Number getTaskProgress() {
        return taskProgress;
    }

    public void setTaskProgress(Number taskProgress) {
        this.taskProgress = taskProgress;
    }

    /**
     * The getter is named getIsDeleted, so bean introspection sees a property called isDeleted
     * that matches the field name.
     */
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getTaskContentObjectId() {
        return taskContentObjectId;
    }

    public void setTaskContentObjectId(String taskContentObjectId) {
        this.taskContentObjectId = taskContentObjectId;
    }

    public BmobRelation getParentVideoUpload() {
        return parentVideoUpload;
    }

    public void setParentVideoUpload(BmobRelation parentVideoUpload) {
        this.parentVideoUpload = parentVideoUpload;
    }

    public BmobRelation getTeacherVideoUpload() {
        return teacherVideoUpload;
    }

    public void setTeacherVideoUpload(BmobRelation teacherVideoUpload) {
        this.teacherVideoUpload = teacherVideoUpload;
    }

    public String getParentTextUpload() {
        return parentTextUpload;
    }

    public void setParentTextUpload(String parentTextUpload) {
        this.parentTextUpload = parentTextUpload;
    }

    public String getTeacherTextUpload() {
        return teacherTextUpload;
    }

    public void setTeacherTextUpload(String teacherTextUpload) {
        this.teacherTextUpload = teacherTextUpload;
    }

    public BmobRelation getParentPhotoUpload() {
        return parentPhotoUpload;
    }

    public void setParentPhotoUpload(BmobRelation parentPhotoUpload) {
        this.parentPhotoUpload = parentPhotoUpload;
    }

    public BmobRelation getTeacherPhotoUpload() {
        return teacherPhotoUpload;
    }

    public void setTeacherPhotoUpload(BmobRelation teacherPhotoUpload) {
        this.teacherPhotoUpload = teacherPhotoUpload;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String get_class() {
        return _class;
    }

    public void set_class(String _class) {
        this._class = _class;
    }
}
