/*
 * Holds one row for the credits-and-coupons list: a name, two string fields whose meaning depends
 * on the row kind, an optional icon URL and description, a night-plan flag and a quantity. The
 * plan detail builder fills credits and validityInDays with a credit pack's credit count and days.
 * For a coupon it puts the access period and its unit in those same fields. It sets the
 * differentiating string to "0" for credit packs, "1" for coupons and "2" for the overnight row.
 */
package com.solvitec.visitormanagement.plan;

public class CreditsModel  {

    private String name;
    /**
     * Stored as text, and on coupon rows it holds the access period instead of a credit count.
     */
    private String credits;
    private String validityInDays;
    /**
     * The list adapter checks only for "0", and it lays out every other value as a coupon.
     */
    private String diffrentiatingValueForCouponsAndCredits;
    private String couponsUrl;
    private String description;
    private boolean isNightPlan;
    /**
     * Filled from each pack's or coupon's quantity, while the overnight row keeps the default 0.
     */
    private int quantity;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getValidityInDays() {
        return validityInDays;
    }

    public void setValidityInDays(String validityInDays) {
        this.validityInDays = validityInDays;
    }

    public String getDiffrentiatingValueForCouponsAndCredits() {
        return diffrentiatingValueForCouponsAndCredits;
    }

    public void setDiffrentiatingValueForCouponsAndCredits(String diffrentiatingValueForCouponsAndCredits) {
        this.diffrentiatingValueForCouponsAndCredits = diffrentiatingValueForCouponsAndCredits;
    }

    public String getCouponsUrl() {
        return couponsUrl;
    }

    public void setCouponsUrl(String couponsUrl) {
        this.couponsUrl = couponsUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNightPlan() {
        return isNightPlan;
    }

    public void setNightPlan(boolean nightPlan) {
        isNightPlan = nightPlan;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
