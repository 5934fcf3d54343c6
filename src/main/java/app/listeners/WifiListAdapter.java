/*
 * RecyclerView adapter for scanned WiFi networks, where each row shows a summary line and four
 * buttons. Binding registers the buttons in maps from button view to WifiItem. One shared click
 * listener, built in the constructor, reads these maps: the test button opens the tools screen for
 * its network, and the other buttons start a WifiConnector connection. A button must be bound
 * before a click on it can find its item.
 */
package app.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.inet.InetConnection;
import app.inet.InetProvider;
import app.wifi.WifiConnector;
import app.wifi.WifiItem;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.WifiActivity;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.Wifi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the list of WiFi records.
 */
public final class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiViewHolder> {

    public Map<String, InetConnection> connectionsByName;
    public List<WifiItem> wifiItems;
    /**
     * Shared by every button of every row; it is assigned in the constructor, before any binding.
     */
    public View.OnClickListener itemClickListener = null;

    /**
     * Keyed by the connect, sms and ticket buttons. Because rows are recycled, rebinding a button
     * replaces its entry, so the entry points at the newly shown item.
     */
    public HashMap viewToItem = new HashMap();
    /**
     * Looked up by button view on click; a button with no entry yields a null connection.
     */
    public HashMap viewToProvider = new HashMap();
    /**
     * Keyed only by test buttons, so the click listener can tell a test press from a connect
     * press.
     */
    public HashMap viewToWifi = new HashMap();

    @Override
    public final int getItemCount() {
        // A null list counts as empty, so no rows appear until wifiItems is set.
        if (this.wifiItems == null) {
            return 0;
        }
        return this.wifiItems.size();
    }

    @Override
    public final void onBindViewHolder(WifiViewHolder holder, int position) {
        // Stays true unless a KNOWN item has contact, wifi and provider all set and its wifi has
        // no internet connections.
        boolean noAction = true; // by default, no active buttons

        WifiItem w = this.wifiItems.get(position);

        holder.infoText.setText(w.scanResult.SSID + " , " + w.signal + " , " + w.security + " , " + w.type + " , " + w.status);
        // what type of item is this ?


        String name = w.scanResult.SSID;
        WifiItem.Type t = w.type;
        if (t == WifiItem.Type.KNOWN) {

            Contact contact = w.contact;
            Wifi wifi = w.wifi;
            InetProvider provider = w.provider;


            // Example: a KNOWN item whose wifi lists two internet connections hides the connect
            // button, one with a null or empty list shows it, and a missing provider keeps it
            // hidden.
            if (contact != null && wifi != null && provider != null) {
                // the connect button is offered only for networks without internet connections
                noAction = wifi.getInetConns() != null && wifi.getInetConns().size() != 0;
            }
            // connect-wifi-ss , connect via sms, connect via ticket
            holder.connectButton.setVisibility(noAction ? View.INVISIBLE : View.VISIBLE);
            // The sms and ticket buttons are hidden on every branch, so only the connect button's
            // visibility varies here.
            holder.smsButton.setVisibility(View.INVISIBLE);
        } else {
            holder.connectButton.setVisibility(View.INVISIBLE);
            holder.smsButton.setVisibility(View.INVISIBLE);
        }
        holder.ticketButton.setVisibility(View.INVISIBLE);

        holder.connectButton.setOnClickListener(this.itemClickListener);
        holder.smsButton.setOnClickListener(this.itemClickListener);
        holder.ticketButton.setOnClickListener(this.itemClickListener);
        holder.testButton.setOnClickListener(this.itemClickListener);
        viewToItem.put(holder.connectButton, w);
        viewToItem.put(holder.smsButton, w);
        viewToItem.put(holder.ticketButton, w);
        // The test button goes only into viewToWifi, which the click listener checks first.
        viewToWifi.put(holder.testButton, w);

    }

    @Override
    public final WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wifi_record, parent, false);

        return new WifiViewHolder(itemView);
    }


    public static final class WifiViewHolder extends RecyclerView.ViewHolder {
        public TextView infoText;
        public Button connectButton, smsButton, ticketButton, testButton;

        public WifiViewHolder(View v) {
            super(v);
            this.infoText = (TextView) v.findViewById(R.id.wirec_txt);
            this.connectButton = (Button) v.findViewById(R.id.wirec_connect);
            this.smsButton = (Button) v.findViewById(R.id.wirec_connectsms);
            this.ticketButton = (Button) v.findViewById(R.id.wirec_connecttic);
            this.testButton = (Button) v.findViewById(R.id.wirec_test);
        }

    }

    public WifiListAdapter(final WifiActivity wifiActivity) {

        this.itemClickListener = new View.OnClickListener() {
            /*
             * Called when one of the buttons of a wifi record is pushed: the test button opens
             * the tools screen, the other buttons start a connection to the access point.
             */
            @Override
            public final void onClick(View v) {
                // Test press: stores the network as selected, sets WITEST mode and switches to the
                // tools screen, without attempting a connection.
                if (null != viewToWifi.get(v)) {
                    WifiItem wifi = (WifiItem) viewToWifi.get(v);

                    wifiActivity.selectedWifi = wifi; // active selected wifi AP
                    wifiActivity.mode = WifiActivity.WifiMode.WITEST;
                    wifiActivity.showScreen(WifiActivity.WifiScreen.TOOLS);
                    return;

                }

                Object oitem = viewToItem.get(v);
                if (oitem == null) return;
                InetConnection connection = (InetConnection) viewToProvider.get(v);

                WifiItem wifi = (WifiItem) oitem;
                // When there is no viewToProvider entry for the view, both connectionId and
                // connection are set to null.
                wifi.connectionId = (connection == null) ? null : connection.id;
                wifi.connection = connection;
                WifiConnector.log("startConnection");
                // When WifiConnector is not enabled, the click only logs and stores the connection
                // on the item.
                if (WifiConnector.isEnabled()) {
                    WifiConnector.log("startConnection currentNetwork=" + WifiConnector.currentNetwork + " / ");
                    // Clearing currentNetwork before connect means a value left from an earlier
                    // attempt cannot trigger finishConnection; it runs only if currentNetwork is
                    // non-null after connect returns.
                    WifiConnector.currentNetwork = null;
                    WifiConnector.connect(wifi, true);
                    if (WifiConnector.currentNetwork != null) {
                        WifiConnector.finishConnection();
                    }
                }
            }
        };
    }
}
