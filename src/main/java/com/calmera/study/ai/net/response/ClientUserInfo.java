/*
 * Carries a user's id, username, subject count and subject end time, with getters, setters and a
 * toString that lists each field.
 */
package com.calmera.study.ai.net.response;

import java.util.Date;

public class ClientUserInfo {

    private Long id;

    private String username;

    private Integer subjectCount;

    private Date subjectEndTime;

    /**
     * Only username is quoted. subjectEndTime prints through Date.toString in the device's default
     * time zone, and null fields appear as null.
     */
    @Override
    public String toString() {
        return "ClientUserInfo{"
                + "id="
                + id
                + ", username='"
                + username
                + '\''
                + ", subjectCount="
                + subjectCount
                + ", subjectEndTime="
                + subjectEndTime
                + '}';
    }

    public Long getId() {
        return id;
    }

    public Integer getSubjectCount() {
        return subjectCount;
    }

    public Date getSubjectEndTime() {
        return subjectEndTime;
    }

    public String getUsername() {
        return username;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSubjectCount(Integer subjectCount) {
        this.subjectCount = subjectCount;
    }

    public void setSubjectEndTime(Date subjectEndTime) {
        this.subjectEndTime = subjectEndTime;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
