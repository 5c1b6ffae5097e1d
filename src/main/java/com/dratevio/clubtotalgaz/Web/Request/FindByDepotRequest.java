/*
 * Request body pairing a depot id with a member type id, both stored exactly as the constructor
 * receives them.
 */
package com.dratevio.clubtotalgaz.Web.Request;

public class FindByDepotRequest {

    private int depositsId;
    private int member_types_id;

    public FindByDepotRequest(int depositId, int memberTypeId) {
        this.depositsId = depositId;
        this.member_types_id = memberTypeId;
    }
}
