/*
 * Plain data row for a task: a name plus two uploaded PDFs held as BmobFile references, which
 * callers turn into file URLs. Only the teaching note file has a setter, so it is the one field
 * the app replaces on an existing row.
 */
package com.priritia.bean;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

/**
 * Bmob row for one task that a teacher can post to a class. The table's level column ("1", "2" or
 * "3": 小班, 中班, 大班) is only queried by name; the task PDF is for students, the teaching note
 * PDF for teachers.
 */
public class tasks extends BmobObject {
    private String taskname;
    private BmobFile taskPdfFile;
    private BmobFile teachingNotePdfFile;

    public String getTaskname() {
        return taskname;
    }

    public BmobFile getTaskPdfFile() {
        return taskPdfFile;
    }

    public BmobFile getTeachingNotePdfFile() {
        return teachingNotePdfFile;
    }

    public void setTeachingNotePdfFile(BmobFile teachingNotePdfFile) {
        this.teachingNotePdfFile = teachingNotePdfFile;
    }
}
