/*
 * Plain data row for one news post, which NewsActivity reads. MainActivity creates video posts
 * through a raw REST create rather than through this class. Setters exist only for likes, comments
 * and isDeleted, the fields changed after a post exists. BmobObject supplies objectId and
 * createdAt, and the news list sorts by createdAt.
 */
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
    /**
     * The poster's display alias, copied when the post is created; MainActivity fills it from
     * GlobalParam.alias.
     */
    private String alias;
    /**
     * Image URLs of the post, in order; null when the post has none.
     */
    private List<String> imageListArray;
    /**
     * Aliases of the users who liked the post; null until the first like.
     */
    private List<String> likes;
    /**
     * There is no getter, because relation members are read with an addWhereRelatedTo query on
     * this post, the way NewsActivity reads a unit's newsCells.
     */
    private BmobRelation comments;
    /**
     * Nullable Boolean: a post is deleted by setting it, not by removing the row.
     */
    private Boolean isDeleted;

    public String getUserName() {
        return userName;
    }

    public String getContentText() {
        return contentText;
    }

    public String getCellType() {
        return cellType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getAlias() {
        return alias;
    }

    public List<String> getImageListArray() {
        return imageListArray;
    }

    public List<String> getLikes() {
        return likes;
    }

    public void setLikes(List<String> likes) {
        this.likes = likes;
    }

    public void setComments(BmobRelation comments) {
        this.comments = comments;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
