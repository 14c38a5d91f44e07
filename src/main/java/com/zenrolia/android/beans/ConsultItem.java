/*
 * Holds one item made of a text body, a name string and nine int fields, each behind a getter and
 * setter that simply copy the value in or out. Because the ints default to 0, a value that was
 * never set cannot be told apart from one set to 0, while the two strings default to null.
 */
package com.zenrolia.android.beans;

public class ConsultItem {
    int user_id;
    String content;
    /**
     * create_time is a 32-bit int, so it holds values only up to Integer.MAX_VALUE; a larger
     * number would have to be narrowed before setCreate_time and would wrap.
     */
    int create_time;
    int object_id;
    /**
     * is_read is an int rather than a boolean; the class keeps whatever number it is given, not
     * just 0 or 1.
     */
    int is_read;
    int object_type;
    int reply_status;
    int recommend_doctor_id;
    int recommend_department_id;
    int content_type;


    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCreate_time() {
        return create_time;
    }

    public void setCreate_time(int create_time) {
        this.create_time = create_time;
    }

    public int getObject_id() {
        return object_id;
    }

    public void setObject_id(int object_id) {
        this.object_id = object_id;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public int getObject_type() {
        return object_type;
    }

    public void setObject_type(int object_type) {
        this.object_type = object_type;
    }

    public int getReply_status() {
        return reply_status;
    }

    public void setReply_status(int reply_status) {
        this.reply_status = reply_status;
    }

    public int getRecommend_doctor_id() {
        return recommend_doctor_id;
    }

    public void setRecommend_doctor_id(int recommend_doctor_id) {
        this.recommend_doctor_id = recommend_doctor_id;
    }

    public int getRecommend_department_id() {
        return recommend_department_id;
    }

    public void setRecommend_department_id(int recommend_department_id) {
        this.recommend_department_id = recommend_department_id;
    }

    public int getContent_type() {
        return content_type;
    }

    public void setContent_type(int content_type) {
        this.content_type = content_type;
    }

    /**
     * obj_name is private and declared at the end, so it is reached only through these two
     * methods.
     */
    public String getObj_name() {
        return obj_name;
    }

    public void setObj_name(String obj_name) {
        this.obj_name = obj_name;
    }

    private String obj_name;
}
