/*
 * Holds a visitor's id, name, surname and phone, all read only, plus a checked flag that a
 * selection list toggles.
 */
package com.cyrotia.model;

/** A person recorded as visiting with the user; checked when chosen in a list. */
public class Visitor {

    private String id;
    private String name;
    private String surname;
    private String phone;
    /**
     * The one mutable field. It starts false, so a new visitor is unchecked until setChecked(true)
     * is called.
     */
    private boolean checked;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getSurname() {
        return surname;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
