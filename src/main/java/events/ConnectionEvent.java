package events;

/** The device's connection to the network came or went. */
public class ConnectionEvent extends BusEvent {

    public enum ConnectionState { CONNECTED, DISCONNECTED }

    public final ConnectionState state;

    public ConnectionEvent(ConnectionState state) {
        this.state = state;
    }
}
