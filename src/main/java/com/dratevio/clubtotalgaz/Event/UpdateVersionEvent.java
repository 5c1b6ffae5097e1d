package com.dratevio.clubtotalgaz.Event;

public class UpdateVersionEvent {
    //Posted when the server publishes a newer version of the app
    private int versionCode;

    public UpdateVersionEvent(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
