/*
 * Contract for forms that turn their inputs into a string key/value map, or throw
 * EmptyFieldException.
 */
package com.dratevio.clubtotalgaz.Form;

import com.dratevio.clubtotalgaz.Exception.EmptyFieldException;

import java.util.Map;

public interface FormType {

    Map<String, String> make() throws EmptyFieldException;

}
