/*
 * Handles the confirm button of several dialogs and picks the action by kind. owner and payload
 * must match the types that branch casts them to, or onClick throws ClassCastException. Kind 0
 * restarts at the hotel start page with the payload string as intent data. Kind 1 deactivates a
 * chat user in the owner's room, and kind 2 hands a QR result to the scanning screen. Every other
 * kind submits the payload as a slide-show comment.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatCommonParentActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoQRScanActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowCommentActivity;

import logging.Logger;
import utils.NetworkUtils;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final AGActionBarActivity owner;
    public final Object payload;
    public final int kind;

    public ConfirmDialogListener(final AGActionBarActivity owner, final Object payload, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        switch (kind) {
            case 0:
                AGActionBarActivity ext00 = owner;
                String ext01 = (String) payload;

                AppData.getInstance().setSplashForMainPage(true);
                Intent intent = new Intent(ext00, HotelInfoStartPageActivity.class);
                intent.setData(Uri.parse(ext01));
                ext00.startActivity(intent);
                // finishAffinity closes this activity and those below it in the same task, so the
                // newly started page is what remains.
                ext00.finishAffinity();

                break;
            case 1:
                CustomHolderMessagesActivity ext10 = (CustomHolderMessagesActivity) owner;
                String ext11 = (String) payload;

                try {
                    // Marks the payload user in the owner's current room with the click time,
                    // status value 4 and the string flag "false"; a failure here or in the toast
                    // lands in the catch below.
                    ext10.chatDb.setRoomUserStatus(ext10.chatRoom.id, ext11, System.currentTimeMillis(), 4L, "false");
                    AGActionBarActivity.showToast(ext10.getResources().getString(R.string.chat_user_was_deactivated));
                    // The cleanup thread starts only when the network is up; offline, the local
                    // change and the toast still happen.
                    if (NetworkUtils.isNetworkAvailable()) {
                        ChatCommonParentActivity.startCleanupThread();
                    }
                } catch (Exception ex00) {
                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", ex00);
                    AGActionBarActivity.showToast(ext10.getResources().getString(R.string.something_went_wrong));
                }

                break;
            case 2:
                HotelInfoQRScanActivity ext20 = (HotelInfoQRScanActivity) owner;
                QRResponseDataHolder ext21 = (QRResponseDataHolder) payload;

                // The payload carries the hotel id itself.
                ext20.handleQrResult(ext21);
                break;
            default:
                SlideShowCommentActivity ext40 = (SlideShowCommentActivity) owner;
                String ext41 = (String) payload;

                // Reached for kind 3 and for any other value outside 0 to 2.
                ext40.submitComment(ext41);
                break;
        }
    }
}
