/*
 * Holds an OCR reply: a list of SubjectResult items, a subject count, a code, an image URL and a
 * single SubjectResult. Plain getters and setters let a JSON binder such as fastjson fill it, and
 * toString prints it.
 */
package com.calmera.study.ai.net.response;

import java.util.List;

public class ClientOrcResult {

    private List<SubjectResult> items;

    private Integer subjectCount;

    private Integer code;

    private String imageUrl;

    private SubjectResult ocrResult;

    /**
     * Prints every field; only imageUrl is wrapped in single quotes, and null fields appear as
     * null.
     */
    @Override
    public String toString() {
        return "ClientOrcResult{"
                + "items="
                + items
                + ", subjectCount="
                + subjectCount
                + ", code="
                + code
                + ", imageUrl='"
                + imageUrl
                + '\''
                + ", ocrResult="
                + ocrResult
                + '}';
    }

    public Integer getCode() {
        return code;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<SubjectResult> getItems() {
        return items;
    }

    public SubjectResult getOcrResult() {
        return ocrResult;
    }

    public Integer getSubjectCount() {
        return subjectCount;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setItems(List<SubjectResult> items) {
        this.items = items;
    }

    public void setOcrResult(SubjectResult ocrResult) {
        this.ocrResult = ocrResult;
    }

    public void setSubjectCount(Integer subjectCount) {
        this.subjectCount = subjectCount;
    }
}
