/*
 * Holds a document's photo path and description as two final strings, and lets them travel in
 * Intents and Bundles as a Parcelable. writeToParcel and the Parcel constructor must use the same
 * order, image path first and details second, or the fields come back swapped.
 */
package com.solvitec.visitormanagement.multidocuments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One identity document of a Bhawan guest: the local path of its photo and its description.
 */
public class MultiDocumentModel implements Parcelable {

    private final String docImageUrl;
    private final String docDetails;

    public MultiDocumentModel(String docImageUrl, String docDetails) {
        this.docImageUrl = docImageUrl;
        this.docDetails = docDetails;
    }

    protected MultiDocumentModel(Parcel in) {
        docImageUrl = in.readString();
        docDetails = in.readString();
    }

    /**
     * Parcel looks up this static CREATOR to rebuild instances. newArray supplies arrays of the
     * right type for lists of models.
     */
    public static final Creator<MultiDocumentModel> CREATOR = new Creator<MultiDocumentModel>() {
        @Override
        public MultiDocumentModel createFromParcel(Parcel in) {
            return new MultiDocumentModel(in);
        }

        @Override
        public MultiDocumentModel[] newArray(int size) {
            return new MultiDocumentModel[size];
        }
    };

    public String getDocImageUrl() {
        return docImageUrl;
    }

    public String getDocDetails() {
        return docDetails;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(docImageUrl);
        dest.writeString(docDetails);
    }
}
