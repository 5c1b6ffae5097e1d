package com.dratevio.clubtotalgaz.Web.Request;

/**
 * A scanned code that may be a card or a tag.
 */
public class FindRequest {

    private String code;

    public FindRequest(String scannedCode) {
        this.code = scannedCode;
    }
}
