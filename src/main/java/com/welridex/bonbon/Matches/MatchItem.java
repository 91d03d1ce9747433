package com.welridex.bonbon.Matches;

/**
 * One row of the matches list: the matched user's id, name, first picture, sex and whether an
 * unread message waits ("true" / "false").
 */
public class MatchItem {

    private String matchId;
    private String name;
    private String imageUrl;
    private String sex;
    private String newMessage;

    public MatchItem(String matchId, String name, String imageUrl, String sex, String newMessage) {
        this.matchId = matchId;
        this.name = name;
        this.imageUrl = imageUrl;
        this.sex = sex;
        this.newMessage = newMessage;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSex() {
        return sex;
    }

    public String getNewMessage() {
        return newMessage;
    }
}
