package com.cyrotia.audioguide.ui.activities.hotels;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.Node;
import java.util.ArrayList;

import dialogs.common.alerts.DialogFactory;
import logging.Logger;
import app.prefs.AppPreferences;

public class HotelInfoHotelAndCityEnterActivity extends HotelBaseActivity implements ViewSwitcher.ViewFactory {
    private static final String MODULE = "HotelInfoHotelAndCityEnterActivity";
    public static String lastCityId;
    public boolean hotelShown = false, cityShown = false, bannerShown = false, manualSlide = false;
    public CardView hotelCard, cityCard, cityListCard, cityDetailCard;
    public boolean cityCardBound;
    public Animation moveInLeftAnimation, slideOutAnimation;
    public ImageView cityImage;
    public float bannerWidthDp;
    public ArrayList<CitySlide> cityEntries;
    public int currentCityIndex = 0;
    public ImageSwitcher cityImageSwitcher;
    public TextView captionView;
    public RelativeLayout bannerLayout;
    public ArrayList<Node> hotelNodes;
    public InstallStateAdapter adapter;
    public AppUpdateManager appUpdateManager;
    public Animation animation;
    public boolean bannerPending;
    public boolean bannerLoaded;
    public boolean bannerHidden;
    public MediaPlayer mediaPlayer;
    public ImageView bannerView;
    public LinearLayout bottomBar;
    public volatile boolean bannerRequested;
    public volatile int stateCounter = 0;

    public static final class CitySlide {
        public String title, code, description;

        public CitySlide(String title, String code, String description) {
            this.title = title;
            this.code = code;
            this.description = description;
        }
    }

    public final void showPreviousSlide() {
        if (cityImageSwitcher == null) return;

        int idx = currentCityIndex - 1;
        if (idx < 0) {
            idx = cityEntries.size() - 1;  // wrap around to biggest index
        }
        cityImageSwitcher.setInAnimation(moveInLeftAnimation);
        cityImageSwitcher.setOutAnimation(slideOutAnimation);
        // cityEntries must not be empty. This lookup runs before the try block, so an exception
        // from it is not caught here.
        CitySlide item = cityEntries.get(idx);

        String fileName = null;
        AppDataContainer data = AppData.getInstance().getContainer();
        try {
            if (data != null && data.cityMediaUrls != null && data.cityMediaUrls.containsKey(item.code)) {
                if (data.cityMediaUrls != null && data.cityMediaUrls.containsKey(item.code)) {
                    // The file name is the base URL followed by the slide code, so "m/" and "c1"
                    // give "m/c1".
                    fileName = data.cityMediaUrls.get(item.code) + item.code;
                }
                if (fileName != null) {
                    String description = item.description.trim();
                    String[] words = description.split(" ");
                    StringBuilder sb = new StringBuilder();
                    int biggestWordLenght = 0, indexOfBiggestWord = 0;
                    for (int i = 0; i < words.length; i++) {
                        if (i > 0) {
                            sb.append("\n");
                        }
                        sb.append(words[i].trim());
                        // The strict comparison keeps the first word when several share the
                        // greatest length.
                        if (words[i].trim().length() > biggestWordLenght) {
                            biggestWordLenght = words[i].trim().length();
                            indexOfBiggestWord = i;
                        }
                    }
                    description = "";
                    // Both this array and the sizes/margins arrays are indexed by deviceSizeClass,
                    // which must be 0, 1 or 2.
                    float fontSize = new float[]{16, 20, 22}[AGActionBarActivity.deviceSizeClass];

                    // With four or more words the caption stays empty and fontSize keeps the base
                    // size. With fewer, each word sits on its own line, so only the longest word
                    // decides the fit.
                    if (words.length < 4) {
                        final int[] margins = new int[3];
                        margins[0] = (int) (32 * AGActionBarActivity.displayMetrics.density);
                        margins[1] = (int) (40 * AGActionBarActivity.displayMetrics.density);
                        margins[2] = (int) (60 * AGActionBarActivity.displayMetrics.density);

                        // Banner width in dp converted to pixels, minus a per-class margin. With
                        // density 2, bannerWidthDp 180 and class 0, this gives 360 - 64 = 296 px.
                        int allowedWidth = (int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density) - margins[AGActionBarActivity.deviceSizeClass];
                        final float[] sizes = new float[]{10, 12, 14};
                        Paint paint = new Paint();
                        String text = words[indexOfBiggestWord];
                        // shrink the font until the longest word fits or the minimum size is reached
                        for (int i = 0; i < 100; i++) {
                            // Steps down by 2 from the base size. For class 1 that is 20, 18, 16
                            // and so on, stopping by 12 at the latest. measureText works in
                            // pixels, so the size is scaled by density here.
                            fontSize = new float[]{16, 20, 22}[AGActionBarActivity.deviceSizeClass] - (2 * i);
                            paint.setTextSize(fontSize * AGActionBarActivity.displayMetrics.density);
                            int spaceNeeded = (int) paint.measureText(text);
                            boolean smallerFits = spaceNeeded <= allowedWidth;
                            if (smallerFits || (fontSize <= sizes[AGActionBarActivity.deviceSizeClass])) {
                                // The chosen size drops one more point. If 16 fits for class 1,
                                // the caption uses 15.
                                fontSize -= 1;
                                description = sb.toString();
                                break;
                            }
                        }
                    }

                    Drawable drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(fileName, cityImageSwitcher, 0, 0, this, description, captionView, bannerLayout, fontSize);
                    if (drawable != null) {
                        cityImageSwitcher.setImageDrawable(drawable);
                        SpannableString spanStr = new SpannableString(description);
                        spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
                        captionView.setText(spanStr);
                        // TextView.setTextSize(float) takes sp, unlike the pixel size used for
                        // measuring.
                        captionView.setTextSize(fontSize);
                        // The banner is only switched on here, never hidden.
                        if (bannerLayout.getVisibility() == View.GONE) {
                            bannerLayout.setVisibility(View.VISIBLE);
                            bannerLayout.invalidate();
                        }
                    }
                    // The index advances whenever a media URL exists, even if no drawable came
                    // back. A slide without a URL leaves the index unchanged.
                    currentCityIndex = idx;
                }
            }
        } catch (Exception exc) {
            Logger.error(MODULE, "Exception!!!", exc);
        }
    }

    @Override
    public final View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setBackgroundColor(getResources().getColor(R.color.color_white_true));
        return imageView;
    }

    public void nextSlide(View view) {
        cycleCityImage();
        this.manualSlide = true;
    }

    public void noAction(View view) {
    }

    /**
     * Available width per class is 172, 266 or 324 dp. The caption is measured once at the base
     * size. For class 0 at base 20, a width above 172 dp gives 18 and a width above 309.6 dp gives
     * 16.
     */
    public final void fitCaptionText(TextView captionView, String caption) {
        Paint paint = new Paint();
        float spaceAvaliable = 172 * AGActionBarActivity.displayMetrics.density;
        switch (AGActionBarActivity.deviceSizeClass) {
            case 1:
                spaceAvaliable = 266 * AGActionBarActivity.displayMetrics.density;
                break;
            case 2:
                spaceAvaliable = 324 * AGActionBarActivity.displayMetrics.density;
                break;
        }
        float fontSize = new float[]{20, 30, 32}[AGActionBarActivity.deviceSizeClass];
        paint.setTextSize(fontSize * AGActionBarActivity.displayMetrics.density);
        float spaceNeeded = paint.measureText(caption);
        if (spaceNeeded > (1 * spaceAvaliable)) {
            fontSize = new float[]{20, 30, 32}[AGActionBarActivity.deviceSizeClass] - 2;
        }
        if (spaceNeeded > (spaceAvaliable * 1.8f)) {
            fontSize = new float[]{20, 30, 32}[AGActionBarActivity.deviceSizeClass] - 4;
        }
        captionView.setTextSize(fontSize);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Released after super.onDestroy, and nulled so a second release never happens.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        unbindMusicService();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Every pause clears the shown and bound flags.
        hotelShown = cityShown = bannerShown = cityCardBound = bannerHidden = false;
    }

    public void prevSlide(View view) {
        showPreviousSlide();
        this.manualSlide = true;
    }

    public void restoreNoCityState(View view) {

        final String startButtonTitle = getString(R.string.answer_yes);
        final String cancelButtonTitle = getString(R.string.cancel);
        DialogInterface.OnClickListener answCommand = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                if (bannerPending) {
                    AppData.getInstance().setReturnToCityInfo(null);
                    AppData.getInstance().setSelectedCurrencyTo(null);

                    // Restarts at the start page with a fixed city id and the removing flag.
                    // finishAffinity then closes every activity in the task, so Back cannot return
                    // here.
                    Intent mainPage = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoStartPageLoadMultiCityActivity.class);
                    Bundle extras = new Bundle();
                    String defaultCityId = "6013cb190c0ab3a3829adfdc";
                    extras.putString("cityId", defaultCityId);
                    extras.putBoolean("removing", true);
                    mainPage.putExtras(extras);
                    startActivity(mainPage);
                    finishAffinity();
                } else {
                    // Hiding is stored in preferences, so it outlasts this screen.
                    if (bottomBar != null) {
                        bottomBar.setVisibility(View.GONE);
                        AppPreferences.instance.setHideBottomRectangle(true);
                    }
                }
            }
        };
        DialogInterface.OnClickListener closeCommand = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
            }
        };
        Dialog dia1 = DialogFactory.createDialog(HotelInfoHotelAndCityEnterActivity.this, null, getString(R.string.state_no_city_dialog_text), startButtonTitle, cancelButtonTitle, answCommand, closeCommand, R.layout.alert_dialog);
        dia1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
        dia1.show();
    }

    public final synchronized void showMmgBanner() {
        try {
            if (bannerView != null && AppData.getInstance().getHotelDAO() != null && !AppData.getInstance().getHotelDAO().isNoMmgBanner()) {
                bannerView.setVisibility(View.VISIBLE);
                // MODULE is a compile-time constant and therefore interned. This inner lock is
                // shared by every instance, while the method lock is per instance.
                synchronized (MODULE) {
                    if (!isServiceBound && !bannerRequested) {
                        // Set before binding, so later calls never try again, even when
                        // bindMusicService returns false. isServiceBound is set only on success.
                        bannerRequested = true;
                        boolean shallConnect = bindMusicService();
                        if (shallConnect) isServiceBound = true;
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(MODULE, "Exception!!!", exc);
        }
    }

    public void showHotelInUpperView(View view) {
        cityListCard.setVisibility(View.VISIBLE);
        cityDetailCard.setVisibility(View.GONE);
        hotelCard.setVisibility(View.VISIBLE);
        cityCard.setVisibility(View.GONE);
        if (cityImage != null) cityImage.setVisibility(View.VISIBLE);
        // Clears the static city id shared by all instances.
        lastCityId = null;
    }

    public final void unregisterInstallStateUpdListener() {
        // Does nothing unless both the manager and the adapter are set.
        if (appUpdateManager != null) {
            if (adapter != null) appUpdateManager.unregisterListener(adapter);
        }
    }

}
