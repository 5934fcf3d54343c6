/*
 * Turns a stored hourly forecast into day cards. onCreate reads forecast.json through Gson into
 * Forecast. buildDays groups the hour indices by date and reduces each group to one WeatherDay.
 * The days, plus an optional link card at the end, go to WeatherGridAdapter. The hourly series in
 * MeteoHoursData are parallel lists read by one index, so each must be at least as long as the
 * time list. A missing file builds no forecast cards.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.mobile.MeteoHoursData;
import com.cyrotia.mtg.model.mobile.MeteoMetaData;
import com.cyrotia.mtg.model.mobile.MeteoUnits;
import com.google.gson.Gson;

import adapters.WeatherGridAdapter;
import logging.Logger;
import utils.NetworkUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The forecast of the destination kept in forecast.json in the app's folder (hourly values), one
 * card a day: compact, expanded on tap, detailed with the hours of the first two days. Extra "url"
 * adds a card that opens the weather page.
 */
public class HotelInfoWeatherActivity extends AGActionBarActivity {

    /** A day card; viewType 1 compact, 50..69 expanded, 100..119 detailed. */
    public static class WeatherDay {
        /**
         * Every card built here keeps viewType 1; the link card differs only in having url set.
         */
        public int viewType = 1;
        public String url;
        public String condition;
        public String icon;
        public String weekDayName;
        public String dayNumber;
        public String maxTemp;
        public String minTemp;
        public String wind;
        public String precipitation;
        public String description;
        public String sunHours;
        public String humidity;
        public String pressure;
        public float windAngle;
        public List<WeatherHour> hours;
    }

    /** An hour row: hour, icon, temperature, wind direction, wind speed, (drop), precipitation. */
    public static class WeatherHour {
        /**
         * Positional: the sixth entry is always empty here, which keeps precipitation seventh.
         */
        public List<String> values = new ArrayList<>();
    }

    /** The forecast as stored. */
    static class Forecast {
        /**
         * Gson maps JSON keys to these field names, so data_1h must keep its exact spelling.
         */
        MeteoMetaData metadata;
        MeteoUnits units;
        MeteoHoursData data_1h;
    }

    public RecyclerView weatherList;
    /**
     * Filled in order: forecast days by date, then the link card.
     */
    public List<WeatherDay> days = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_weather);
        updateToolbar(getString(R.string.weather));
        try {
            File file = new File(NetworkUtils.getStoragePath(), "forecast.json");
            // Any failure, including a forecast without data_1h, is logged by the catch below.
            // Cards built before the failure stay in days, and the screen still opens.
            if (file.exists()) buildDays(new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Forecast.class));
        } catch (Exception e) {
            Logger.error("HotelInfoWeatherActivity", "Exception!!!", e);
        }
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            WeatherDay link = new WeatherDay();
            link.url = url;
            days.add(link);
        }
        weatherList = findViewById(R.id.weatherList);
        weatherList.setLayoutManager(new LinearLayoutManager(this));
        weatherList.setAdapter(new WeatherGridAdapter(this, days, 0));
    }

    /** The meteo pictogram code as one of the conditions the cards are drawn for. */
    static String condition(int pictocode) {
        // Checked in order. Up to 6 is sunny, 7 to 15 partly cloudy and 16 to 22 cloudy. After
        // that, 24, 26, 29, 32 and 34 or more are snow, and 23, 25, 27, 28, 30, 31 and 33 are
        // rain.
        if (pictocode <= 6) return "sunny";
        if (pictocode <= 15) return "partly_cloudy";
        if (pictocode <= 22) return "cloudy";
        if (pictocode == 24 || pictocode == 26 || pictocode == 29 || pictocode == 32 || pictocode >= 34) return "snow";
        return "rain";
    }

    private void buildDays(Forecast forecast) {
        MeteoHoursData data = forecast.data_1h;
        MeteoUnits units = forecast.units != null ? forecast.units : new MeteoUnits();
        // The first ten characters of each time are the date that LocalDate.parse below expects.
        // LinkedHashMap keeps dates in first-seen order, so cards follow the forecast's order.
        Map<String, List<Integer>> hoursByDay = new LinkedHashMap<>();
        for (int i = 0; i < data.getTime().size(); i++) {
            hoursByDay.computeIfAbsent(data.getTime().get(i).substring(0, 10), k -> new ArrayList<>()).add(i);
        }
        for (Map.Entry<String, List<Integer>> entry : hoursByDay.entrySet()) {
            List<Integer> hours = entry.getValue();
            WeatherDay day = new WeatherDay();
            LocalDate date = LocalDate.parse(entry.getKey());
            day.weekDayName = date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault());
            day.dayNumber = String.valueOf(date.getDayOfMonth());
            // The start values lie outside real temperatures, so the first hour replaces both. The
            // strict > keeps the earliest hour when two hours tie for warmest.
            double max = -1000, min = 1000, precipitation = 0, humidity = 0, pressure = 0, wind = 0;
            // The warmest hour decides the day's condition, icon and wind angle.
            int warmest = hours.get(0);
            String sunrise = null, sunset = null;
            for (int i : hours) {
                double t = data.getTemperature().get(i);
                if (t > max) {
                    max = t;
                    warmest = i;
                }
                min = Math.min(min, t);
                precipitation += data.getPrecipitation().get(i);
                humidity += data.getRelativehumidity().get(i);
                pressure += data.getSealevelpressure().get(i);
                wind += data.getWindspeed().get(i);
                // Sunrise is the first daylight hour's HH:mm and sunset the last one's, for
                // example "06:00 - 20:00". A day with no daylight hour gets an empty string.
                if (data.getIsdaylight().get(i) == 1) {
                    if (sunrise == null) sunrise = data.getTime().get(i).substring(11, 16);
                    sunset = data.getTime().get(i).substring(11, 16);
                }
            }
            day.condition = condition(data.getPictocode().get(warmest));
            day.icon = "w_icon_" + day.condition;
            // Each condition needs a matching w_desc_ string. Without one, getIdentifier gives 0,
            // getString throws, and the catch in onCreate ends the build.
            day.description = getString(getResources().getIdentifier("w_desc_" + day.condition, "string", getPackageName()));
            day.maxTemp = Math.round(max) + "°";
            day.minTemp = Math.round(min) + "°";
            // Wind, humidity and pressure are averages over the day's hours. A unit missing from
            // the stored units leaves an empty suffix.
            day.wind = Math.round(wind / hours.size()) + " " + (units.getWindspeed() != null ? units.getWindspeed() : "");
            // Rounded to one decimal: 3.46 becomes 34.6, then 35, then 3.5.
            day.precipitation = Math.round(precipitation * 10) / 10.0 + " " + (units.getPrecipitation() != null ? units.getPrecipitation() : "");
            day.humidity = Math.round(humidity / hours.size()) + "%";
            day.pressure = Math.round(pressure / hours.size()) + " " + (units.getPressure() != null ? units.getPressure() : "");
            day.sunHours = sunrise != null ? sunrise + " - " + sunset : "";
            day.windAngle = data.getWinddirection().get(warmest);
            // the first two days show their hours, every third one
            if (days.size() < 2) {
                day.hours = new ArrayList<>();
                for (int i : hours) {
                    // Only hours divisible by 3 are kept (00, 03 … 21). A first day starting at
                    // 14:00 therefore shows its first row at 15.
                    if (Integer.parseInt(data.getTime().get(i).substring(11, 13)) % 3 != 0) continue;
                    WeatherHour hour = new WeatherHour();
                    hour.values.add(data.getTime().get(i).substring(11, 13));
                    hour.values.add("w_icon_" + condition(data.getPictocode().get(i)));
                    hour.values.add(Math.round(data.getTemperature().get(i)) + "°");
                    hour.values.add(String.valueOf(data.getWinddirection().get(i)));
                    hour.values.add(String.valueOf(Math.round(data.getWindspeed().get(i))));
                    hour.values.add("");
                    hour.values.add(String.valueOf(data.getPrecipitation().get(i)));
                    day.hours.add(hour);
                }
            }
            days.add(day);
        }
    }
}
