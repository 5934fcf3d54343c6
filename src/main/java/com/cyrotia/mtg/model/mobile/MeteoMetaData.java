/*
 * Describes the place and model run behind a forecast: name, coordinates, height, time-zone
 * abbreviation, UTC offset and two model-run timestamps. equals compares the two strings through
 * ProfileOrHotelLoadTask.areStringsEqual, the two dates through ProfileOrHotelLoadTask.areEqual
 * and the four doubles with primitive !=. hashCode uses only those four doubles.
 */
package com.cyrotia.mtg.model.mobile;

import tasks.ProfileOrHotelLoadTask;

import java.util.Date;

public class MeteoMetaData {
    private double height;
    private double latitude;
    private double longitude;
    /**
     * The setters store the Date objects themselves, so changing one afterwards changes equals
     * results for this object.
     */
    private Date modelrun_updatetime_utc;
    private Date modelrun_utc;
    private String name;
    private String timezone_abbrevation;
    private double utc_timeoffset;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MeteoMetaData)) {
            return false;
        }
        MeteoMetaData other = (MeteoMetaData) o;
        if (!ProfileOrHotelLoadTask.areStringsEqual(getName(), other.getName())) {
            return false;
        }
        // With primitive !=, 0.0 and -0.0 count as equal, and a NaN value never matches, not even
        // the same object's.
        if (getLatitude() != other.getLatitude()) {
            return false;
        }
        if (getLongitude() != other.getLongitude()) {
            return false;
        }
        if (getHeight() != other.getHeight()) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getTimezone_abbrevation(), other.getTimezone_abbrevation())) {
            return false;
        }
        if (getUtc_timeoffset() != other.getUtc_timeoffset()) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getModelrun_utc(), other.getModelrun_utc())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getModelrun_updatetime_utc(), other.getModelrun_updatetime_utc())) {
            return false;
        }
        return true;
    }

    /**
     * Built only from the double fields, the ones equals compares directly, with -0.0 folded into
     * 0.0 so that objects equal under equals share a hash code.
     */
    @Override
    public int hashCode() {
        // The multiply-by-31 chain depends on order: swapping latitude and longitude gives a
        // different hash for the same values.
        int result = hashDouble(getLatitude());
        result = 31 * result + hashDouble(getLongitude());
        result = 31 * result + hashDouble(getHeight());
        result = 31 * result + hashDouble(getUtc_timeoffset());
        return result;
    }

    /**
     * -0.0 == 0.0 is true, so the ternary replaces negative zero with positive zero before taking
     * the bits. The upper and lower 32 bits are then XORed, the same mixing Double.hashCode uses.
     * Example: 1.0 has bits 0x3FF0000000000000, giving 0x3FF00000 ^ 0 = 0x3FF00000.
     */
    private static int hashDouble(double d) {
        long bits = Double.doubleToLongBits(d == 0.0 ? 0.0 : d);
        return (int) (bits ^ (bits >>> 32));
    }

    public double getHeight() {
        return this.height;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public Date getModelrun_updatetime_utc() {
        return this.modelrun_updatetime_utc;
    }

    public Date getModelrun_utc() {
        return this.modelrun_utc;
    }

    public String getName() {
        return this.name;
    }

    public String getTimezone_abbrevation() {
        return this.timezone_abbrevation;
    }

    public double getUtc_timeoffset() {
        return this.utc_timeoffset;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setModelrun_updatetime_utc(Date modelrun_updatetime_utc) {
        this.modelrun_updatetime_utc = modelrun_updatetime_utc;
    }

    public void setModelrun_utc(Date modelrun_utc) {
        this.modelrun_utc = modelrun_utc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimezone_abbrevation(String timezone_abbrevation) {
        this.timezone_abbrevation = timezone_abbrevation;
    }

    public void setUtc_timeoffset(double utc_timeoffset) {
        this.utc_timeoffset = utc_timeoffset;
    }
}
