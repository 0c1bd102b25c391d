/*
 * Holds the fields of one notice, with a getter and setter for each and no logic of its own, so
 * any check on the values is left to the code that fills or reads it.
 */
package com.renvorio.doforms.android.data;

/** A notice from the server, as kept in the notices table. */
public class Notice {

    /**
     * Starts at 0 until setId is called; nothing here tells a set id from one never set.
     */
    private int id;
    private String noticeKey;
    private String title;
    private String body;
    private String url;
    /**
     * Both dates are kept as the strings given; nothing in this class parses them or compares them
     * with the current time, so their format is whatever the caller stores.
     */
    private String expiryDate;
    private String updateDate;
    /**
     * Starts at 0; this class does no ordering with it.
     */
    private int dispIndex;
    /**
     * Starts false and changes only through setDismissed.
     */
    private boolean dismissed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNoticeKey() {
        return noticeKey;
    }

    public void setNoticeKey(String noticeKey) {
        this.noticeKey = noticeKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public int getDispIndex() {
        return dispIndex;
    }

    public void setDispIndex(int dispIndex) {
        this.dispIndex = dispIndex;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }
}
