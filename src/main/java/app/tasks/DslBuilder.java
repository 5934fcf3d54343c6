package app.tasks;

import app.scope.Scope;
import db.Transform;
import org.jetbrains.annotations.NotNull;

public final class DslBuilder
{
    public final <V> V build( @NotNull final Transform<? super Scope, ? extends V> builder ) {
        throw null;
    }
}
