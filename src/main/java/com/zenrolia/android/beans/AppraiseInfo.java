/*
 * Carries one review entry as text fields with getter and setter pairs that only store and return
 * the given reference. The time of the review appears in three fields, create_time,
 * str_create_time and str_day, and none is derived from another inside the class. The review's
 * target is described by comment_object_id and comment_object_type, which are set separately;
 * nothing here checks that they agree.
 */
package com.zenrolia.android.beans;

public class AppraiseInfo {

    /**
     * Fields without a modifier are package-private, so same-package classes can assign them
     * without the setters.
     */
    String id;
    String reg_order_id;
    String user_id;
    String user_name;
    String user_avatar;
    String comment_content;
    String create_time;
    String str_create_time;
    String str_day;
    String hospital_id;
    String comment_object_id;
    String comment_object_type;
    String disease_id;
    /**
     * score is a string, so sorting or averaging scores requires parsing and a plan for null or
     * malformed text.
     */
    String  score;
    String see_doctor_date;
    String  status;
    String  verify_explain;
    /**
     * disease_name is private, unlike the rest, and is reached only through its getter and setter.
     */
    private String disease_name;


    public String getStr_create_time() {
        return str_create_time;
    }

    public void setStr_create_time(String str_create_time) {
        this.str_create_time = str_create_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComment_object_type() {
        return comment_object_type;
    }

    public void setComment_object_type(String comment_object_type) {
        this.comment_object_type = comment_object_type;
    }

    /**
     * These accessors appear before the department_id declaration below; Java resolves fields per
     * class, so source order does not matter.
     */
    public String getDepartment_id() {
        return department_id;
    }

    public void setDepartment_id(String department_id) {
        this.department_id = department_id;
    }

    /**
     * Declared between methods but otherwise like the other package-private fields, and null until
     * set.
     */
    String department_id;

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getSee_doctor_date() {
        return see_doctor_date;
    }

    public void setSee_doctor_date(String see_doctor_date) {
        this.see_doctor_date = see_doctor_date;
    }

    /**
     * verify_explain is stored exactly as given and has no link to status within this class.
     */
    public String getVerify_explain() {
        return verify_explain;
    }

    public void setVerify_explain(String verify_explain) {
        this.verify_explain = verify_explain;
    }

    public String getStr_day() {
        return str_day;
    }

    public void setStr_day(String str_day) {
        this.str_day = str_day;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getHospital_id() {
        return hospital_id;
    }

    public void setHospital_id(String hospital_id) {
        this.hospital_id = hospital_id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getComment_content() {
        return comment_content;
    }

    public void setComment_content(String comment_content) {
        this.comment_content = comment_content;
    }

    public String getDisease_id() {
        return disease_id;
    }

    public void setDisease_id(String disease_id) {
        this.disease_id = disease_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getReg_order_id() {
        return reg_order_id;
    }

    public void setReg_order_id(String reg_order_id) {
        this.reg_order_id = reg_order_id;
    }

    public String getComment_object_id() {
        return comment_object_id;
    }

    public void setComment_object_id(String comment_object_id) {
        this.comment_object_id = comment_object_id;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    /**
     * Returns null until setDisease_name is called.
     */
    public String getDisease_name() {
        return disease_name;
    }

    public void setDisease_name(String disease_name) {
        this.disease_name = disease_name;
    }
}
