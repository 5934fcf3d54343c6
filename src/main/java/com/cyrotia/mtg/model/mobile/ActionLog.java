/*
 * Records one user action as a date, an object type, an action and an object id, each set
 * separately through its setter.
 */
package com.cyrotia.mtg.model.mobile;

/** A record of what the user did with which object, and when (epoch milliseconds). */
public class ActionLog {

    /**
     * Each enum has one constant, so a log can describe only opening a node. The enum fields stay
     * null until set.
     */
    public enum ObjectType {
        Node
    }

    public enum ObjectAction {
        Open
    }

    /**
     * A plain long, for example System.currentTimeMillis() at the moment of the action. It is 0
     * until setDate is called.
     */
    private long date;
    private ObjectType objecttype;
    private ObjectAction objectAction;
    private String objectId;

    public void setDate(long date) {
        this.date = date;
    }

    public void setObjectAction(ObjectAction objectAction) {
        this.objectAction = objectAction;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setObjecttype(ObjectType objecttype) {
        this.objecttype = objecttype;
    }

    public long getDate() {
        return date;
    }

    public ObjectType getObjecttype() {
        return objecttype;
    }

    public ObjectAction getObjectAction() {
        return objectAction;
    }

    public String getObjectId() {
        return objectId;
    }
}
