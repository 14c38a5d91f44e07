/*
 * Holds one hospital's descriptive text, image references, counts, an int code and a list of
 * DepartmentInfo entries, each behind a plain getter and setter. Most values are strings,
 * including the counts, while code and attention_id are ints that default to 0.
 */
package com.zenrolia.android.beans;

import java.util.List;

public class HospitalInfo {

    /**
     * attention_id is private and starts at 0, so an unset value reads the same as one set to 0.
     */
    private int attention_id;

    String hospital_introduce;
    String avatar;
    String background_img;
    String hospital_name;
    /**
     * code defaults to 0 when never set.
     */
    int code;
    String hospital_level;
    /**
     * setDepartment keeps the caller's list object itself rather than a copy, so changes through
     * either reference alter what getDepartment returns; it is null until set.
     */
    List<DepartmentInfo> department;
    /**
     * attention_num and patient_num hold counts as strings, so arithmetic on them needs parsing.
     */
    String attention_num;

    String patient_num;

    public String getHospital_level() {
        return hospital_level;
    }

    public void setHospital_level(String hospital_level) {
        this.hospital_level = hospital_level;
    }

    public String getAttention_num() {
        return attention_num;
    }

    public void setAttention_num(String attention_num) {
        this.attention_num = attention_num;
    }

    public String getPatient_num() {
        return patient_num;
    }

    public void setPatient_num(String patient_num) {
        this.patient_num = patient_num;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<DepartmentInfo> getDepartment() {
        return department;
    }

    public void setDepartment(List<DepartmentInfo> department) {
        this.department = department;
    }

    public String getHospital_introduce() {
        return hospital_introduce;
    }

    public void setHospital_introduce(String hospital_introduce) {
        this.hospital_introduce = hospital_introduce;
    }

    public String getBackground_img() {
        return background_img;
    }

    public void setBackground_img(String background_img) {
        this.background_img = background_img;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public int getAttention_id() {
        return attention_id;
    }

    public void setAttention_id(int attention_id) {
        this.attention_id = attention_id;
    }
}
