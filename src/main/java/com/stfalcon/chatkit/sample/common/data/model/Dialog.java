package com.stfalcon.chatkit.sample.common.data.model;

/** A conversation of the dialogs list, known by its name. */
public class Dialog {
    private final String dialogName;

    public Dialog(String dialogName) {
        this.dialogName = dialogName;
    }

    public String getDialogName() {
        return dialogName;
    }
}
