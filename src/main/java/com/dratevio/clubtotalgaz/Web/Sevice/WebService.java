/*
 * Status codes the services compare against; a status not listed here gets no dedicated branch in
 * them.
 */
package com.dratevio.clubtotalgaz.Web.Sevice;

public interface WebService {
    int HTTP_OK = 200;
    int HTTP_NOT_FOUND = 404;
    int HTTP_INTERNAL_SERVER_ERROR = 500;
}
