/*
 * Carries one review entry with the same text fields as AppraiseInfo plus disease_name_en and
 * disease_name_zh, all stored and returned by plain getter and setter pairs. The two classes share
 * no supertype, so code written for one cannot take the other without copying field by field. Here
 * every field, disease_name included, is package-private, so same-package classes can assign any
 * of them directly.
 */
package com.zenrolia.android.beans;

public class DoctorAppraiseInfo {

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
     * The three disease name fields are kept separately; no method here picks one by language, so
     * the caller chooses which to show and handles any that are null.
     */
    String disease_name;
    String disease_name_en;
    String disease_name_zh;
    /**
     * score is text, so comparing scores needs a parse that must cope with null or non-numeric
     * values.
     */
    String  score;
    String see_doctor_date;
    String  status;
    String  verify_explain;

    /**
     * Returns null unless setDisease_name_en was called or a same-package class assigned the
     * field.
     */
    public String getDisease_name_en() {
        return disease_name_en;
    }

    public void setDisease_name_en(String disease_name_en) {
        this.disease_name_en = disease_name_en;
    }

    public String getDisease_name_zh() {
        return disease_name_zh;
    }

    public void setDisease_name_zh(String disease_name_zh) {
        this.disease_name_zh = disease_name_zh;
    }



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
     * These accessors precede the department_id declaration below; field order in the source has
     * no effect in Java.
     */
    public String getDepartment_id() {
        return department_id;
    }

    public void setDepartment_id(String department_id) {
        this.department_id = department_id;
    }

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
     * verify_explain is kept exactly as given and is not tied to status in this class.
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

    /**
     * Returns only disease_name; it does not fall back to the English or Chinese variants when
     * this one is null.
     */
    public String getDisease_name() {
        return disease_name;
    }

    public void setDisease_name(String disease_name) {
        this.disease_name = disease_name;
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

    /**
     * Returns the stored avatar reference unchanged, or null if it was never set.
     */
    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

}
