/*
 * Shows a detail screen for one advertised hotel item, built from a POI, a promotion or a node
 * whose ids arrive as intent extras. onCreate resolves those ids and fills the title, image and
 * HTML description. A POI is used first, then the promotion, then the node, and special-offer
 * promotions also fill an offer-category card. It logs an open action for nodes and uses
 * isRegistered to decide whether the map button shows. The poiId and poiList fields later feed
 * showOnMap, onResume reloads the promotion's coupons, and touches held on two arrow views animate
 * the icon strip's scroll.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.MediaPathHelper;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.components.hotels.CouponView;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ActionLog;

import app.ui.listeners.ExternalLinkMovementMethod;
import app.listeners.ActivityNavigator;
import app.listeners.DrawableProvider;
import logging.Logger;
import poi.PoiItem;
import app.prefs.AppPreferences;
import promotions.ContentItem;
import promotions.CouponManager;
import repository.ItemRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class HotelInfoAdvertisementActivity extends AGActionBarActivity implements View.OnTouchListener,ActivityNavigator,OnChatItemClickListener,DrawableProvider {

    public LinearLayout iconsPanel;
    public CouponView couponsView;
    /**
     * Id of the single POI passed in the extras; when non-null, showOnMap sends it instead of
     * poiList.
     */
    public String poiId;
    public Node node;
    /**
     * Animator for the current arrow-driven scroll; it is kept so ACTION_UP can cancel it, and it
     * is null when no scroll runs.
     */
    public ObjectAnimator scrollAnimator;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so repeated down events during one press do not
     * start a second animator.
     */
    public boolean scrolling;
    /**
     * POI ids to show on the map. The extras can replace this list, possibly with null, and so can
     * the promotion's own POI ids.
     */
    public ArrayList<String> poiList;
    public ContentItem promotion;
    public TextView descriptionView;

    public FrameLayout webContainer;

    /**
     * Returns null when the background view is missing or cacheEnabled is false. Otherwise it
     * tries the city logo, then the destination's first logo entry, then the image name stored in
     * preferences. The preferences name is used only when the destination or its logo array is
     * null; an empty array gives no name at all. A name is loaded after each "mobile" in it
     * becomes "tablet", for example "spb_mobile.jpg" becomes "spb_tablet.jpg". If nothing loads, a
     * fixed colour drawable is returned.
     */
    @Override
    public Drawable getDrawable2() {
        ImageView imageView = (ImageView)findViewById(R.id.activityBackground);
        Drawable drawable = null;
        if(imageView!=null) {
            if(cacheEnabled) {
                imageView.setAlpha(1f);
                Drawable cityFrame = loadCityLogo();

                if (cityFrame != null) {
                    return cityFrame;
                }

                String imageName;
                if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                    String[] destImages = AppData.getInstance().getDestination().getLogo();
                    if (destImages != null && destImages.length > 0) {
                        imageName = destImages[0];
                    } else {
                        imageName = null;
                    }
                } else {
                    imageName = AppPreferences.instance.getDestinationImage();
                }

                // Skips an empty name and also the literal text "null", which can come from a
                // stored value.
                if (imageName != null && !imageName.isEmpty() && !imageName.equals("null")) {
                    String image2 = imageName.replace("mobile", "tablet");
                    drawable = AppData.getInstance().getBackgroundImageByName(image2, null, null, true, true, true, false);
                }

                if (drawable != null) {
                    cityFrame = drawable;
                }

                // Reached only when the first logo lookup failed, so a non-null value here is the
                // loaded destination image.
                if (cityFrame != null) {
                    return cityFrame;
                }
                //если все не прошло то возвращаем дефолтный бекграунд;
                return new ColorDrawable(0xBB606060);
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_advertisement);

        // The description is shown in a TextView created in code rather than inflated, so
        // onDestroy removes it from this container.
        webContainer = (FrameLayout)findViewById(R.id.web_container);

        descriptionView = new TextView(this);
        descriptionView.setPadding(20,20,20,20);
        descriptionView.setTextColor(getResources().getColor(R.color.color_white_true));
        descriptionView.setLinkTextColor(getResources().getColor(R.color.color_blue_true));
        descriptionView.setTextIsSelectable(true);
        descriptionView.setFocusable(true);
        descriptionView.setLongClickable(true);
        webContainer.addView(descriptionView);

        iconsPanel = (LinearLayout)findViewById(R.id.iconsLLPanel);
        findViewById(R.id.iconsLLPanelLeftArrow).setOnTouchListener(this);
        findViewById(R.id.iconsLLPanelRightArrow).setOnTouchListener(this);

        ImageView hotelInfoAdsImage = (ImageView)findViewById(R.id.hotelInfoAdsImage);
        couponsView = (CouponView)findViewById(R.id.couponsView);
        CardView buttonShowOnMapCV = findViewById(R.id.buttonShowOnMapCV);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        PoiItem poi = null;

        poiList = new ArrayList<>();

        // With no extras, poiList keeps its empty list; with extras, a missing "poiList" key
        // leaves it null. Every later branch checks for null.
        if (b != null) {
            nodeId = b.getString("nodeId");
            String adId = b.getString("adId");
            poiList = b.getStringArrayList("poiList");
            poiId = b.getString("poiId");
            node = AppData.getInstance().getNodeById(nodeId);
            promotion = ItemRepository.getInstance().getItem(adId);
            poi = AppData.getInstance().getPoiById(poiId);
        }

        String SPECode = "SPE";

        //область в которой идентифицируется картинка на основе в типе OfferType
        if(promotion!=null){
            // The offer card is filled only for promotions whose type is "SPE" and whose offerType
            // is set.
            if(promotion.type!=null && promotion.type.equals(SPECode)){
                if(promotion.offerType!=null){
                    // Any exception while looking up the offer node or its views is logged, and
                    // the card is left as it is without stopping onCreate.
                    try {
                        View specialTypeContainer = findViewById(R.id.card_view_spe_type);
                        ImageView specialTypeImage = (ImageView)findViewById(R.id.speTypeImage);
                        TextView specialTypeDescription = (TextView)findViewById(R.id.title);

                        String categoryTitle = "";

                        int imageId = 0;

                        // Each known offerType maps to a fixed node id for its icon and to a
                        // localized category title; an unknown type leaves imageId at 0.
                        switch (promotion.offerType){
                            case "DISCOUNT":{

                                imageId = AppData.getInstance().getNodeById("offers_discount").getImageId();
                                categoryTitle = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_discount);
                                specialTypeDescription.setText(categoryTitle);

                            } break;
                            case "ACTION2FOR1":{

                                imageId = AppData.getInstance().getNodeById("offers_action2=1").getImageId();
                                categoryTitle = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_two_for_one);
                                specialTypeDescription.setText(categoryTitle);

                            } break;
                            case "GIFT":{

                                imageId = AppData.getInstance().getNodeById("offers_present").getImageId();
                                categoryTitle = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_gifts);
                                specialTypeDescription.setText(categoryTitle);

                            } break;
                            case "ACTION3FOR2":{

                                imageId = AppData.getInstance().getNodeById("offers_action3=2").getImageId();
                                categoryTitle = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_three_for_two);
                                specialTypeDescription.setText(categoryTitle);

                            } break;
                            case "HAPPYHOUR":{

                                imageId = AppData.getInstance().getNodeById("offers_happy_hour").getImageId();
                                categoryTitle = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_happy_hour);
                                specialTypeDescription.setText(categoryTitle);

                            } break;
                            case "NEW_OFFER":{

                                imageId = AppData.getInstance().getNodeById("offers_new_offer").getImageId();
                                categoryTitle = ResourceProvider.getStringForCurrentLocale(R.string.offers_category_new);
                                specialTypeDescription.setText(categoryTitle);

                            } break;
                        }

                        // The card is made visible only when an icon was found. The icon takes
                        // half the screen width and the title at most a quarter, for example 540
                        // px and 270 px on a 1080 px wide screen.
                        if(imageId!=0) {
                            specialTypeImage.setImageResource(imageId);
                            ViewGroup.LayoutParams llpImage = specialTypeImage.getLayoutParams();
                            llpImage.width = displayMetrics.widthPixels / 2;
                            specialTypeDescription.setMaxWidth(displayMetrics.widthPixels/4);
                            specialTypeContainer.setVisibility(View.VISIBLE);

                            ViewGroup.LayoutParams llpImageLinesParams = specialTypeContainer.getLayoutParams();
                            if(llpImageLinesParams instanceof ViewGroup.MarginLayoutParams){
                                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)llpImageLinesParams;

                                marginParams.leftMargin = 0;
                                marginParams.topMargin = dpSizePixels;
                                marginParams.rightMargin = 0;
                                marginParams.bottomMargin = 0;
                            }

                            ViewGroup.LayoutParams llpDescriptionParams = specialTypeDescription.getLayoutParams();
                            if(llpDescriptionParams instanceof ViewGroup.MarginLayoutParams){
                                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)llpDescriptionParams;

                                marginParams.leftMargin = 0;
                                marginParams.topMargin = (int)(dpSizePixels * 1.5);
                                marginParams.rightMargin = (int)(dpSizePixels * 1.5);
                                marginParams.bottomMargin = 0;
                            }
                        }
                    }catch (Exception e){
                        Logger.error("HotelInfoAdvertisementActivity","Exception!!!",e);
                    }
                }
            }
        }

        String description = "";

        String name = "";


        // A resolved POI overrides the promotion and node texts. A promotion adds only its
        // drawable here, and the icon strip is hidden.
        if(poi!=null) {
            name = poi.getTitle();
            description = poi.getDescription();

            if(promotion!=null) {
                hotelInfoAdsImage.setImageDrawable(promotion.getDrawable());
                hotelInfoAdsImage.setVisibility(View.VISIBLE);
            }else{
                hotelInfoAdsImage.setVisibility(View.GONE);
            }

            isRegistered = true;
            adjustShowOnMapButton();
            iconsPanel.setVisibility(View.GONE);
        }else {
            if (promotion != null || node != null) {
                if (promotion != null) {
                    name = promotion.name;

                    // A promotion with an empty name falls back to its title for the toolbar.
                    if(name.isEmpty()){
                        name = promotion.title;
                    }

                    description = promotion.description;

                    // imagePath is preferred, and imageName is the fallback when the path is null
                    // or empty.
                    if(promotion.imagePath!=null && !promotion.imagePath.isEmpty()){
                        hotelInfoAdsImage.setImageDrawable(AppData.getInstance().getImageByName(MediaPathHelper.getFullImagePath(promotion.imagePath), hotelInfoAdsImage));
                    }else {
                        hotelInfoAdsImage.setImageDrawable(AppData.getInstance().getImageByName(MediaPathHelper.getFullImagePath(promotion.imageName), hotelInfoAdsImage));
                    }

                    // The promotion's own POI ids replace any list passed in the extras, so the
                    // map shows the promotion's locations.
                    poiList = promotion.getPoiIds();

                } else if (node != null) {
                    name = node.getName();
                    description = node.getDescription();

                    // A LOCATION node, or any node that came with a non-null POI list, can be
                    // shown on the map.
                    if (node.getType().equals(IHotelNode.NODE_TYPE.LOCATION.name())) {
                        isRegistered = true;
                    } else if (poiList != null) {
                        isRegistered = true;
                    }

                    // checkNodeImage gates the lookup; the third element of the first image entry
                    // is the name passed to the image loader.
                    if (AppData.getInstance().checkNodeImage(node)) {
                        String[] res = node.getImages().get(0);
                        hotelInfoAdsImage.setImageDrawable(AppData.getInstance().getImageByName(res[2], hotelInfoAdsImage));
                    }
                }

                hotelInfoAdsImage.setVisibility(View.VISIBLE);
                // A non-empty POI list always enables the map button and hides the icon strip,
                // whichever source supplied it.
                if (poiList != null && !poiList.isEmpty()) {
                    isRegistered = true;
                    iconsPanel.setVisibility(View.GONE);
                }
            }
        }

        // Opening a node is recorded with the current time in the user cache database; POI-only
        // and promotion-only screens are not logged.
        if (node != null) {
            ActionLog log = new ActionLog();
            log.setDate(new Date().getTime());
            log.setObjecttype(ActionLog.ObjectType.Node);
            log.setObjectAction(ActionLog.ObjectAction.Open);
            log.setObjectId(node.getId());
            UserCacheDb.getInstance(this).saveActionLog(log);
        }

        if(description!=null && !description.isEmpty()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float dpWidth = metrics.widthPixels / metrics.density;
            float dpHeight = metrics.heightPixels / metrics.density;

            // Both dimensions must exceed 500 dp for the larger text. For example, 1200x1920 px at
            // density 2 is 600x960 dp and gets 20sp, while 720x1280 px at density 2 is 360x640 dp
            // and gets 16sp.
            if(dpWidth > 500 && dpHeight > 500) {
                descriptionView.setTextSize(20);
            }else{
                descriptionView.setTextSize(16);
            }

            String htmlSrc = "<html><body style='margin:0;padding:0'  bgcolor=" + "#F1F1F1" + ">" + description + "</body></html>";

            // On API 24 and later the flags argument 0 is required, and older versions only offer
            // the single-argument form.
            Spanned simpleSpannedFrom = (Build.VERSION.SDK_INT >= 24) ? (Html.fromHtml(htmlSrc, 0)) : (Html.fromHtml(htmlSrc));

            descriptionView.setLinksClickable(true);
            // The static context is set before the shared movement method is attached, so link
            // taps resolve against this activity.
            ExternalLinkMovementMethod.appContext = this;
            descriptionView.setMovementMethod(ExternalLinkMovementMethod.instance);
            descriptionView.setText(simpleSpannedFrom);
        }

        updateToolbar(name);
        adjustShowOnMapButton();

        if (isRegistered){
            buttonShowOnMapCV.setVisibility(View.VISIBLE);
        } else {
            buttonShowOnMapCV.setVisibility(View.GONE);
        }

        LinearLayout mainLL = findViewById(R.id.main_LL);

        ViewGroup.LayoutParams mainLLParams = mainLL.getLayoutParams();

        if(mainLLParams instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)mainLLParams;
            marginParams.leftMargin = dpSizePixels;
            // When the map button is shown the main layout has no top margin; otherwise it gets
            // the same dpSizePixels margin as the other sides.
            marginParams.topMargin = !isRegistered ? dpSizePixels : 0;
            marginParams.rightMargin = dpSizePixels;
            marginParams.bottomMargin = dpSizePixels;
        }

    }

    /**
     * The promotion is fetched again by id on every resume, and its coupons are reloaded, so the
     * list is rebuilt after returning from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(promotion!=null && couponsView!=null){
            couponsView.setCoupons(CouponManager.getInstance().getCoupons(ItemRepository.getInstance().getItem(promotion.id)));
        }
    }

    /**
     * Opens the activation screen for the tapped coupon, passing its code under "couponId".
     */
    @Override
    public void onItemClick(View view, String couponCode) {
        HashMap<String,Object> hm = new HashMap<>();
        hm.put("couponId",couponCode);
        openActivity(".hotels.HotelInfoCouponActivationActivity", hm);
    }

    /**
     * The animation is started and the map opens right away; the map launch does not wait for the
     * animation to finish.
     */
    public void showOnMapOrAnimation(View view){
        view.startAnimation(alphaAnimation);
        showOnMap(view);
    }

    /**
     * poiId takes precedence over poiList, and "no_filter" is sent only with the list. When both
     * are null, only "zoomToPoi" and route id 0 go to the map.
     */
    @Override
    public void showOnMap(View view) {

        Intent map = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.FastMapActivity");
        Bundle bundle = new Bundle();

        if(isSearchItem){
            bundle.putBoolean("search_item",true);
        }

        bundle.putBoolean("zoomToPoi",true);
        bundle.putInt("key_route_id",0);

        if(poiId!=null){
            bundle.putString("poiId",poiId);
        }else {

            if(poiList != null) {
                bundle.putStringArrayList("poiList", poiList);
                bundle.putBoolean("no_filter", true);
            }
        }

        map.putExtras(bundle);
        startActivity(map);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    /**
     * Adds nothing beyond the superclass pause.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Holding an arrow view animates scrollX over 3 seconds toward a target past either edge, and
     * releasing it cancels the animation where it is. The left view is tagged "ipla" and the right
     * "ipra". Views with other tags only set the scrolling flag. Every event is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        final int action = event.getAction();

        HorizontalScrollView iconsHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.iconsHorScrollView);

        switch (action) {
            case MotionEvent.ACTION_DOWN:{
                if(!scrolling) {
                    if (view.getTag() != null && view.getTag().equals("ipla")) {
                        scrollAnimator = ObjectAnimator.ofInt(iconsHorizontalScrollView, "scrollX", -3000);
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    } else if (view.getTag() != null && view.getTag().equals("ipra")) {
                        try {
                            // The right target adds the content width so the end is reachable; if
                            // the first child cannot be read, the fixed 3000 px target is used.
                            int widthElement = iconsHorizontalScrollView.getChildAt(0).getWidth();
                            scrollAnimator = ObjectAnimator.ofInt(iconsHorizontalScrollView, "scrollX", 3000 + widthElement);
                        } catch (Exception e) {
                            scrollAnimator = ObjectAnimator.ofInt(iconsHorizontalScrollView, "scrollX", 3000);
                        }
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    }
                    scrolling = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }

                view.invalidate();
                scrolling = false;
                break;
            }
        }

        return true;
    }

    /**
     * Removing the container's children detaches the description view created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(webContainer!=null && descriptionView!=null){
            webContainer.removeAllViews();
        }

    }
}
