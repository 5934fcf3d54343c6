/*
 * Holds one no-argument Kotlin function, which other code sets and reads.
 */
package app.tasks;

import kotlin.jvm.functions.Function0;

/**
 * The click callback of a banner: ActionRunnable 1, FilterTagsTask 1 and UiActionTask 0 run it.
 */
public final class BannerClickListener {
    public Function0<?> callback;
}
