/*
 * RecyclerView adapter that builds each contact's row in code. A row has a title from the
 * contact's parent POI, then a line for each WiFi network saying how many steps reach the WAN,
 * and, under networks with internet connections, one row per provider. Each network line is
 * clickable: its tag map in viewTags gives the click listener the network and contact it needs to
 * call connectWithTicket on the activity. poisById must be set before binding, and providersByName
 * before any network with connections is bound.
 */
package app.listeners;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.inet.InetConnection;
import app.inet.InetConnectionLink;
import app.inet.InetProvider;
import app.inet.WifiConnection;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.WifiActivity;
import com.cyrotia.model.SPoi;
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.Wifi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class WifiTicketAdapter extends RecyclerView.Adapter<WifiTicketAdapter.TicketViewHolder> {

    /**
     * Holds Contact objects; each contact is one row, and a null list shows no rows.
     */
    public ArrayList contacts;

    public Map<String, SPoi> poisById;
    /**
     * Keyed by the provider id turned into a string; for example, provider 7 is stored under "7".
     */
    public Map<String, InetProvider> providersByName;
    public Map<String, InetConnection> connectionsByName;

    public WifiActivity context;

    public View.OnClickListener itemClickListener = null;
    /**
     * Maps each network TextView to a map with "wifi" and "contact" entries, which the click
     * listener reads.
     */
    public HashMap viewTags = new HashMap();

    public WifiTicketAdapter(final WifiActivity wifiActivity) {

        this.context = wifiActivity;

        this.itemClickListener = new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                Map tags = (Map) viewTags.get(v);
                // Views without a tag map, such as titles and provider rows, are ignored.
                if (tags == null) return;

                Wifi wifi = (Wifi) tags.get("wifi");
                InetConnectionLink wifiConnRel = (InetConnectionLink) tags.get("wifiConnRel");
                InetProvider provider = (InetProvider) tags.get("provider");
                WifiConnection wifiConn = (WifiConnection) tags.get("wifiConn");
                Contact contact = (Contact) tags.get("contact");
                wifi.getConfwifi();
                wifiActivity.connectWithTicket(contact.getParentId(), // the parent id
                        wifi.getId(), contact.getDestinationId());
            }
        };
    }

    @Override
    public final int getItemCount() {
        if (this.contacts == null) {
            return 0;
        }
        return this.contacts.size();
    }

    @Override
    public final void onBindViewHolder(TicketViewHolder holder, int position) {

        // Rows are recycled, so the views built by an earlier bind are removed before new ones are
        // added.
        holder.ticketContainer.removeAllViews();
        // -----
        Contact c = (Contact) contacts.get(position);
        SPoi o = poisById.get(c.getParentId());
        // for each contact , display the destination  + the WIFI AP
        TextView name;

        name = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        name.setLayoutParams(params);
        name.setTextColor(Color.BLACK);
        // The title uses the English POI title, or "???" when poisById has no entry for the parent
        // id.
        name.setText((o == null) ? "???" : SPoi.getTitle(o, Language.en));
        holder.ticketContainer.addView(name);

        LinearLayout allRows = new LinearLayout(context);
        allRows.setOrientation(LinearLayout.VERTICAL);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        allRows.setLayoutParams(params);

        // now add the wifis
        if (c.getWifis() != null) {
            // Reassigned for each network: true when that network has no internet connections.
            boolean wani = false;
            for (Wifi wifi : c.getWifis()) {
                wani = (wifi.getInetConns() == null || wifi.getInetConns().size() == 0);

                // first
                LinearLayout.LayoutParams zparams = null;
                {
                    TextView cname = new TextView(context);
                    zparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    cname.setLayoutParams(zparams);
                    cname.setTextColor(Color.BLACK);
                    // Example: a network with no connections reads "one step"; one with two links
                    // reads "two steps" and gets two provider rows below it.
                    cname.setText("Network : " + wifi.getName() + " WAN: " + (wani ? "one step" : "two steps"));
                    Map tags = new HashMap();
                    tags.put("wifi", wifi);
                    tags.put("contact", c);
                    // Only this network line gets a tag and the click listener; provider rows are
                    // not clickable.
                    viewTags.put(cname, tags);
                    cname.setOnClickListener(itemClickListener);
                    allRows.addView(cname);
                }

                // Networks without connections skip the provider rows, which also avoids iterating
                // a null list.
                if (wani)
                    continue;
                for (InetConnectionLink dd : wifi.getInetConns()) {
                    // dd is the relationship
                    InetProvider provider = providersByName.get("" + dd.providerId);
                    // the record in question

                    // horizontal layout
                    LinearLayout vertical = new LinearLayout(context);
                    vertical.setOrientation(LinearLayout.HORIZONTAL);
                    vertical.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    {
                        TextView cname = new TextView(context);
                        zparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        cname.setLayoutParams(zparams);
                        cname.setTextColor(Color.BLACK);
                        cname.setText("" + ((provider != null) ? provider.getName() : "") + ": " + " ??? ");
                        vertical.addView(cname);
                    }
                    // add the vertical to allRows
                    allRows.addView(vertical);
                }
            }
        }

        // A contact with a null wifi list still gets the empty allRows container after its title.
        holder.ticketContainer.addView(allRows);
    }


    /**
     * Holds the LinearLayout that receives the views built in onBindViewHolder.
     */
    public static final class TicketViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout ticketContainer;

        public TicketViewHolder(View v) {
            super(v);

            this.ticketContainer = (LinearLayout) v.findViewById(R.id.ticket_item);
        }

    }


    @Override
    public final TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.witicket_record, parent, false);

        return new TicketViewHolder(itemView);
    }

}
