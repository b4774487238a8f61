/*
 * Room entity for a guest registered offline, stored in the AddGuestModel table until it can be
 * sent. Every field except the generated id is a nullable string, including the date, time and
 * flag values, so values are stored as text without type checks. MyDao inserts rows, reads them
 * all back and deletes them one at a time by id. Room maps each private field to a column through
 * its getter and setter.
 */
package com.solvitec.visitormanagement.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A guest registered while offline, queued until it can be sent to guests/.
 */
@Entity
public class AddGuestModel {

    /**
     * Room generates the key on insert when the value is 0, so a new model leaves it unset.
     * deleteGuestById later uses this value to remove the row.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * Column names are the field names because nothing renames them. Adding, removing or renaming
     * a field changes the schema, which needs a higher version in AppDatabase and a migration.
     */
    private String name;
    private String mobile;
    private String email;
    private String location;
    private String date;
    private String time;
    private String companyName;
    private String description;
    private String docDescription;
    private String invitedBy;
    private String event;
    private String planId;
    private String unitRequired;
    private String periodMultiples;
    private String userImagePath;
    private String ndaImage;
    private String docImagePath;
    private String ndaId;
    private String source;
    private String guestId;
    private String isBhawan;
    private String faceId;

    public int getId() {
        return id;
    }

    /**
     * Room calls this setter to fill in the stored key when it reads rows back.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDocDescription() {
        return docDescription;
    }

    public void setDocDescription(String docDescription) {
        this.docDescription = docDescription;
    }

    public String getInvitedBy() {
        return invitedBy;
    }

    public void setInvitedBy(String invitedBy) {
        this.invitedBy = invitedBy;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getUnitRequired() {
        return unitRequired;
    }

    public void setUnitRequired(String unitRequired) {
        this.unitRequired = unitRequired;
    }

    public String getPeriodMultiples() {
        return periodMultiples;
    }

    public void setPeriodMultiples(String periodMultiples) {
        this.periodMultiples = periodMultiples;
    }

    public String getUserImagePath() {
        return userImagePath;
    }

    public void setUserImagePath(String userImagePath) {
        this.userImagePath = userImagePath;
    }

    public String getNdaImage() {
        return ndaImage;
    }

    public void setNdaImage(String ndaImage) {
        this.ndaImage = ndaImage;
    }

    public String getDocImagePath() {
        return docImagePath;
    }

    public void setDocImagePath(String docImagePath) {
        this.docImagePath = docImagePath;
    }

    public String getNdaId() {
        return ndaId;
    }

    public void setNdaId(String ndaId) {
        this.ndaId = ndaId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public String getIsBhawan() {
        return isBhawan;
    }

    public void setIsBhawan(String isBhawan) {
        this.isBhawan = isBhawan;
    }

    public String getFaceId() {
        return faceId;
    }

    public void setFaceId(String faceId) {
        this.faceId = faceId;
    }
}
