/*
 * Base for the demo dialog-list screens: subclasses hold an image loader and a dialogs adapter in
 * the public fields and must supply onDialogClick, while a long press on any dialog shows that
 * dialog's name as a toast.
 */
package com.stfalcon.chatkit.sample.features.demo;

import android.os.Bundle;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.stfalcon.chatkit.sample.common.data.model.Dialog;
import com.stfalcon.chatkit.sample.utils.AppUtils;

import androidx.appcompat.app.AppCompatActivity;

public abstract class DemoDialogsActivity extends AppCompatActivity
        implements DialogsListAdapter.OnDialogClickListener<Dialog>,
        DialogsListAdapter.OnDialogLongClickListener<Dialog> {

    /**
     * Not assigned in this class; subclasses set it.
     */
    public ImageLoader imageLoader;
    public DialogsListAdapter<Dialog> dialogsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDialogLongClick(Dialog dialog) {
        AppUtils.showToast(
                this,
                dialog.getDialogName(),
                false);
    }
}
