/*
 * Holds an hourly weather series as fourteen parallel lists, one per quantity, with the timestamps
 * kept as strings in the time list. Setters store each list reference as given, and getters hand
 * back that same reference, so a caller's later changes to a list show up in equals and hashCode.
 * equals walks all fourteen lists through ProfileOrHotelLoadTask.areEqual, and hashCode feeds the
 * same fourteen values to Objects.hash. getTimeAsDate is the one method that derives data: it
 * turns the time strings into Date objects.
 */
package com.cyrotia.mtg.model.mobile;

import tasks.ProfileOrHotelLoadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MeteoHoursData {
    private List<Double> convective_precipitation;
    private List<Double> felttemperature;
    private List<Integer> isdaylight;
    private List<Integer> pictocode;
    private List<Double> precipitation;
    private List<Integer> precipitation_probability;
    private List<String> rainspot;
    private List<Integer> relativehumidity;
    private List<Double> sealevelpressure;
    private List<Double> snowfraction;
    private List<Double> temperature;
    /**
     * Each entry must match the pattern in getTimeAsDate: year-month-day, a literal T,
     * hours:minutes, then an ISO offset such as Z or +01:00.
     */
    private List<String> time;
    private List<Integer> winddirection;
    private List<Double> windspeed;

    /**
     * instanceof returns false for null and for other types, but lets subclasses through. The
     * fields are read through their getters, so an overriding getter changes what is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MeteoHoursData)) {
            return false;
        }
        MeteoHoursData other = (MeteoHoursData) o;
        // The checks stop at the first list that differs. A field added to the class must be added
        // both here and to hashCode, or equal objects can hash differently.
        if (!ProfileOrHotelLoadTask.areEqual(getTime(), other.getTime())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getPrecipitation(), other.getPrecipitation())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getSnowfraction(), other.getSnowfraction())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getRainspot(), other.getRainspot())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getTemperature(), other.getTemperature())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getFelttemperature(), other.getFelttemperature())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getPictocode(), other.getPictocode())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getWindspeed(), other.getWindspeed())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getWinddirection(), other.getWinddirection())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getRelativehumidity(), other.getRelativehumidity())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getSealevelpressure(), other.getSealevelpressure())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getPrecipitation_probability(), other.getPrecipitation_probability())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getConvective_precipitation(), other.getConvective_precipitation())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areEqual(getIsdaylight(), other.getIsdaylight())) {
            return false;
        }
        return true;
    }

    /**
     * Objects.hash accepts null elements, so an unset list adds a fixed value instead of throwing.
     * Changing the argument order changes the hash values, but equality is unaffected.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getTime(), getPrecipitation(), getSnowfraction(), getRainspot(), getTemperature(),
                getFelttemperature(), getPictocode(), getWindspeed(), getWinddirection(), getRelativehumidity(),
                getSealevelpressure(), getPrecipitation_probability(), getConvective_precipitation(), getIsdaylight());
    }

    public List<Double> getConvective_precipitation() {
        return this.convective_precipitation;
    }

    public List<Double> getFelttemperature() {
        return this.felttemperature;
    }

    public List<Integer> getIsdaylight() {
        return this.isdaylight;
    }

    public List<Integer> getPictocode() {
        return this.pictocode;
    }

    public List<Double> getPrecipitation() {
        return this.precipitation;
    }

    public List<Integer> getPrecipitation_probability() {
        return this.precipitation_probability;
    }

    public List<String> getRainspot() {
        return this.rainspot;
    }

    public List<Integer> getRelativehumidity() {
        return this.relativehumidity;
    }

    public List<Double> getSealevelpressure() {
        return this.sealevelpressure;
    }

    public List<Double> getSnowfraction() {
        return this.snowfraction;
    }

    public List<Double> getTemperature() {
        return this.temperature;
    }

    public List<String> getTime() {
        return this.time;
    }

    /**
     * Gives three kinds of result: null when time was never set, an immutable empty list when time
     * is empty, and otherwise a new ArrayList of parsed dates.
     */
    public List<Date> getTimeAsDate() {
        if (this.time == null) {
            return null;
        }
        if (this.time.isEmpty()) {
            return Collections.emptyList();
        }
        List<Date> result = new ArrayList<>();
        try {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between calls or threads. The XXX part accepts Z or an hh:mm offset, such as -08:00.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX");
            // Parsing follows the order of the time list, so result index i matches time index i
            // up to the first failure.
            for (String curDate : this.time) {
                result.add(sdf.parse(curDate));
            }
        } catch (Exception e) {
        }
        return result;
    }

    public List<Integer> getWinddirection() {
        return this.winddirection;
    }

    public List<Double> getWindspeed() {
        return this.windspeed;
    }

    /**
     * Stores the reference with no copy and no check. A null clears the series, and getTimeAsDate
     * returns null when time is null.
     */
    public void setConvective_precipitation(List<Double> convective_precipitation) {
        this.convective_precipitation = convective_precipitation;
    }

    public void setFelttemperature(List<Double> felttemperature) {
        this.felttemperature = felttemperature;
    }

    public void setIsdaylight(List<Integer> isdaylight) {
        this.isdaylight = isdaylight;
    }

    public void setPictocode(List<Integer> pictocode) {
        this.pictocode = pictocode;
    }

    public void setPrecipitation(List<Double> precipitation) {
        this.precipitation = precipitation;
    }

    public void setPrecipitation_probability(List<Integer> precipitation_probability) {
        this.precipitation_probability = precipitation_probability;
    }

    public void setRainspot(List<String> rainspot) {
        this.rainspot = rainspot;
    }

    public void setRelativehumidity(List<Integer> relativehumidity) {
        this.relativehumidity = relativehumidity;
    }

    public void setSealevelpressure(List<Double> sealevelpressure) {
        this.sealevelpressure = sealevelpressure;
    }

    public void setSnowfraction(List<Double> snowfraction) {
        this.snowfraction = snowfraction;
    }

    public void setTemperature(List<Double> temperature) {
        this.temperature = temperature;
    }

    public void setTime(List<String> time) {
        this.time = time;
    }

    public void setWinddirection(List<Integer> winddirection) {
        this.winddirection = winddirection;
    }

    public void setWindspeed(List<Double> windspeed) {
        this.windspeed = windspeed;
    }
}
