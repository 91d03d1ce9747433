/*
 * Holds the text fields of one card exactly as given to the constructor, with getters only, so a
 * Profile cannot change after it is built. ProfileAdapter reads its name, first picture, sex and
 * vip flag to draw a card.
 */
package com.welridex.bonbon.Cards;

/**
 * The data of one swipe card. Picture URLs are "default" where the user has no picture, and vip
 * is "true" or "false".
 */
public class Profile {

    private String userId;
    private String name;
    private String description;
    private String distance;
    /**
     * The three picture slots keep a fixed order, and slot 0 is the one a card shows.
     */
    private String profileImage0Url, profileImage1Url, profileImage2Url;
    private String job;
    private String sex;
    private String vip;

    /**
     * Every parameter is a String, so the compiler cannot catch two arguments given in the wrong
     * order. Callers must follow this exact sequence, which ends with job, sex and vip.
     */
    public Profile(String userId, String name, String description, String distance, String profileImage0Url,
                   String profileImage1Url, String profileImage2Url, String job, String sex, String vip) {
        this.userId = userId;
        this.name = name;
        this.description = description;
        this.distance = distance;
        this.profileImage0Url = profileImage0Url;
        this.profileImage1Url = profileImage1Url;
        this.profileImage2Url = profileImage2Url;
        this.job = job;
        this.sex = sex;
        this.vip = vip;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDistance() {
        return distance;
    }

    public String getProfileImage0Url() {
        return profileImage0Url;
    }

    public String getProfileImage1Url() {
        return profileImage1Url;
    }

    public String getProfileImage2Url() {
        return profileImage2Url;
    }

    public String getJob() {
        return job;
    }

    public String getSex() {
        return sex;
    }

    public String getVip() {
        return vip;
    }
}
