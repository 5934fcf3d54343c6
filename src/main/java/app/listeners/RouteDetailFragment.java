/*
 * A fragment that shows one route's summary, image, name and stats, and a start button that opens
 * the hotel route screen. onCreate resolves the route from the integer "item_id" argument.
 * onCreateView builds the layout and wires the start button. onViewCreated then calls showRoute,
 * which hosts may also call directly with another route. GuideRoute instances get duration and
 * distance texts; other routes get free-walk icons and hidden stats.
 */
package app.listeners;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoRouteActivity;
import com.cyrotia.audioguide.ui.activities.RouteDetailActivity;

import events.NavigationEvent;
import utils.BitmapDecoder;
import bus.EventBus;
import model.ImageSet;
import routes.GuideRoute;
import routes.Route;

import java.util.Iterator;
import java.util.Map;

public final class RouteDetailFragment extends Fragment {
    /**
     * Set by onCreate or showRoute; the start button reads its id, so it must be non-null before a
     * tap.
     */
    public Route route;

    /**
     * The route is stored before the view check, so a call made before the view exists is still
     * shown later by onViewCreated.
     */
    public final void showRoute(Route self) {
        this.route = self;
        Drawable drawable;
        if (getView() == null) {
            return;
        }
        if (this.route != null) {
            String str2 = this.route.getSummary();
            // A null or empty summary falls back to the localized "no summary" text. Otherwise the
            // summary is passed through BitmapDecoder.formatText first.
            if (str2 == null || str2.isEmpty()) {
                str2 = getString(R.string.route_has_no_summary);
            } else {
                str2 = BitmapDecoder.formatText(str2);
            }

            ((TextView) getView().findViewById(R.id.route_detail)).setText(str2);

            ImageSet imageSet = AppData.getInstance().getImages(this.route);
            this.route.getName();

            if (imageSet != null) {
                drawable = imageSet.image;
            } else {
                drawable = null;
            }

            // Without an image, the ImageView keeps whatever the layout or an earlier call set.
            if (drawable != null) {
                ((ImageView) getView().findViewById(R.id.fr_rou_detail_img)).setImageDrawable(drawable);
            }

            ((TextView) getView().findViewById(R.id.route_name)).setText(this.route.getName());
            ImageView driveView = (ImageView) getView().findViewById(R.id.btn_route_detail_duration);
            ImageView mapView = (ImageView) getView().findViewById(R.id.btn_route_detail_distance);
            ImageView headphoneView = (ImageView) getView().findViewById(R.id.btn_route_detail_headphones);
            TextView timeView = (TextView) getView().findViewById(R.id.route_detail_duration);
            TextView distanceView = (TextView) getView().findViewById(R.id.route_detail_distance);
            TextView headPhoneView = (TextView) getView().findViewById(R.id.route_detail_headphones);

            int driveViewResource;

            // GuideRoute carries duration and distance, so only this branch shows those two texts.
            // The headphones text stays hidden in both branches.
            if (this.route instanceof GuideRoute) {
                GuideRoute guideRoute = (GuideRoute) this.route;

                timeView.setVisibility(View.VISIBLE);
                distanceView.setVisibility(View.VISIBLE);
                headPhoneView.setVisibility(View.GONE);

                // A zero duration or distance shows an empty string rather than "0"; for example,
                // a duration of 0 with a distance of 1200 shows only the distance text.
                timeView.setText(guideRoute.getDuration() == 0 ? "" : guideRoute.getDurationText());
                // The distance text is formatted with the activity's current configuration locale.
                distanceView.setText(guideRoute.getDistance() == 0 ? "" : guideRoute.getDistanceText(getActivity().getResources().getConfiguration().locale));
                driveView.setImageResource(R.drawable.ic_route_duration_black);
                // The distance icon is chosen in each branch and applied once after it, on
                // mapView.
                driveViewResource = R.drawable.ic_route_distance_black;

            } else {
                // Texts are cleared as well as hidden, so stale values from an earlier GuideRoute
                // do not remain.
                timeView.setText("");
                distanceView.setText("");
                headPhoneView.setText("");

                timeView.setVisibility(View.GONE);
                distanceView.setVisibility(View.GONE);
                headPhoneView.setVisibility(View.GONE);

                driveView.setImageResource(R.drawable.ic_free_walk_29px);
                driveViewResource = R.drawable.ic_map_29px;
            }
            mapView.setImageResource(driveViewResource);
            headphoneView.setVisibility(View.GONE);
        }
    }

    /**
     * "item_id" is read as a string holding an integer. The id map is searched for a route whose
     * integer id matches it, and the route is then loaded by that route's string id.
     */
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Iterator iterator;
        if (getArguments() != null && getArguments().containsKey("item_id")) {
            String valueToUse = null;

            try {
                iterator = AppData.getInstance().getRoutesStringIdsToIntegers().entrySet().iterator();

                // Look up the string id of the route whose integer id was passed in
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    // If the argument is not numeric, parseInt throws here, and the empty catch
                    // below leaves route null.
                    if (((Integer) entry.getValue()).equals(Integer.parseInt(this.getArguments().getString("item_id")))) {
                        valueToUse = (String) entry.getKey();

                        break;
                    }
                }

                if (valueToUse != null) {
                    this.route = AppData.getInstance().getRoute(valueToUse);
                }

            } catch (Exception e) {
            }

            // The fallback reads getRoutes() with the parsed integer. It sits outside the try, so
            // a non-numeric id throws from onCreate.
            if (this.route == null) {
                this.route = AppData.getInstance().getRoutes().get(Integer.parseInt(this.getArguments().getString("item_id")));
            }
        }
    }

    /**
     * The start button opens HotelInfoRouteActivity with the current route id under
     * "key_route_id".
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_route_detail, container, false);

        ((Button) result.findViewById(R.id.btn_start)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent intent = new Intent(RouteDetailFragment.this.getActivity(), HotelInfoRouteActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("key_route_id", RouteDetailFragment.this.route.getId());
                intent.putExtras(bundle);
                startActivity(intent);
                // Only a RouteDetailActivity host is finished; other hosts stay on the back stack.
                if (RouteDetailFragment.this.getActivity() instanceof RouteDetailActivity) {
                    RouteDetailFragment.this.getActivity().finish();
                }

                // A NavigationEvent is posted after the new activity is started, so bus
                // subscribers learn that navigation took place.
                EventBus.getInstance().post(new NavigationEvent());
            }
        });
        return result;
    }

    /**
     * Displaying is deferred to this point because showRoute returns early while getView() is
     * null.
     */
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showRoute(this.route);
    }
}
