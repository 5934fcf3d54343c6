/*
 * A QR screen on top of the partner loader that reads the code's text from a text field. It takes
 * the partner and city ids out of the text and starts the inherited loading. On a valid answer it
 * asks the user before storing and opening. A rejected code shows an error, and after three
 * seconds the info message returns, while the screen stays open for another try.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.spb.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dialogs.DialogFactory;

/**
 * The QR scan, a stand-in for the camera scan (a device): the code's text (a partner link with
 * hotel_<partner>_<city> or a city link with destination_<city>) is typed in. The backend
 * validates the city the code names; once the user agrees, the partner opens.
 */
public class HotelInfoQRScanActivity extends HotelInfoParentForLoadPartnerActivity {

    /**
     * Group 1 is the partner and group 2 the city. "…hotel_h12_c7" opens partner "h12" in city
     * "c7".
     */
    private static final Pattern PARTNER_CODE = Pattern.compile("hotel_([0-9a-zA-Z]+)_([0-9a-zA-Z]+)");
    private static final Pattern CITY_CODE = Pattern.compile("destination_([0-9a-zA-Z]+)");

    /** The validated answer to the last code, null while scanning. */
    public QRResponseDataHolder lastScanResult;
    /**
     * Posts on the main thread, so the delayed message reset can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_qr_scan);
        // Runs once at start to show the initial scan message.
        new QrScanInfoRunnable(this).run();
        findViewById(R.id.scanButton).setOnClickListener(this::onCodeScanned);
    }

    public void onCodeScanned(View view) {
        String code = ((EditText) findViewById(R.id.qrCodeET)).getText().toString();
        Matcher partner = PARTNER_CODE.matcher(code);
        Matcher city = CITY_CODE.matcher(code);
        // find matches anywhere in the text. The partner pattern is tried first, so text carrying
        // both forms opens the partner.
        if (partner.find()) {
            openPartner(partner.group(2), partner.group(1));
        } else if (city.find()) {
            // An empty partner id asks the backend which partner belongs to the city.
            openPartner(city.group(1), "");
        } else {
            // Text that matches neither pattern goes to the failure handler without any request.
            onLoadFailed("400");
        }
    }

    /** Shows the scan state: kind 0 information, 1 an error. */
    public void showMessage(String text, int kind) {
        TextView message = findViewById(R.id.scanMessageTV);
        message.setText(text);
        message.setTextColor(kind == 0 ? Color.DKGRAY : Color.RED);
    }

    /** The backend refused the code: says so, then returns to scanning. */
    @Override
    public void onLoadFailed(String responseCode) {
        // Unlike the base version, this ignores the code and keeps the screen open.
        showMessage(getString(R.string.qr_code_not_valid), 1);
        handler.postDelayed(new QrScanInfoRunnable(this), 3000);
    }

    /** The code is valid: asks whether to open what it names. */
    @Override
    public void handleScanResponse(QRResponseDataHolder response) {
        lastScanResult = response;
        // Example: "Hotel A, City B" when the backend names a hotel, or just "City B" when it does
        // not.
        String name = response.getFirstHotelName() == null ? response.getDestinationName()
                : response.getFirstHotelName() + ", " + response.getDestinationName();
        showMessage(name, 0);
        // The positive button goes on through QrResultDialogClickListener. Cancel resets the scan
        // message and stores nothing.
        DialogFactory.DialogBuilders.INSTANCE.createDialog(this, getString(R.string.information),
                getString(R.string.qr_open_question, name), getString(R.string.answer_yes), getString(R.string.cancel),
                new QrResultDialogClickListener(this, response), (dialog, which) -> new QrScanInfoRunnable(this).run(),
                R.layout.alert_dialog).show();
    }

    /**
     * Skips this class's confirmation dialog and runs the base store-and-open step.
     */
    public void handleQrResult(QRResponseDataHolder holder) {
        super.handleScanResponse(holder);
    }
}
