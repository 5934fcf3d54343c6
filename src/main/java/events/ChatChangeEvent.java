package events;

/**
 * The chat sync changed stored chat data: "changesInNonMessagesTables",
 * "roomPrivateKeyOrHotelsChanged" or "atLeastOneMessageWasAddedOrChanged".
 */
public class ChatChangeEvent extends BusEvent {
    public final String what;

    public ChatChangeEvent(String what) {
        this.what = what;
    }
}
