/*
 * Fetches city data for the destination ids stored under "scannedCities" in preferences and saves
 * it as a JSON file in the storage path. invoke builds the request body by hand and sends it
 * through HttpRequestHelper, with the current language appended to the endpoint. It then
 * serializes the response with Gson and writes the file while holding AppData.CITIES_MONITOR, so
 * writers that lock that monitor run one at a time. Exceptions are logged under the owner's tag
 * and never rethrown.
 */
package com.cyrotia.audioguide.ui.activities

import app.prefs.AppPreferences
import com.google.gson.Gson
import com.cyrotia.audioguide.data.AppData
import com.cyrotia.audioguide.data.hotels.ResponseHolder
import com.cyrotia.audioguide.data.places.CitiesContainer
import com.cyrotia.utils.hotels.HttpRequestHelper
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import utils.NetworkUtils
import logging.Logger

/**
 * Implements () -> Unit so it can be called as a plain block; owner is used only for its log tag.
 */
class CitiesCacheWriter(private val owner: KtTest) : () -> Unit {

    override fun invoke() {
        try {
            println("QWERTY 11111111111111111111")

            val requestJson = StringBuilder()
            requestJson.append("{\"withDestinationIds\": [")

            // Counts ids already written, so a comma goes before every id except the first: keys a
            // and b give {"withDestinationIds": ["a","b"], "getActive":"true"}, and an empty map
            // gives an empty array.
            var i = 0

            val destinationIds: Map<String?, String?> = AppPreferences.instance.getStringMap("scannedCities")
            for (destinationId: String? in destinationIds.keys) {
                if (i > 0) {
                    requestJson.append(",")
                }

                // Keys are appended as they are, without JSON escaping; a null key appends the
                // text null inside quotes.
                requestJson.append("\"").append(destinationId).append("\"")
                i++
            }

            requestJson.append("], \"getActive\":\"true\"}")

            val citiesContainer: ResponseHolder<CitiesContainer> =
                HttpRequestHelper.sendHttpRequestForCities(
                    "https://api-host.example/rest/datapub/mobdestinations/" + AppPreferences.instance.currentLanguage,
                    requestJson.toString()
                )

            println("QWERTY 2222222222222222")

            synchronized(AppData.CITIES_MONITOR) {
                try {
                    val strJson: String = Gson().toJson(citiesContainer.response)

                    val filePath = (NetworkUtils.getStoragePath()
                            + File.separator + "placesCache2.json")

                    // The sleep happens while the monitor is held, so any thread waiting on
                    // CITIES_MONITOR waits at least five seconds.
                    Thread.sleep(5000)
                    // FileOutputStream without append mode replaces any existing
                    // placesCache2.json.
                    val writer = BufferedWriter(
                        OutputStreamWriter(FileOutputStream(File(filePath)), Charsets.UTF_8), 8192
                    )
                    // use closes the writer even if write throws, which also flushes the 8192-char
                    // buffer to the file.
                    writer.use {
                        writer.write(strJson)
                    }

                    println("QWERTY 333333333333333333")

                    println("QWERTY 44444444444444444444")
                } catch (e: java.lang.Exception) {
                    // Catching here leaves the monitor normally and still reaches the final print.
                    Logger.error(owner.tag, "Exception!!!", e)
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.error(owner.tag, "Exception!!!", e)
        }

        println("QWERTY 5555555555555555555")
    }
}
