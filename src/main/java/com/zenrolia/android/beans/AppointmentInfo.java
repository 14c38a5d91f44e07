/*
 * Holds one appointment record as two dozen text fields, each behind a getter and setter pair that
 * stores or returns the reference with no checks, copying or conversion. Nothing in the class
 * links one field to another, so an id such as doctor_id and its matching name such as doctor_name
 * stay consistent only if the caller sets both. Every field starts as null until it is assigned.
 */
package com.zenrolia.android.beans;

public class AppointmentInfo {

    /**
     * Fields without a modifier are package-private, so any class in com.zenrolia.android.beans
     * can read or overwrite them directly without going through the setters below.
     */
    String  id;
    String  hospital_id;
    String  department_id;
    String  doctor_id;
    String  member_id;
    String serial_num;
    /**
     * order_time and order_time_format are independent strings; setting one never updates the
     * other, and the class does not parse either.
     */
    String order_time;
    String order_time_format;
    String order_apply_time;
    /**
     * ampm and order_ampm are likewise two separate values with no rule tying them together here.
     */
    String  ampm;
    String order_ampm;
    String  status;
    String  patient_id;
    String  disease_id;
    /**
     * first_visit is text rather than a boolean, so callers compare string contents instead of
     * testing a flag.
     */
    String first_visit;
    String  outpatient_type;
    String  outpatient_title;
    String  doctor_name;
    String  department_name;
    String  hospital_name;
    /**
     * is_comment is the only private field, so unlike its neighbours it can be changed only
     * through setIs_comment.
     */
    private String is_comment;
    /**
     * reg_price is kept as a string; any arithmetic on it needs an explicit parse, which fails on
     * null or non-numeric text.
     */
    String  reg_price;
    String  patient_name;
    String outpatient_id;

    public String getDoctor_name() {
        return doctor_name;
    }

    public void setDoctor_name(String doctor_name) {
        this.doctor_name = doctor_name;
    }

    public String getReg_price() {
        return reg_price;
    }

    public void setReg_price(String reg_price) {
        this.reg_price = reg_price;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public String getOutpatient_id() {
        return outpatient_id;
    }

    public void setOutpatient_id(String outpatient_id) {
        this.outpatient_id = outpatient_id;
    }

    public String getPatient_name() {
        return patient_name;
    }

    public void setPatient_name(String patient_name) {
        this.patient_name = patient_name;
    }

    /**
     * Returns the raw status text; the class gives its values no meaning and never branches on
     * them.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFirst_visit() {
        return first_visit;
    }

    public void setFirst_visit(String first_visit) {
        this.first_visit = first_visit;
    }

    public String getDepartment_id() {
        return department_id;
    }

    public void setDepartment_id(String department_id) {
        this.department_id = department_id;
    }

    public String getOutpatient_type() {
        return outpatient_type;
    }

    public void setOutpatient_type(String outpatient_type) {
        this.outpatient_type = outpatient_type;
    }

    public String getDoctor_id() {
        return doctor_id;
    }

    public void setDoctor_id(String doctor_id) {
        this.doctor_id = doctor_id;
    }

    public String getOutpatient_title() {
        return outpatient_title;
    }

    public void setOutpatient_title(String outpatient_title) {
        this.outpatient_title = outpatient_title;
    }

    public String getOrder_ampm() {
        return order_ampm;
    }

    public void setOrder_ampm(String order_ampm) {
        this.order_ampm = order_ampm;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getOrder_apply_time() {
        return order_apply_time;
    }

    public void setOrder_apply_time(String order_apply_time) {
        this.order_apply_time = order_apply_time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrder_time_format() {
        return order_time_format;
    }

    public void setOrder_time_format(String order_time_format) {
        this.order_time_format = order_time_format;
    }

    public String getAmpm() {
        return ampm;
    }

    public void setAmpm(String ampm) {
        this.ampm = ampm;
    }

    public String getOrder_time() {
        return order_time;
    }

    public void setOrder_time(String order_time) {
        this.order_time = order_time;
    }

    public String getHospital_id() {
        return hospital_id;
    }

    public void setHospital_id(String hospital_id) {
        this.hospital_id = hospital_id;
    }

    public String getSerial_num() {
        return serial_num;
    }

    public void setSerial_num(String serial_num) {
        this.serial_num = serial_num;
    }

    public String getDisease_id() {
        return disease_id;
    }

    public void setDisease_id(String disease_id) {
        this.disease_id = disease_id;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public String getDepartment_name() {
        return department_name;
    }

    public void setDepartment_name(String department_name) {
        this.department_name = department_name;
    }

    /**
     * Returns null when setIs_comment has never been called, since the field has no default value.
     */
    public String getIs_comment() {
        return is_comment;
    }

    public void setIs_comment(String is_comment) {
        this.is_comment = is_comment;
    }
}
