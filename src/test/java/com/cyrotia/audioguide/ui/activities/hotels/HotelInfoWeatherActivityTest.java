/*
 * Writes a two-day hourly forecast into the app's storage as JSON, starts the weather activity on
 * it and checks the day cards, the expanded summary and the hourly strip. The forecast comes from
 * parallel 48-entry lists that series turns into JSON arrays, so every array stays aligned hour
 * for hour with time. After each click, relayout runs and the card is looked up again, because
 * only laid-out positions have view holders.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoWeatherActivityTest {

    /**
     * Turns a list's toString into a JSON string array, so [1, 2] becomes ["1","2"]; callers strip
     * the quotes to get numeric arrays. Elements must not contain brackets or a comma followed by
     * a space, or the array splits wrongly.
     */
    private static String series(List<?> values) {
        return values.toString().replace("[", "[\"").replace("]", "\"]").replace(", ", "\",\"");
    }

    /** A card a day from the stored hourly forecast; a tap expands it, its strip shows the hours. */
    @Test
    public void daysExpandToTheirHours() throws Exception {
        List<String> time = new ArrayList<>();
        List<Integer> temperature = new ArrayList<>(), pictocode = new ArrayList<>(), daylight = new ArrayList<>();
        // Entries 0 to 23 form the first day and 24 to 47 the second. The first day's temperature
        // is the hour halved by integer division, giving 0 to 11, while the second day stays at -3
        // with a different pictocode. Daylight covers hours 9 through 16 on both days.
        for (int i = 0; i < 48; i++) {
            time.add((i < 24 ? "2026-12-15T" : "2026-12-16T") + String.format("%02d:00", i % 24));
            temperature.add(i < 24 ? i % 24 / 2 : -3);
            pictocode.add(i < 24 ? 1 : 23);
            daylight.add(i % 24 >= 9 && i % 24 <= 16 ? 1 : 0);
        }
        // The other numeric series reuse this unquoted array with every number swapped for a fixed
        // value, so they keep exactly 48 entries matched to time.
        String n = series(temperature).replace("\"", "");
        String json = "{\"units\":{\"windspeed\":\"m/s\",\"precipitation\":\"mm\",\"pressure\":\"hPa\"},\"data_1h\":{\"time\":" + series(time)
                + ",\"temperature\":" + n + ",\"pictocode\":" + series(pictocode).replace("\"", "") + ",\"isdaylight\":" + series(daylight).replace("\"", "")
                + ",\"precipitation\":" + n.replaceAll("-?\\d+", "0.5") + ",\"relativehumidity\":" + n.replaceAll("-?\\d+", "70")
                + ",\"sealevelpressure\":" + n.replaceAll("-?\\d+", "1012") + ",\"windspeed\":" + n.replaceAll("-?\\d+", "4")
                + ",\"winddirection\":" + n.replaceAll("-?\\d+", "90") + "}}";
        // The file must exist before the activity is built, since the assertions that follow
        // expect the forecast to be loaded once setup has run.
        Files.write(new File(NetworkUtils.getStoragePath(), "forecast.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        HotelInfoWeatherActivity activity = Robolectric.buildActivity(HotelInfoWeatherActivity.class).setup().get();

        // Two dates in the time series give two cards.
        assertEquals(2, activity.weatherList.getAdapter().getItemCount());
        View today = activity.weatherList.findViewHolderForAdapterPosition(0).itemView;
        // 11 and 0 are the first day's extremes of hour/2.
        assertEquals("11°", ((TextView) today.findViewById(R.id.maxDayTemp)).getText().toString());
        assertEquals("0°", ((TextView) today.findViewById(R.id.minDayTemp)).getText().toString());

        today.performClick();
        relayout(activity);
        today = activity.weatherList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sunny", ((TextView) today.findViewById(R.id.commonDesc)).getText().toString());
        // The daylight flags are set from 09:00 through 16:00.
        assertEquals("09:00 - 16:00", ((TextView) today.findViewById(R.id.sunHours)).getText().toString());
        // 24 hours at 0.5 mm each gives 12.0 mm.
        assertEquals("12.0 mm", ((TextView) today.findViewById(R.id.precipitation)).getText().toString());

        today.findViewById(R.id.details_ll_2).performClick();
        relayout(activity);
        today = activity.weatherList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, today.findViewById(R.id.hour_7).getVisibility());
        // The slot shows the 21:00 hour, whose temperature is 21/2 = 10 by integer division.
        assertEquals("21", ((TextView) today.findViewById(R.id.hour_7_0)).getText().toString());
        assertEquals("10°", ((TextView) today.findViewById(R.id.hour_7_2)).getText().toString());
    }

    /**
     * Measures and lays out the list at a fixed size, so that rows changed by a click are bound
     * again before they are looked up.
     */
    private static void relayout(HotelInfoWeatherActivity activity) {
        activity.weatherList.measure(0, 0);
        activity.weatherList.layout(0, 0, 480, 1600);
    }
}
