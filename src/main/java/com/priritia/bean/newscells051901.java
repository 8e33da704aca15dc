package com.priritia.bean;

import java.util.List;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobRelation;

/**
 * Bmob row for one class news post. Bmob maps this class to the table of the same name, digits
 * included. cellType is "regular" or "video"; a video post keeps its file in videoUrl and its
 * thumbnails in imageListArray.
 */
public class newscells051901 extends BmobObject {
    private String userName;
    private String contentText;
    private String cellType;
    private String videoUrl;
    private String alias;
    /**
     * Image URLs of the post, in order; null when the post has none.
     */
    private List<String> imageListArray;
    /**
     * Aliases of the users who liked the post; null until the first like.
     */
    private List<String> likes;
    private BmobRelation comments;
    private BmobRelation imageList;
    /**
     * Nullable Boolean: a post is deleted by setting it, not by removing the row.
     */
    private Boolean isDeleted;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<String> getImageListArray() {
        return imageListArray;
    }

    public void setImageListArray(List<String> imageListArray) {
        this.imageListArray = imageListArray;
    }

    public List<String> getLikes() {
        return likes;
    }

    public void setLikes(List<String> likes) {
        this.likes = likes;
    }

    public BmobRelation getComments() {
        return comments;
    }

    public void setComments(BmobRelation comments) {
        this.comments = comments;
    }

    public BmobRelation getImageList() {
        return imageList;
    }

    public void setImageList(BmobRelation imageList) {
        this.imageList = imageList;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
