/*
 * Carries a partner point's position and id between Android components as a Parcelable. The
 * constructor gives one id to both poiId and routeId, so the parcel holds only the two doubles and
 * that id. CREATOR reads them back in the same order and passes them to the constructor, which
 * restores both ids.
 */
package com.cyrotia.audioguide.ui.components;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A partner's point that the map counts for the statistics: the map visits of its id and the
 * routes set to it (both under the same id).
 */
public class StatisticsObject implements Parcelable {

    public final double latitude;
    public final double longitude;
    public final String poiId;
    public final String routeId;

    public StatisticsObject(double latitude, double longitude, String id) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.poiId = id;
        this.routeId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        // routeId is not written because it always equals poiId; the constructor sets both from
        // one id.
        out.writeString(poiId);
    }

    public static final Creator<StatisticsObject> CREATOR = new Creator<StatisticsObject>() {
        @Override
        public StatisticsObject createFromParcel(Parcel in) {
            // The values are read in the order writeToParcel wrote them, because Java evaluates
            // the arguments left to right.
            return new StatisticsObject(in.readDouble(), in.readDouble(), in.readString());
        }

        @Override
        public StatisticsObject[] newArray(int size) {
            return new StatisticsObject[size];
        }
    };
}
