/*
 * Trims the input, then requires a local part, an @, a domain with a dot, and a letter-only ending
 * of two or more letters. Null fails.
 */
package com.solvitec.visitormanagement.helper;

import java.util.regex.Pattern;

public class EmailValidator {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
