package com.solvitec.visitormanagement.addExpense;

/**
 * One row of the bottom sheet: a staff member (with email) or an expense category (no email).
 */
public class StaffMemberModel {

    private String name;
    private String id;
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
