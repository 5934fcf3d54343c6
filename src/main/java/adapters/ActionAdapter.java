/*
 * Binds tour routes into the tours panel's rows and passes taps on to the hosting screen. Each
 * bind stores the route in the holder and looks up its string id in AppData's route-number map.
 * That number decides whether a Details button shows and what the button is given. Clicks go
 * through ActionClickListener, built with the holder, a flag and either the row position or the
 * route number. The holder's onPrimaryClick and onIndexedClick hold the map and card actions.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.RouteDetailActivity;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.mtg.model.mobile.Route;

import java.util.List;

/**
 * The tours panel's list: free walk and the destination's routes, each with its photo, name and
 * summary. A tap on a route shows it on the map of the screen; its Details button opens the
 * route's card (RouteDetailActivity); free walk closes the panel and the shown route.
 */
public final class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> {

    public final List<Route> items;

    public ActionAdapter(List<Route> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.route_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        // The route is kept on the holder so that later clicks act on the route bound now, not on
        // one from an earlier use of the recycled row.
        holder.route = items.get(position);
        holder.nameView.setText(holder.route.getName());
        holder.summaryView.setText(holder.route.getSummary());
        // A recycled row drops the last photo; a photo still to be fetched is set on the view when it comes.
        holder.imageView.setImageDrawable(null);
        // Only the first photo name is used. A null or empty array, or a null first name, leaves
        // the picture blank without asking AppData.
        String[] photo = holder.route.getPhoto();
        Drawable image = photo == null || photo.length == 0 || photo[0] == null ? null
                : AppData.getInstance().getImageByName(photo[0], holder.imageView);
        // A null from getImageByName leaves the cleared picture in place.
        if (image != null) {
            holder.imageView.setImageDrawable(image);
        }
        // The row's listener gets true and the adapter position as of this bind.
        holder.itemView.setOnClickListener(new ActionClickListener(holder, true, position));
        // Routes missing from the number map, such as free walk, have no card, so their Details
        // button is hidden. A number found here goes to the button's listener instead of the
        // position.
        Integer number = AppData.getInstance().getRoutesStringIdsToIntegers().get(holder.route.getId());
        holder.detailsButton.setVisibility(number == null ? View.GONE : View.VISIBLE);
        if (number != null) {
            holder.detailsButton.setOnClickListener(new ActionClickListener(holder, false, number));
        }
    }

    public final class ActionViewHolder extends RecyclerView.ViewHolder {
        public Route route;
        public final ImageView imageView;
        public final TextView nameView;
        public final TextView summaryView;
        public final View detailsButton;

        public ActionViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.routeItemImage);
            nameView = (TextView) view.findViewById(R.id.routeItemName);
            summaryView = (TextView) view.findViewById(R.id.routeItemSummary);
            detailsButton = view.findViewById(R.id.routeItemDetails);
        }

        /** The route on the screen's map, by its number; free walk closes the shown route. */
        public void onPrimaryClick(View view) {
            Context context = view.getContext();
            // The number is looked up again at click time rather than taken from the bind, so it
            // reflects the map as it is then.
            Integer number = AppData.getInstance().getRoutesStringIdsToIntegers().get(route.getId());
            // No number means free walk. On FastMapActivity the tap closes the user's routes and
            // the route editor panel; on any other screen it does nothing.
            if (number == null) {
                if (context instanceof FastMapActivity) {
                    ((FastMapActivity) context).closeMyRoutes();
                    ((FastMapActivity) context).routeEditorPanel.close();
                }
            } else if (context instanceof OnChatItemClickListener) {
                ((OnChatItemClickListener) context).onItemClick(view, String.valueOf(number));
            }
        }

        /** The card of the route with this number. */
        public void onIndexedClick(View view, int index) {
            // The number goes out as a string under item_id, for example index 7 gives "7".
            view.getContext().startActivity(new Intent(view.getContext(), RouteDetailActivity.class)
                    .putExtra("item_id", String.valueOf(index)));
        }
    }
}
