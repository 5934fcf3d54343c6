/*
 * Shows one hotel node, looked up by id in AppData, as a row with an icon and a title, and opens
 * that node when the row or its card is tapped. setNode fills the row, hides the optional parts
 * and wires both click listeners to the static openNode. openNode ignores clicks that come within
 * one second of the last accepted one. It then either opens an information activity for attachment
 * nodes or hands the node to the hosting activity, and finally sets the transition animation and
 * the beacons flag. The view's context must be an AGActionBarActivity, because openNode casts it.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.MediaPathHelper;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.HashMap;

import repository.ItemRepository;

public class BeaconNodeView extends LinearLayout {

    public Context context;
    public LinearLayout mainLayout;
    public FrameLayout questionMarkLayout;
    public TextView titleText;
    public TextView descriptionText;
    public ImageView questionIcon;
    public ImageView iconView;
    public ImageView serviceImage;
    public CardView goToServiceCard;
    /**
     * The id of the node shown, read by openNode; setNode stores it even when the lookup fails.
     */
    public String nodeId;
    /**
     * elapsedRealtime of the last accepted click; it starts at 0.
     */
    public long lastClickTime;

    public BeaconNodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_beacon_node_view, this);

        // In edit mode the child fields stay null, so setNode must not be called there.
        if (isInEditMode()) {
            return;
        }

        mainLayout = (LinearLayout) findViewById(R.id.main_LL);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header_LL);
        questionMarkLayout = (FrameLayout) findViewById(R.id.question_mark_FL);
        titleText = (TextView) findViewById(R.id.serviceTitleText);
        descriptionText = (TextView) findViewById(R.id.serviceDescription);
        iconView = (ImageView) findViewById(R.id.icon);
        serviceImage = (ImageView) findViewById(R.id.serviceImage);
        questionIcon = (ImageView) findViewById(R.id.questionIcon);
        ImageView chevronIcon = (ImageView) findViewById(R.id.chevronIcon);
        chevronIcon = (ImageView) findViewById(R.id.chevronIcon);
        goToServiceCard = (CardView) findViewById(R.id.go_to_service_CV);
    }

    public void setNode(String nodeId) {

        // If no node is found, the id is still stored, so later clicks use the new id while the
        // row keeps its old content and visibility.
        this.nodeId = nodeId;

        final IHotelNode node = AppData.getInstance().getNodeById(nodeId);

        if (node == null) {
            return;
        }

        setVisibility(View.VISIBLE);

        serviceImage.setImageDrawable(null);
        // Height 0 together with GONE below collapses the service image completely.
        serviceImage.getLayoutParams().height = 0;
        // The node must be a NodeDocWrapper with at least one main image; the first one becomes
        // the icon.
        String iconId = ((NodeDocWrapper) node)
                .getMainImages()[0];
        iconId = MediaPathHelper.getFullImagePath(iconId);
        Drawable image = AppData.getInstance().getImageByName(iconId, iconView);
        iconView.setImageDrawable(image);
        titleText.setText(node.getName());
        questionIcon.setImageResource(R.drawable.question_7);

        serviceImage.setVisibility(GONE);
        descriptionText.setVisibility(GONE);
        goToServiceCard.setVisibility(GONE);
        // INVISIBLE, not GONE, so the question mark area still takes up its space.
        questionMarkLayout.setVisibility(INVISIBLE);

        // The row and the card run the same openNode; each setNode call replaces both listeners.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNode(BeaconNodeView.this);
            }
        });
        goToServiceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNode(BeaconNodeView.this);
            }
        });
    }

    /**
     * Static, and it takes the view explicitly; it reads the view's nodeId and context and updates
     * its lastClickTime.
     */
    public static void openNode(BeaconNodeView beaconNodeView) {

        String mNodeId = beaconNodeView.nodeId;

        long currentClickTime = SystemClock.elapsedRealtime();

        // Preventing multiple clicks, using threshold of 1 sec
        if (currentClickTime - beaconNodeView.lastClickTime > 1000) {
            // The time is stored before the id checks, so a click with an empty id still blocks
            // clicks for the next second. With clicks at 5000, 5800 and 6001 ms, only the first
            // and the last pass (800 is not over 1000).
            beaconNodeView.lastClickTime = currentClickTime;
            if (mNodeId != null && !mNodeId.isEmpty()) {
                Node node = AppData.getInstance().getNodeById(mNodeId);
                if (node != null) {
                    if (node.getLocation() != null) {
                        // Only a node with a location becomes the current subdestination.
                        AppData.getInstance().setCurrentSubdestinationId(mNodeId);
                    }
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // Gives the node an empty params map when it has none; data stays empty on the
                    // non-attachment path.
                    if (node.getParams() == null) {
                        node.setParams(params);
                    }
                    // Attachment nodes open the hotel information activity with document number
                    // "0" and the node's name as the title.
                    if (node.isFromAttachment()) {
                        data.put("nodeId", node.getId());
                        data.put("documentNumber", "0");
                        data.put("activityTitle", node.getName());
                        ((AGActionBarActivity) beaconNodeView.context).openActivity(".hotels.HotelInfoInformationActivity", data);
                    } else {
                        ((AGActionBarActivity) beaconNodeView.context)
                                .setBackgroundNodeParams(node);
                        Node selectedNode = node;
                        // The offers root, opened while a different subdestination is current, is
                        // registered in ItemRepository, and the node that register returns is the
                        // one opened.
                        if (selectedNode.getId().equals(
                                AppData.getInstance().getOffersRootNodeId())
                                && AppData.getInstance()
                                .getCurrentSubdestinationId() != null
                                && !AppData.getInstance()
                                .getCurrentSubdestinationId().equals(mNodeId)) {
                            selectedNode = ItemRepository.getInstance()
                                    .register(selectedNode);
                        }
                        ((AGActionBarActivity) beaconNodeView.context)
                                .openNode(selectedNode);
                    }
                    ((AGActionBarActivity) beaconNodeView.context)
                            .overridePendingTransition(R.anim.move_in,
                                    R.anim.move_out);
                    // Set on both paths, after the activity has been asked to open the node.
                    AppData.getInstance().setBeaconsChildActive(true);
                }
            }
        }
    }
}
