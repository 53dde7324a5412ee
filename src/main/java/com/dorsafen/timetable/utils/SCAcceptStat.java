package com.dorsafen.timetable.utils;

/**
 * Whether the service terms and privacy policy were accepted, and when; stored by SettingStore as
 * Gson JSON.
 */
public class SCAcceptStat {
    private boolean accepted;

    private long time;

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
