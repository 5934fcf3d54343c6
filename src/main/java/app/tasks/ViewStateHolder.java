package app.tasks;

import app.scope.Element;
import org.jetbrains.annotations.NotNull;

public final class ViewStateHolder implements Element {
    @NotNull
    public SendVideoClickListener.QueryCallback state;
}
