/*
 * Plain Serializable bean for one duration row, so it can be put in a Bundle or Intent. Every
 * field starts at null or 0 until its setter is called.
 */
package com.solvitec.visitormanagement.planFragment;

import java.io.Serializable;

/**
 * One row of the booking-duration list: the amount as text and its unit.
 */
public class PlanDurationModel implements Serializable {
    private String name;
    private String image;
    /**
     * This is 0 until setDifferentiatingLayoutValue is called.
     */
    private int differentiatingLayoutValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getDifferentiatingLayoutValue() {
        return differentiatingLayoutValue;
    }

    public void setDifferentiatingLayoutValue(int differentiatingLayoutValue) {
        this.differentiatingLayoutValue = differentiatingLayoutValue;
    }
}
