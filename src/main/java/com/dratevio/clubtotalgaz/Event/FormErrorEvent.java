/*
 * Mutable holder for a list of ResponseMessage results and an integer code. The list reference is
 * stored as given, not copied, so later changes to the caller's list show through getResults.
 */
package com.dratevio.clubtotalgaz.Event;

import com.dratevio.clubtotalgaz.Web.Response.ResponseMessage;

import java.util.List;

public class FormErrorEvent {
    // Carries the messages of a form that failed validation
    private List<ResponseMessage> results;
    private int rCode;

    public FormErrorEvent(List<ResponseMessage> results, int rCode) {
        this.results = results;
        this.rCode = rCode;
    }

    public List<ResponseMessage> getResults() {
        return results;
    }

    public void setResults(List<ResponseMessage> results) {
        this.results = results;
    }

    public int getrCode() {
        return rCode;
    }

    public void setrCode(int rCode) {
        this.rCode = rCode;
    }
}
