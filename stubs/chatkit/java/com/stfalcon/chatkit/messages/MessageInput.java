package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.stfalcon.chatkit.R;

/**
 * Replacement for the ChatKit library (not served): a text field with an attachment button and a
 * send button. A submitted text is cleared when the listener accepts it.
 */
public class MessageInput extends LinearLayout {

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_message_input, this);
        EditText text = findViewById(R.id.messageInput);
        ImageButton attachment = findViewById(R.id.attachmentButton);
        Button send = findViewById(R.id.messageSendButton);
        attachment.setOnClickListener(v -> {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        });
        send.setOnClickListener(v -> {
            CharSequence input = text.getText();
            // ChatKit keeps the send button disabled while the field is empty; this stub leaves it
            // enabled and ignores clicks on empty text.
            if (inputListener != null && input.length() > 0 && inputListener.onSubmit(input)) {
                text.setText("");
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }
}
