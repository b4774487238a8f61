package com.solvitec.visitormanagement.helper;

/**
 * Gives the text "null" for a missing value (null, empty or "null"), else the value itself.
 */
public class CheckEmptyString {

    public static String checkString(String value) {
        if (value == null || value.trim().isEmpty() || value.equals("null")) {
            return "null";
        }
        return value;
    }
}
