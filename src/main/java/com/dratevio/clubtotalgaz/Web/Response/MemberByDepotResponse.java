/*
 * Declares no members, so a JSON reply read into it keeps none of its data.
 */
package com.dratevio.clubtotalgaz.Web.Response;

public class MemberByDepotResponse {

}
