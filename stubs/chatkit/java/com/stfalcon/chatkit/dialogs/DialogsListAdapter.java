package com.stfalcon.chatkit.dialogs;

/**
 * Replacement for the ChatKit library (not served): the dialogs list's click callbacks, the only
 * part of it the app names.
 */
public class DialogsListAdapter<DIALOG> {

    public interface OnDialogClickListener<DIALOG> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG> {
        void onDialogLongClick(DIALOG dialog);
    }
}
