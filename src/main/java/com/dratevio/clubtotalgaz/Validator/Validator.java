/*
 * Static checks of input strings against fixed regular expressions, each answering whether the
 * whole string fits its pattern. A null argument throws NullPointerException.
 */
package com.dratevio.clubtotalgaz.Validator;

public class Validator{

    /**
     * Tag and card patterns differ only in the fifth digit (4 for tags, 1 to 3 for cards), so a
     * value matches at most one of them.
     */
    private final static String TAG_PATTERN = "(^[1-9]{2})(0[1-9]|1[012])(4)([0-9]{8})";
    private final static String CARD_PATTERN = "(^[1-9]{2})(0[1-9]|1[012])(1|2|3)([0-9]{8})";
    /**
     * A leading 0 followed by exactly nine digits, ten characters in all.
     */
    private final static String PHONE_PATTERN = "(0)([0-9]{9})";
    private final static String ALPHA_PATTERN = "[a-zA-Z $&+,:;=?@#|'<>.^*()%!-]{3,35}$";
    private final static String ALPHANUM_PATTERN = "[a-zA-Z0-9 éàèùç$&+,:;=?@#|'<>.^*()%!-]{3,35}";
    /**
     * Letters, digits, space, underscore and hyphen, 3 to 16 characters long.
     */
    private final static String CIN_PATTERN = "[0-9a-zA-Z _-]{3,16}";


    public static boolean matchTag(String data){
        return data.matches(TAG_PATTERN);
    }

    public static boolean matchCard(String data){
        return data.matches(CARD_PATTERN);
    }

    public static boolean matchAlpha(String data){
        return data.matches(ALPHA_PATTERN);
    }

    public static boolean matchAlphaNum(String data){
        return data.matches(ALPHANUM_PATTERN);
    }

    public static boolean matchPhone(String data){
        return data.matches(PHONE_PATTERN);
    }

    public static boolean matchCin(String data){
        return data.matches(CIN_PATTERN);
    }
}
