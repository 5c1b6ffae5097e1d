/*
 * Request body with a root card id, a position and a depot id; the constructor's lat and lng are
 * stored as latitude and longitude.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class FindClosestPdvRequest {

    private String rootCardID;
    private double latitude;
    private double longitude;
    private int depositsId;

    public FindClosestPdvRequest(String rootCardId, double lat, double lng, int depositsId) {
        this.rootCardID = rootCardId;
        this.latitude = lat;
        this.longitude = lng;
        this.depositsId = depositsId;
    }
}
