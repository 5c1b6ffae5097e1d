/*
 * Response for a purchase that adds nothing to the common code and message.
 */
package com.dratevio.clubtotalgaz.Web.Response;

public class PurchaseResponse extends SimpleResponse {
}
