// Stand-in for Google Play services' com.google.android.gms.common.api.Status (not served by any
// registry): the status of a call, read from a parcel as one field-layout object (see
// parcel.ParcelReader) whose fields nothing uses, so they are skipped.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class Status {

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel parcel) {
            parcel.setDataPosition(ParcelReader.validateObjectHeader(parcel));
            return new Status();
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
