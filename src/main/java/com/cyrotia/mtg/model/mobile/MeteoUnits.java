/*
 * Holds ten string labels, one for each measured quantity named by its field, next to the forecast
 * data. Nothing parses or checks them: each field is stored and returned exactly as set. equals
 * compares all ten through ProfileOrHotelLoadTask.areStringsEqual, and hashCode combines the same
 * ten through Arrays.hashCode, so a field added to the class belongs in both methods.
 */
package com.cyrotia.mtg.model.mobile;

import java.util.Arrays;

import tasks.ProfileOrHotelLoadTask;

public class MeteoUnits {
    private String co;
    private String precipitation;
    private String precipitation_probability;
    private String predictability;
    private String pressure;
    private String relativehumidity;
    private String temperature;
    private String time;
    private String winddirection;
    private String windspeed;

    /**
     * instanceof returns false for null and for other types. Fields are read through their
     * getters, and the first mismatch ends the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MeteoUnits)) {
            return false;
        }
        MeteoUnits other = (MeteoUnits) o;
        // The order of these checks matters only for how soon a mismatch returns. It need not
        // match the order of the hashCode array.
        if (!ProfileOrHotelLoadTask.areStringsEqual(getTime(), other.getTime())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getPrecipitation_probability(), other.getPrecipitation_probability())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getPressure(), other.getPressure())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getRelativehumidity(), other.getRelativehumidity())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getCo(), other.getCo())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getPrecipitation(), other.getPrecipitation())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getTemperature(), other.getTemperature())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getWindspeed(), other.getWindspeed())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getWinddirection(), other.getWinddirection())) {
            return false;
        }
        if (!ProfileOrHotelLoadTask.areStringsEqual(getPredictability(), other.getPredictability())) {
            return false;
        }
        return true;
    }

    /**
     * Arrays.hashCode gives 0 for each null element and folds the elements in array order with a
     * factor of 31. The result is the same as Objects.hash would give for these arguments, the
     * form MeteoHoursData uses.
     */
    @Override
    public int hashCode() {
        // All ten fields appear here, so two objects whose labels match field by field get the
        // same hash.
        return Arrays.hashCode(new Object[]{getTime(), getPrecipitation_probability(), getPressure(),
                getRelativehumidity(), getCo(), getPrecipitation(), getTemperature(), getWindspeed(),
                getWinddirection(), getPredictability()});
    }

    public String getCo() {
        return this.co;
    }

    public String getPrecipitation() {
        return this.precipitation;
    }

    public String getPrecipitation_probability() {
        return this.precipitation_probability;
    }

    public String getPredictability() {
        return this.predictability;
    }

    public String getPressure() {
        return this.pressure;
    }

    public String getRelativehumidity() {
        return this.relativehumidity;
    }

    public String getTemperature() {
        return this.temperature;
    }

    public String getTime() {
        return this.time;
    }

    public String getWinddirection() {
        return this.winddirection;
    }

    public String getWindspeed() {
        return this.windspeed;
    }

    /**
     * Setters accept null, and hashCode tolerates null through Arrays.hashCode.
     */
    public void setCo(String co) {
        this.co = co;
    }

    public void setPrecipitation(String precipitation) {
        this.precipitation = precipitation;
    }

    public void setPrecipitation_probability(String precipitation_probability) {
        this.precipitation_probability = precipitation_probability;
    }

    public void setPredictability(String predictability) {
        this.predictability = predictability;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public void setRelativehumidity(String relativehumidity) {
        this.relativehumidity = relativehumidity;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setWinddirection(String winddirection) {
        this.winddirection = winddirection;
    }

    public void setWindspeed(String windspeed) {
        this.windspeed = windspeed;
    }
}
