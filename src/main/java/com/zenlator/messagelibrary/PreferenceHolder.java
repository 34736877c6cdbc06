/*
 * Wraps one private SharedPreferences file with typed getters and setters for timestamps, counters
 * and flags used across the library. Each setter writes through the single stored editor and
 * commits at once. Each getter returns 0 or false for a key never written, which PDMSMessage and
 * AppInvites read as "not yet recorded". Every instance opens the same named file, so values
 * written through one are seen by the others.
 */
package com.zenlator.messagelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHolder {

    private SharedPreferences pref;
    /**
     * Created once and reused; each setter puts one value and commits it immediately.
     */
    private SharedPreferences.Editor editor;

    /**
     * Keys used by PDMSMessage: the server's Last-Modified, the time of the last download, and
     * whether the current message was shown.
     */
    private final String lastModifiedMessage = "last modified time";
    private final String lastDownloadMessage = "Last Downloaded Message Time";
    private final String isMessageShown = "PDMSMessage Shown";

    /**
     * Values under these keys are written as int, and reading them with another type would throw
     * ClassCastException, so each key must keep its one type.
     */
    private final String firstTime = "First Time";
    private final String previousTime = "Previous Time";
    private final String sessionTime = "Session Time";
    private final String sessionCount = "Session Count";
    private final String pageCount = "Page Count";
    private final String adBlocker = "ad Blocker";
    private final String adBlockerChecked = "ad Blocker checked";
    private final String updateCheckTS = "Update Checked TS";
    /**
     * Keys used by AppInvites for its one-time prompt and its first-run time.
     */
    private final String inviteMessageShown = "inviteMessage Shown";
    private final String inviteFirstTime = "App Invite First Time";


    public PreferenceHolder(Context context){
        this.pref = context.getSharedPreferences("PDMSMessage XMl Pref", Context.MODE_PRIVATE);
        this.editor = this.pref.edit();

    }

    public void setLastModifiedMessage(long value){
        this.editor.putLong(this.lastModifiedMessage, value);
        // commit writes synchronously on the calling thread; PDMSMessage calls these setters from
        // its background task as well as from the main thread.
        this.editor.commit();
    }

    public long getLastModifiedMessage(){
        // The default of 0 means no archive was fetched yet, so any positive server Last-Modified
        // counts as newer.
        return this.pref.getLong(this.lastModifiedMessage, 0);
    }

    public void setLastDownloadMessage(long value){
        this.editor.putLong(this.lastDownloadMessage, value);
        this.editor.commit();
    }

    public long getLastDownloadMessage(){
        return this.pref.getLong(this.lastDownloadMessage, 0);
    }

    public void setIsMessageShown(boolean value){
        this.editor.putBoolean(this.isMessageShown, value);
        this.editor.commit();
    }

    public boolean getIsMessageShown(){
        // The default of false means a message is treated as not yet shown.
        return this.pref.getBoolean(this.isMessageShown, false);
    }

    /**
     * Stored as int, unlike the long invite first time, so it cannot hold a millisecond timestamp
     * without overflow.
     */
    public void setFirstTime(int value){
        this.editor.putInt(this.firstTime, value);
        this.editor.commit();
    }

    public int getFirstTime(){
        return this.pref.getInt(this.firstTime, 0);
    }

    public void setPreviousTime(int value){
        this.editor.putInt(this.previousTime, value);
        this.editor.commit();
    }

    public int getPreviousTime(){
        return this.pref.getInt(this.previousTime, 0);
    }

    public void setSessionTime(int value){
        this.editor.putInt(this.sessionTime, value);
        this.editor.commit();
    }

    public int getSessionTime(){
        return this.pref.getInt(this.sessionTime, 0);
    }

    public void setSessionCount(int value){
        this.editor.putInt(this.sessionCount, value);
        this.editor.commit();
    }

    public int getSessionCount(){
        return this.pref.getInt(this.sessionCount, 0);
    }

    public void setPageCount(int value){
        this.editor.putInt(this.pageCount, value);
        this.editor.commit();
    }

    public int getPageCount(){
        return this.pref.getInt(this.pageCount, 0);
    }

    public void setAdBlocker(boolean value){
        this.editor.putBoolean(this.adBlocker, value);
        this.editor.commit();
    }

    public boolean getAdBlocker(){
        return this.pref.getBoolean(this.adBlocker, false);
    }

    public void setAdBlockerChecked(boolean value){
        this.editor.putBoolean(this.adBlockerChecked, value);
        this.editor.commit();
    }

    public boolean getAdBlockerChecked(){
        return this.pref.getBoolean(this.adBlockerChecked, false);
    }

    public void setUpdateCheckTS(long value){
        this.editor.putLong(this.updateCheckTS, value);
        this.editor.commit();
    }

    public long getUpdateCheckTS(){
        return this.pref.getLong(this.updateCheckTS, 0);
    }

    public boolean getInviteMessageShown(){
        return this.pref.getBoolean(this.inviteMessageShown, false);
    }

    public void setInviteMessageShown(boolean value){
        this.editor.putBoolean(this.inviteMessageShown, value);
        this.editor.commit();
    }

    public long getInviteFirstTime(){
        // Stored as long, so it holds the millisecond timestamp AppInvites writes; 0 means none
        // recorded.
        return this.pref.getLong(this.inviteFirstTime, 0);
    }

    public void setInviteFirstTime(long value){
        this.editor.putLong(this.inviteFirstTime, value);
        this.editor.commit();
    }


}
