/*
 * Orders partner history entries ascending by getHotelLoadDate for sorting, through a single
 * shared instance.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.hotels.PartnerHistoryData;

import java.util.Comparator;

public final class PartnerHistoryDateComparator implements Comparator {
    public static final PartnerHistoryDateComparator instance = new PartnerHistoryDateComparator();

    @Override
    public int compare(Object d1, Object d2) {
        final PartnerHistoryData n1 = (PartnerHistoryData) d1;
        final PartnerHistoryData n2 = (PartnerHistoryData) d2;

        Long v1 = n1.getHotelLoadDate();
        Long v2 = n2.getHotelLoadDate();

        // Example: load dates 100 and 200 give a negative result, placing the first entry before
        // the second.
        return v1.compareTo(v2);
    }
}
