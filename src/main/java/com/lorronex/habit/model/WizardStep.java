/*
 * Holds a pair of resource ids for a tutorial page and carries them through a Parcel, writing the
 * text id and then the image id, and reading them back in that same order.
 */
package com.lorronex.habit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tutorial page: its text and its picture.
 */
public final class WizardStep implements Parcelable {

    public final int textResId;
    public final int imageResId;

    public WizardStep(int textResId, int imageResId) {
        this.textResId = textResId;
        this.imageResId = imageResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textResId);
        dest.writeInt(imageResId);
    }

    public static final Parcelable.Creator<WizardStep> CREATOR = new Parcelable.Creator<WizardStep>() {
        @Override
        public WizardStep createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readInt yields textResId and
            // the second imageResId, matching writeToParcel; reordering either side alone would
            // swap the two ids.
            return new WizardStep(source.readInt(), source.readInt());
        }

        @Override
        public WizardStep[] newArray(int size) {
            return new WizardStep[size];
        }
    };
}
