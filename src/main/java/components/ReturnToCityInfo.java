package components;

/** The city to go back to after a visit to another one. */
public class ReturnToCityInfo {
    public String destinationId;
}
