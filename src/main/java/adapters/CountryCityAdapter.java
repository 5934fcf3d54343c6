/*
 * Drives a RecyclerView that lists entries from an ordered map, where each entry is either a
 * country cell or, when its itemType is 4, a container that shows a grid of city cards. Tapping a
 * country cell stores the selection state (position, tag and country) and passes it to a
 * HotelInfoStartPageActivity host. The host can then expand a container row, which on binding
 * builds city cards for the country named by that row's selectedTag. Binding country cells fills
 * countryPositions and then cityTagMap. selectCity can only resolve a city after its country cell
 * has been bound this way, and this is how initialCityId gets selected automatically.
 */
package adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppPreferences;
import app.ui.listeners.BooleanHolder;
import app.ui.listeners.Country;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import text.TextAutoSizer;
import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class CountryCityAdapter
        extends RecyclerView.Adapter
{

  public final Activity activity;
  /**
   * Adapter positions index into the key insertion order through valueAt. Values are cast to
   * Country, so any other value type fails inside the logged catch blocks.
   */
  public final LinkedHashMap<String, Country> countries;
  public final Integer layoutResId;
  public final DisplayMetrics displayMetrics;
  /**
   * Number of city cards per grid row. It also drives the card width in computeCellWidths and the
   * choice of container background.
   */
  public final int citiesPerRow;
  public Animation fadeAnimation;
  /**
   * Leading number of the selected country cell's tag, or -1 before any selection.
   */
  public int selectedPosition;
  /**
   * The selectedPosition held before the latest selection. It is appended to the notification
   * string sent to the host.
   */
  public int previousPosition;
  /**
   * Tag of the selected country cell in the form "<position>_<countryId>". Its leading number
   * picks the container background.
   */
  public String selectedItemTag;
  /**
   * Set by a country click or by selectCity. City card taps do nothing beyond the fade while this
   * is null.
   */
  public Country selectedCountry;
  /**
   * Maps a city id to the tag of the country cell holding it. It is filled while country cells
   * bind and read by selectCity.
   */
  public final HashMap<String, String> cityTagMap;
  /**
   * Maps a country id to the last adapter position at which its cell was bound.
   */
  public final HashMap<String, Integer> countryPositions;
  /**
   * Set whenever an expanded container binds. While it is non-null, country cells skip building
   * cityTagMap and the initial selection.
   */
  public Country expandedCountry;
  /**
   * City to select automatically once its country cell has been bound; it may be null.
   */
  public final String initialCityId;

  public CountryCityAdapter(Activity activity, LinkedHashMap countries, int citiesPerRow,
                            String initialCityId) {

    this.activity = activity;
    this.countries = countries;
    this.layoutResId = R.layout.item_country_nd_mgc;
    this.displayMetrics = activity.getResources().getDisplayMetrics();
    this.citiesPerRow = citiesPerRow;
    // Fade played on every city card tap.
    fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.alpha);
    selectedPosition = -1;
    previousPosition = -1;
    cityTagMap = new HashMap<>();
    countryPositions = new HashMap<>();
    expandedCountry = null;
    this.initialCityId = initialCityId;
  }

  @Override
  public int getItemCount()
  {
    // One row per map entry; positions are taken modulo this size wherever they are resolved.
    return countries.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    int resId;
    LayoutInflater layoutInflater;
    // Type 4 comes from getItemViewType for container entries. Every other type inflates the
    // country cell layout.
    if (viewType == 4) {
      layoutInflater = LayoutInflater.from(parent.getContext());
      resId = R.layout.item_country_cities_container_mgc;
    }
    else {
      layoutInflater = LayoutInflater.from(parent.getContext());
      resId = layoutResId;
    }
    View itemView = layoutInflater
        .inflate(resId, parent, false);

    // The holder looks up only the views that belong to the inflated layout.
    return new CountryViewHolder(itemView, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    CountryViewHolder v = ((CountryViewHolder) holder);

    try {
      // Wraps the position into the map's range, so for a map of 5 entries position 7 resolves to
      // entry 2.
      int actualPosition = position % countries.size();

      try {
        v.country = (Country) valueAt(countries, actualPosition);

          /* Set country cell tag */
        if (v.countryContainer != null) {
          // Stores the tag "<position>_<countryId>", for example "3_X", which onClick and the
          // background choice later parse.
          v.countryContainer.setTag(position + "_" + v.country.countryId);
          countryPositions.put(v.country.countryId, position);
        }
        // Container rows return early and never reach the country cell styling below.
        if (v.country.itemType == 4) {
          // cities container
          if (v.citiesContainer == null) {
            return;
          }
          // Clears the images of the previous city cards before they are removed, so recycled rows
          // drop old drawables.
          for (int i = 0; i < v.citiesContainer.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) v.citiesContainer.getChildAt(i);
            for (int j = 0; j < linearLayout.getChildCount(); j++) {
              View cityView = linearLayout.getChildAt(j);
              ImageView pictureIV = (ImageView)
                                                          cityView.findViewById(R.id.pictureIV);
              pictureIV.setImageDrawable(null);
              pictureIV.destroyDrawingCache();
            }
          }
          // Collapses the container to zero height, zero margins and invisible by default, so a
          // collapsed country takes no space.
          v.citiesContainer.removeAllViews();
          ViewGroup.LayoutParams citiesLayoutParams = v.citiesContainer.getLayoutParams();
          ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) citiesLayoutParams;
          m.topMargin = 0;
          m.bottomMargin = 0;
          citiesLayoutParams.height = 0;
          v.citiesContainer.requestLayout();
          v.citiesContainer.setVisibility(View.INVISIBLE);
          if (v.country.expanded) {
            v.citiesContainer.setVisibility(View.VISIBLE);
            citiesLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) citiesLayoutParams;
            marginLayoutParams.bottomMargin = (int) (16 * displayMetrics.density);
            v.citiesContainer.requestLayout();
            // The cities shown come from the entry keyed by this row's selectedTag, not from the
            // row's own entry.
            Country selectedCountry = countries.get(v.country.selectedTag);
            expandedCountry = selectedCountry;
            v.citiesContainer.setBackground(this.activity.getResources()
                .getDrawable(R.drawable.background_mgc_1));
            // Background depends on the selected cell's position. With citiesPerRow 3, positions
            // 0, 4 and 8 get mgc_2; positions 2, 3, 6 and 10 get mgc_3; positions 1, 5, 7 and 9
            // get mgc_4. A parse failure keeps mgc_1.
            if (selectedItemTag != null) {
              try {
                int selectedItemPos = Integer.parseInt(selectedItemTag.split("_")[0]);
                if (selectedItemPos == 0) {
                  v.citiesContainer.setBackground(this.activity.getResources()
                      .getDrawable(R.drawable.background_mgc_2));
                }
                else if ((selectedItemPos % (citiesPerRow + 1)) == 0) {
                  v.citiesContainer.setBackground(this.activity.getResources()
                      .getDrawable(R.drawable.background_mgc_2));
                }
                else if ((selectedItemPos == citiesPerRow) ||
                         ((selectedItemPos - citiesPerRow + 1) % (citiesPerRow + 1)) == 0) {
                  v.citiesContainer.setBackground(this.activity.getResources()
                      .getDrawable(R.drawable.background_mgc_3));
                }
                else {
                  v.citiesContainer.setBackground(this.activity.getResources()
                      .getDrawable(R.drawable.background_mgc_4));
                }
              }
              catch (Exception e) {
                Logger.error("LabelledImageExtendedRecyclerAdapterMgc", "Exception!!!", e);
              }
            }
            v.inflater = LayoutInflater.from(activity);
            // widths[1] is the card width in pixels.
            float[] widths = computeCellWidths(this);
            for (int i = 0; i < selectedCountry.cities.size(); i++) {
              // Same as i % citiesPerRow == 0, so a new row layout starts every citiesPerRow
              // cities. Only the first row gets a top margin.
              if ((i + citiesPerRow) % citiesPerRow == 0) {
                View lL =
                    new LinearLayout(activity);
                LinearLayout.LayoutParams linearLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i < citiesPerRow) {
                  linearLayoutParams.topMargin = (int) (16 * displayMetrics.density);
                }
                linearLayoutParams.bottomMargin = (int) (16 * displayMetrics.density);
                lL.setLayoutParams(linearLayoutParams);
                v.citiesContainer.addView(lL);
              }
              City city = selectedCountry.cities.get(i);
              View cityView =
                  v.inflater.inflate(R.layout.city_image_pg, null);
              CardView cityContainerCV =
                  (CardView) cityView.findViewById(R.id.city_container_CV);
              LinearLayout.LayoutParams layoutParams =
                  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT);
              // Every card gets a 16dp right margin, and the first card in a row also gets a 16dp
              // left margin.
              layoutParams.rightMargin = (int) (16 * displayMetrics.density);
              layoutParams.leftMargin = 0;
              if ((i + citiesPerRow) % citiesPerRow == 0) {
                layoutParams.leftMargin = (int) (16 * displayMetrics.density);
              }
              cityContainerCV.setLayoutParams(layoutParams);
              cityContainerCV.requestLayout();
              TextView name = (TextView) cityView.findViewById(R.id.city_nameTV);
              name.setGravity(Gravity.BOTTOM);
              name.setPadding(0, 0, 0, (int) (8 * displayMetrics.density));
              name.setTextSize(16);
              // The sizer starts from the pixel size after setTextSize(16), and fitText runs
              // before the size overrides below.
              TextAutoSizer autoSizer = new TextAutoSizer(name.getTextSize());
              autoSizer.fitText(name, city.getName());
              // Names longer than 23 characters drop to 14sp. For deviceSizeClass 2 the sizes
              // become 20sp and 18sp instead.
              if (city.getName().length() > 23) {
                name.setTextSize(14);
                autoSizer.textSize = 14;
              }
              if (AGActionBarActivity.deviceSizeClass == 2) {
                name.setTextSize(20);
                autoSizer.textSize = 20;
                if (city.getName().length() > 23) {
                  name.setTextSize(18);
                  autoSizer.textSize = 18;
                }
              }
              name.setMaxLines(3);
              name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
              // The label is the card width minus 32dp wide and 40% of the card width tall. For a
              // 264px card it is 105px by 105px at density 3.
              RelativeLayout.LayoutParams nameLayoutParams =
                  new RelativeLayout.LayoutParams((int) widths[1] - (int) (2 * 16 * displayMetrics.density),
                      (int) (widths[1] * 0.4f));
              nameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
              name.setLayoutParams(nameLayoutParams);
              // -1 is the colour int 0xFFFFFFFF, which is opaque white.
              name.setTextColor(-1);
              name.setShadowLayer(5, 2, 2, this.activity.getResources()
                  .getColor(R.color.color_black));
              ImageView image = (ImageView) cityView.findViewById(R.id.pictureIV);
              image.setOnClickListener(v.cityClickListener);
              // The city id stays on the image as its default tag for the click handlers.
              image.setTag(city.getId());
              RelativeLayout.LayoutParams imageLayoutParams =
                  new RelativeLayout.LayoutParams((int) widths[1],
                      (int) (widths[1] * 0.4f));
              image.setLayoutParams(imageLayoutParams);
              String iconFileName = city.getLogo();
              // Rewrites "tablet" or "mobile" in the logo path to "thumb", so the thumbnail
              // variant is requested.
              if ((iconFileName != null) && (!iconFileName.isEmpty())) {
                iconFileName = iconFileName.replace("tablet", "thumb");
                iconFileName = iconFileName.replace("mobile", "thumb");
                BooleanHolder indicator = new BooleanHolder();

                Drawable drawable = AppData.getInstance()
                    .getBackgroundImageByName2(iconFileName, null, image, true, true, true,
                        indicator);
                if (drawable != null) {
                  image.setImageDrawable(drawable);
                  // Marks the image under the load_image_number key as "notLoaded" when the loader
                  // set the indicator, and as "loaded" otherwise.
                  image.setTag(R.integer.load_image_number, indicator.value ? "notLoaded" : "loaded");
                }
              }
              // Row index of the card. With citiesPerRow 3, i = 4 goes to row 1, which was created
              // at i = 3.
              int lLIndex = i / citiesPerRow;
              LinearLayout linearLayout = (LinearLayout)
                                                              v.citiesContainer.getChildAt(lLIndex);
              if (linearLayout != null) {
                linearLayout.addView(cityView);
              }
            }
            // Atomically resets clickFromAutoScroll from true to false; a false value stays
            // unchanged.
            if (this.activity instanceof HotelInfoStartPageActivity) {
              ((HotelInfoStartPageActivity) this.activity).clickFromAutoScroll.compareAndSet(true,
                  false);
            }
          }
          v.citiesContainer.invalidate();
          return;
        }
        else {
          // country cell
          String destinationId = AppPreferences.instance.getDestinationIdOrNull();
          // Runs only when a destination is stored or an initial city was given, and no container
          // has expanded yet.
          if ((destinationId != null) || (initialCityId != null)) {
            if (expandedCountry == null) {
              for (int cityIdx = 0; cityIdx < v.country.cities.size(); cityIdx++) {
                City city = v.country.cities.get(cityIdx);
                // Uses the city's own country id, so a city maps only when that country's cell has
                // already recorded a position.
                Integer countryPosition = countryPositions.get(city.getCountryId());
                if (countryPosition != null) {
                  cityTagMap.put(city.getId(), countryPosition + "_" + city.getCountryId());
                  if (city.getId().equals(initialCityId)) {
                    // The first city equal to initialCityId triggers the selection and stops the
                    // scan.
                    selectCity(this, initialCityId);
                    break;
                  }
                }
              }
            }
          }
        }
        LinearLayout container = v.countryLayout;
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams =
            (ViewGroup.MarginLayoutParams) layoutParams;
        // Country cells always get zero top and bottom margins.
        marginLayoutParams.topMargin = (int) (0 * this.displayMetrics.density);
        marginLayoutParams.bottomMargin = (int) (0 * this.displayMetrics.density);
        container.requestLayout();
        // The substrate is visible only while the country is expanded.
        v.substrateLayout.setVisibility(View.INVISIBLE);
        if (v.country.expanded) {
          v.substrateLayout.setVisibility(View.VISIBLE);
        }
        // Expanded countries use the mgc_1_b background, and collapsed ones use mgc_1.
        if (v.countryContainer != null) {
          if (v.country.expanded) {
            v.countryContainer.setBackground(this.activity.getResources()
                .getDrawable(R.drawable.background_mgc_1_b));
          }
          else {
            v.countryContainer.setBackground(this.activity.getResources()
                .getDrawable(R.drawable.background_mgc_1));
          }
        }
        // The banner image path is derived from the country id. If the loader returns null, the
        // current background is kept.
        String countryHeaderBanner = "images/countries/" + v.country.countryId + ".png";
        Drawable drawable =
            AppData.getInstance()
                .getBackgroundImageByName(countryHeaderBanner, v.headerBanner, null, true, true,
                    false);
        if (drawable != null) {
          v.headerBanner.setBackground(drawable);
        }
        v.headerTitle.setText(v.country.countryName);
      }
      catch (Exception e) {
        // Failures are logged and leave the row partly bound.
        Logger.error("LabelledImageExtendedRecyclerAdapterMgc", "Exception!!!", e);
      }
    }
    catch (Exception e) {
      Logger.error("LabelledImageExtendedRecyclerAdapterMgc", "Exception!!!", e);
    }
  }

  /**
   * A single holder class serves both view types; the views of the other layout stay null.
   */
  public final class CountryViewHolder
      extends RecyclerView.ViewHolder
      implements View.OnClickListener
  {
    public LinearLayout citiesContainer;
    public LinearLayout countryLayout;
    public LayoutInflater inflater;
    public RelativeLayout countryContainer;
    public TextView headerTitle;
    public LinearLayout headerBanner;
    public LinearLayout substrateLayout;
    public Country country;

    /**
     * Shared by every city card built into this holder's container.
     */
    public View.OnClickListener cityClickListener         = new View.OnClickListener()
    {

      @Override
      public void onClick(final View view)
      {
        // The fade plays even when the tap is otherwise ignored.
        view.startAnimation(fadeAnimation);
        if (selectedCountry == null) {
          return;
        }
        // widths[0] is 16, so the tapped card's title becomes bold at 18sp.
        float[] widths = computeCellWidths(CountryCityAdapter.this);
        ViewParent viewParent = view.getParent();
        if (viewParent != null) {
          // Takes the first TextView under the card's parent whose toString() text contains
          // "city_nameTV".
          ArrayList<View> v = collectViews((View) viewParent);
          for (View tmp : v) {
            if ((tmp instanceof TextView) && (tmp.toString()
                .contains("city_nameTV"))) {
              final TextView titleTextView = (TextView) tmp;
              titleTextView.setTypeface(null, Typeface.BOLD);
              titleTextView.setTextSize(widths[0] + 2);
              titleTextView.setMaxLines(3);
              titleTextView.invalidate();
              break;
            }
          }
        }
        if (activity instanceof HotelInfoStartPageActivity) {
          // A tag under aux_image_number suppresses navigation for one tap; clearing it lets the
          // next tap call goToCity.
          if (view.getTag(R.integer.aux_image_number) == null) {
            ((HotelInfoStartPageActivity) activity).goToCity(view);
          }
          else {
            view.setTag(R.integer.aux_image_number, null);
          }
        }
      }
    };

    public CountryViewHolder(View view, int viewType)
    {
      super(view);

      // Container holders look up only the cities container.
      if (viewType == 4) {
        citiesContainer = (LinearLayout)
                                                        view.findViewById(R.id.cities_container_LL);
      }
      else {
        // Lookup failures are swallowed, and the affected fields stay null.
        try {
          countryLayout = (LinearLayout)
                                                      view.findViewById(R.id.countryLL);
          countryContainer = (RelativeLayout)
                                                                  view.findViewById(R.id.countryRL_2);
          substrateLayout = (LinearLayout)
                                                            view.findViewById(R.id.substrateLL);
          headerBanner = (LinearLayout)
                                                        view.findViewById(R.id.countryHeaderBanner);
          headerTitle = (TextView) view.findViewById(R.id.countryHeaderTitle);

          if (countryContainer != null) {
            // Only country cells listen for clicks.
            countryContainer.setOnClickListener(this);
          }
        }
        catch (Exception e) {
        }
      }
    }

    /**
     * Parses the position from the cell's tag and takes the entry at that position as
     * selectedCountry. The host receives "<tag>_<previousPosition>", for example "3_X_-1" on the
     * first click.
     */
    @Override
    public void onClick(View v)
    {
      try {
        previousPosition = selectedPosition;
        selectedItemTag = (String) v.getTag();
        int selectedItemPos = Integer.parseInt(selectedItemTag.split("_")[0]);
        selectedPosition = selectedItemPos;
        selectedCountry =
            (Country) valueAt(countries, selectedItemPos);
        String notificationData = v.getTag() + "_" + previousPosition;
        if (activity instanceof HotelInfoStartPageActivity) {
          ((HotelInfoStartPageActivity) activity).onCityItemClicked(v,
              notificationData);
        }
      }
      catch (Exception e) {
        Logger.error("LabelledImageExtendedRecyclerAdapterMgc", "Exception!!!", e);
      }
    }
  }

  /**
   * A non-group returns a list holding only itself. For a group, each child contributes the group
   * followed by that child's collected views. A group with leaf children a and b yields [g, a, g,
   * b], and an empty group yields an empty list.
   */
  public ArrayList<View> collectViews(View v)
  {
    if (!(v instanceof ViewGroup)) {
      ArrayList<View> viewArrayList = new ArrayList();
      viewArrayList.add(v);
      return viewArrayList;
    }
    ArrayList<View> result = new ArrayList();
    ViewGroup viewGroup = (ViewGroup) v;
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View child = viewGroup.getChildAt(i);
      ArrayList<View> viewArrayList = new ArrayList();
      viewArrayList.add(v);
      viewArrayList.addAll(collectViews(child));
      result.addAll(viewArrayList);
    }
    return result;
  }

  /**
   * Copies the keys to an array on every call, so each lookup costs time linear in the map size.
   * An out-of-range position throws ArrayIndexOutOfBoundsException.
   */
  public Object valueAt(LinkedHashMap countries, int actualPosition)
  {
    return countries.get(countries.keySet()
        .toArray()[actualPosition]);
  }

  /**
   * Returns 4 only for entries whose itemType is 4. Lookup or cast failures are logged, and 0 is
   * returned.
   */
  @Override
  public int getItemViewType(final int position)
  {
    int actualPosition = position % countries.size();
    try {
      Country country = (Country) valueAt(countries, actualPosition);
      if (country.itemType == 4) {
        return 4;
      }
    }
    catch (Exception e) {
      Logger.error("LabelledImageExtendedRecyclerAdapterMgc", "Exception!!!", e);
    }
    return 0;
  }

  /**
   * Returns {16, card width}. The card width is (widthPixels minus (citiesPerRow + 3) × 16dp) /
   * citiesPerRow. For 1080px, density 3 and 3 per row, this is (1080 − 288) / 3 = 264px.
   */
  public static float[] computeCellWidths(CountryCityAdapter countryCityAdapter)
  {
    float[] result = new float[2];
    final float leftMargin = 16;
    final float horizontalSpacing = 16;
    result[0] = leftMargin;
    result[1] = (countryCityAdapter.displayMetrics.widthPixels - (countryCityAdapter.citiesPerRow + 2 + 1) * horizontalSpacing *
                                                                 countryCityAdapter.displayMetrics.density) /
                countryCityAdapter.citiesPerRow;

    return result;
  }

  /**
   * Does nothing for a null id or an id missing from cityTagMap. Otherwise it repeats onClick's
   * bookkeeping with the mapped tag and notifies the host with a null view.
   */
  public static void selectCity(CountryCityAdapter countryCityAdapter, String cityId)
  {
    if ((cityId == null) || (countryCityAdapter.cityTagMap.get(cityId) == null)) {
      return;
    }
    try {
      countryCityAdapter.previousPosition = countryCityAdapter.selectedPosition;
      countryCityAdapter.selectedItemTag = countryCityAdapter.cityTagMap.get(cityId);
      String[] strings = countryCityAdapter.selectedItemTag.split("_");
      int selectedItemPos = Integer.parseInt(strings[0]);
      countryCityAdapter.selectedPosition = selectedItemPos;
      countryCityAdapter.selectedCountry =
          (Country ) countryCityAdapter.valueAt(countryCityAdapter.countries, selectedItemPos);
      String notificationData =
          countryCityAdapter.selectedItemTag + "_" + countryCityAdapter.previousPosition;
      if (countryCityAdapter.activity instanceof HotelInfoStartPageActivity) {
        ((HotelInfoStartPageActivity) countryCityAdapter.activity).onCityItemClicked(null,
            notificationData);
      }
    }
    catch (Exception e) {
      Logger.error("LabelledImageExtendedRecyclerAdapterMgc", "Exception!!!", e);
    }
  }

}
