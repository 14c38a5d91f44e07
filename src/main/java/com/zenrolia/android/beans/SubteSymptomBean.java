/*
 * Pairs a symptom id and name with a body-part id and name, all private and reached only through
 * the getters and setters, with the fields declared after the methods that use them.
 */
package com.zenrolia.android.beans;

public class SubteSymptomBean {

    private int symptom_id;

    public int getSymptom_id() {
        return symptom_id;
    }

    public void setSymptom_id(int symptom_id) {
        this.symptom_id = symptom_id;
    }

    public int getBodypart_id() {
        return bodypart_id;
    }

    public void setBodypart_id(int bodypart_id) {
        this.bodypart_id = bodypart_id;
    }

    public String getSymptom_name() {
        return symptom_name;
    }

    public void setSymptom_name(String symptom_name) {
        this.symptom_name = symptom_name;
    }

    public String getBodypart_name() {
        return bodypart_name;
    }

    public void setBodypart_name(String bodypart_name) {
        this.bodypart_name = bodypart_name;
    }

    /**
     * Unset ids read as 0 and unset names as null.
     */
    private int bodypart_id;
    private String symptom_name;
    private String bodypart_name;
}
