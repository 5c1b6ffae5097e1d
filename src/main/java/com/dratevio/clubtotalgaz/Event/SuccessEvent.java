package com.dratevio.clubtotalgaz.Event;

/**
 * Fixed record of an outcome code, an emitter string and a request code, with no setters. Both int
 * arguments share a type, so swapping code and requestCode at a call site still compiles.
 */
public class SuccessEvent {
    //Posted after a successfull operation

    private int code;
    private String emitter;
    private int requestCode;

    public SuccessEvent(int code, String emitter, int requestCode) {
        this.code           = code;
        this.emitter        = emitter;
        this.requestCode    = requestCode;
    }

    public int getCode() {
        return code;
    }


    public String getEmitter() {
        return emitter;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
