/*
 * Activity that shows the go-to-url layout and starts background work from onCreate. It runs
 * CitiesCacheWriter on the IO dispatcher inside a new Main-dispatcher scope that is not tied to
 * the activity lifecycle. It also starts a DelayedStringTask on its own thread, and that task's
 * callback fills the url field and starts a DelayedIntTask on another thread.
 */
package com.cyrotia.audioguide.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import app.listeners.DelayedIntTask
import app.listeners.DelayedStringTask
import com.cyrotia.audioguide.spb.R
import base.ActivityBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlin.concurrent.thread

class KtTest : ActivityBase() {

    @JvmField
    var webArrowGo: ImageView? = null
    private var urlInput: EditText? = null

    /**
     * Read by CitiesCacheWriter as the tag for its error logs.
     */
    val tag = KtTest::class.java.simpleName

    private val cities = ArrayList<String>()
    /**
     * Created on first access of adapter.value; the adapter holds the cities list itself, not a
     * copy of it.
     */
    private val adapter: Lazy<ArrayAdapter<String>> = lazy<ArrayAdapter<String>> {
        ArrayAdapter(this, android.R.layout.simple_list_item_1, cities)
    }

    @JvmField
    val label = "aaa"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_go_to_url)

        webArrowGo = findViewById(R.id.web_arrow_go)
        urlInput = findViewById(R.id.url)

        println("QWERTY 000000000000000000")

        // Writes the cities cache on an IO thread, outside the activity lifecycle
        CoroutineScope(Dispatchers.Main).launch {
            // runInterruptible turns cancellation of this coroutine into a thread interrupt, which
            // would end the writer's Thread.sleep with an exception that the writer catches and
            // logs.
            runInterruptible(Dispatchers.IO) {
                CitiesCacheWriter(this@KtTest).invoke()
            }
        }

        // arrayOfNulls fills all ten slots with null, so the loop prints null ten times.
        val intArr = arrayOfNulls<Int>(10)

        for (i in intArr.indices) {
            println("QWERTY2 ${intArr[i]}")
        }

        val delayedStringTask: DelayedStringTask = DelayedStringTask(this) { hotelSearch ->
            urlInput?.setText(hotelSearch)

            val uiThreadDispatcher = UiThreadDispatcher(this)
            thread(block = DelayedIntTask(this, uiThreadDispatcher))
        }
        // thread starts the task at once on a new thread.
        thread(block = delayedStringTask)
    }

    fun addTaskClicked(view: View){

    }

}
