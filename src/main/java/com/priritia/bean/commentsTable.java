/*
 * Carries one comment row for the Bmob backend: the text, a like count, the author name and alias
 * as strings, and an image relation. Every accessor simply reads or replaces its field.
 */
package com.priritia.bean;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobRelation;

public class commentsTable extends BmobObject {
    private String commentContent;
    /**
     * A null count means the field was never set, so a caller that treats it as zero must check
     * for null before calling intValue().
     */
    private Number commentLikeCount;
    private BmobRelation commentImages;
    /**
     * Author name and alias are plain strings set on each comment and are not read from any user
     * row here.
     */
    private String commentUserName;
    private String commentUserAlias;
    /**
     * Only a bare id string is stored, without pointer semantics.
     */
    private String commentOwnerObjectId;

    public String getCommentOwnerObjectId() {
        return commentOwnerObjectId;
    }

    public void setCommentOwnerObjectId(String commentOwnerObjectId) {
        this.commentOwnerObjectId = commentOwnerObjectId;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public Number getCommentLikeCount() {
        return commentLikeCount;
    }

    public void setCommentLikeCount(Number commentLikeCount) {
        this.commentLikeCount = commentLikeCount;
    }

    public BmobRelation getCommentImages() {
        return commentImages;
    }

    public void setCommentImages(BmobRelation commentImages) {
        this.commentImages = commentImages;
    }

    public String getCommentUserName() {
        return commentUserName;
    }

    public void setCommentUserName(String commentUserName) {
        this.commentUserName = commentUserName;
    }

    public String getCommentUserAlias() {
        return commentUserAlias;
    }

    public void setCommentUserAlias(String commentUserAlias) {
        this.commentUserAlias = commentUserAlias;
    }
}
