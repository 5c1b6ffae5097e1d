/*
 * Reply of UserAPI.createUser; unlike TypesResponse or UserResponse it does not extend
 * SimpleResponse, and instead carries its own code and a list of ResponseMessage results.
 */
package com.dratevio.clubtotalgaz.Web.Response;

import java.util.List;

public class UserCreationResponse {

    private int code;
    private List<ResponseMessage> results;

    public UserCreationResponse(int code, List<ResponseMessage> results) {
        this.code = code;
        this.results = results;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<ResponseMessage> getResults() {
        return results;
    }

    public void setResults(List<ResponseMessage> results) {
        this.results = results;
    }
}
