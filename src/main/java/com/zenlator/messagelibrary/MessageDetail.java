/*
 * Holds one message's fields as plain values: title, text and button label, each in a plain
 * variant and an _ar variant, plus a url, a ts value and an urgency flag. Each field has a getter
 * and a setter, except ts, which has only a setter.
 */
package com.zenlator.messagelibrary;

/**
 * One message from the content server, as PDMSMessage parses it.
 */
public class MessageDetail {

    /**
     * Each string stays null, and isUrgent stays false, until its setter is called.
     */
    private String title, title_ar, text, text_ar, button, button_ar, url, ts;
    private boolean isUrgent;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle_ar() {
        return title_ar;
    }

    public void setTitle_ar(String title_ar) {
        this.title_ar = title_ar;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText_ar() {
        return text_ar;
    }

    public void setText_ar(String text_ar) {
        this.text_ar = text_ar;
    }

    public String getButton() {
        return button;
    }

    public void setButton(String button) {
        this.button = button;
    }

    public String getButton_ar() {
        return button_ar;
    }

    public void setButton_ar(String button_ar) {
        this.button_ar = button_ar;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public boolean isUrgent() {
        return isUrgent;
    }

    public void setIsUrgent(boolean isUrgent) {
        this.isUrgent = isUrgent;
    }
}
