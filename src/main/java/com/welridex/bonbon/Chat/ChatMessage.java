/*
 * Holds one chat row's text and whether the signed-in user wrote it; ChatActivity builds these and
 * MessageAdapter reads them.
 */
package com.welridex.bonbon.Chat;

public class ChatMessage {

    private String text;
    private Boolean sentByMe;


    public ChatMessage(String text, Boolean sentByMe) {
        this.text = text;
        this.sentByMe = sentByMe;
    }

    public String getText() {

        return text;
    }

    public Boolean getSentByMe() {

        return sentByMe;
    }
}
