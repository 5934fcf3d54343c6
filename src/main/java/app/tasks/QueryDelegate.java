/*
 * Holds one callback field, annotated not null, and declares no methods.
 */
package app.tasks;

import org.jetbrains.annotations.NotNull;

public final class QueryDelegate implements i1.b_2 {

    @NotNull
    public f1.b0_2.e callback;
}
