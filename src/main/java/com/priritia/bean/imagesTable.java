/*
 * Stores one media row: an image or a video as a BmobFile, a type string, and two owner id
 * strings. The accessors just read or replace each field.
 */
package com.priritia.bean;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

public class imagesTable extends BmobObject {
    private BmobFile imageFile;
    private String ownerObjectId;
    /**
     * The type string is unchecked, and nothing here ties it to whether imageFile or videoFile is
     * filled. A reader must therefore handle either file being null.
     */
    private String type;
    private BmobFile videoFile;
    private String userObjectId;

    public BmobFile getImageFile() {
        return imageFile;
    }

    public void setImageFile(BmobFile imageFile) {
        this.imageFile = imageFile;
    }

    public String getOwnerObjectId() {
        return ownerObjectId;
    }

    public void setOwnerObjectId(String ownerObjectId) {
        this.ownerObjectId = ownerObjectId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BmobFile getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(BmobFile videoFile) {
        this.videoFile = videoFile;
    }

    public String getUserObjectId() {
        return userObjectId;
    }

    public void setUserObjectId(String userObjectId) {
        this.userObjectId = userObjectId;
    }
}
