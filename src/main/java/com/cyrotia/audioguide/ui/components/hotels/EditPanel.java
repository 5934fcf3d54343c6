/*
 * Shows the title of either a saved user POI or a route point, lets the user rename it in place
 * and hosts a small popup menu. showPoi and showRoutePoint record the target in the AppData
 * singleton and fill both the label and the input. The tick button reads that AppData state back
 * to decide what to rename and save, and hidePanel clears it. The three-dot button toggles the
 * menu and its blackout overlay. When the host is a FastMapActivity and a POI has been set,
 * opening the menu adds a base point item and closing it removes the last menu child.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

import app.listeners.BasePointClickListener;
import poi.PoiItem;

public class EditPanel extends LinearLayout {

    /**
     * Both views are shown together when the menu opens and hidden together by hideMenu; a tap on
     * blackout counts as a tap outside the menu.
     */
    public LinearLayout blackout,menuLayout;
    /**
     * setEditMode swaps these two, so the menu button appears only in view mode and the tick only
     * in edit mode.
     */
    public ImageButton menuButton,menuTick;

    public EditText editText;  // Title input shown in edit mode; the saved title is read from here
    /**
     * Read-only label shown outside edit mode; it is updated after each save.
     */
    public TextView textView;

    /**
     * activity and poi are used only by the menu handlers; the base point item is added only when
     * both are set and activity is a FastMapActivity.
     */
    public Activity activity;
    public PoiItem poi;

    public EditPanel(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edit_panel, this); // adding the panel here
        if (isInEditMode())
            return; // nothing to wire up in the layout editor

        blackout = (LinearLayout) findViewById(R.id.blackout);
        blackout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu(); // touch outside should hide menu
                // Removes the base point item added when the menu opened, as the menu button does.
                if (activity != null && activity instanceof FastMapActivity && poi != null) {
                    try {
                        // The base point item was appended last when the menu opened, so the last
                        // child is removed; any exception from the removal is ignored.
                        int n = menuLayout.getChildCount();
                        menuLayout.removeViewAt(n-1);
                    } catch (Exception ex) {
                    }
                }
            }
        });

        editText = (EditText) findViewById(R.id.editPanelEditText);
        textView = (TextView) findViewById(R.id.editPanelEditTextView);
        menuLayout = (LinearLayout) findViewById(R.id.menuLayout);

        menuButton = (ImageButton) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu's visibility is the open or closed state, so the same button both opens
                // and closes it.
                if (menuLayout.getVisibility() == View.VISIBLE) {
                    // Clicking on three dots for the second time should close the menu
                    hideMenu();
                    if (activity != null && activity instanceof FastMapActivity && poi != null) {
                        try {
                            int n = menuLayout.getChildCount();
                            menuLayout.removeViewAt(n-1);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    blackout.setVisibility(View.VISIBLE);
                    menuLayout.setVisibility(View.VISIBLE);

                    /* Adds the base point item to the menu */
                    if (activity != null && activity instanceof FastMapActivity && poi != null) {
                        FastMapActivity fastMapActivity = (FastMapActivity) activity;
                        // b is true when this POI is already the distance point. It then selects
                        // the delete icon and the "don't use" label, and it is passed to the
                        // listener.
                        boolean b = poi.equals(AppData.getInstance().getDistancePoi());
                        fastMapActivity.editPanel.addMenuItem(b ?
                                        R.drawable.ic_person_pin_delete_wrapper :
                                        R.drawable.ic_person_pin_wrapper, b ?
                                        R.string.dont_use_as_base_point :
                                        R.string.use_as_base_point,
                                new BasePointClickListener(fastMapActivity, b, poi));
                    }

                }

            }
        });

        menuTick = (ImageButton) findViewById(R.id.menuTick);
        menuTick.setOnClickListener(new OnClickListener() {

            @Override   // This is the save button in the edit mode
            public void onClick(View v) {

                // A user POI id in AppData takes precedence; the POI is reloaded from favorites by
                // that id. The route point branch runs only when no such POI is found.
                String id = AppData.getInstance().getEditedUserPoi() != null
                        ? AppData.getInstance().getEditedUserPoi().getId() : null;
                PoiItem poi = id != null ? FavoritesHelper.getUserFavorite(id) : null;
                Point edited = null;
                if (poi != null) {
                    // Blank input saves the default label, so "   " becomes that label. Other
                    // input is stored untrimmed, so " Cafe " keeps its spaces.
                    if (editText.getText().toString().trim().isEmpty()) {
                        poi.poi.setTitle(getResources().getString(
                                R.string.user_poi_default_label));
                    } else
                        poi.poi.setTitle("" + editText.getText());

                    textView.setText(poi.getTitle());
                    FavoritesHelper.saveFavoritePoi(poi);
                            /* update edited poi in app data */
                    AppData.getInstance().setEditedUserPoi(
                            FavoritesHelper.getUserFavorite(id));
                    setEditMode(false);

                    // A base point dialog is offered only when no distance point is set yet.
                    if (AppData.getInstance().getDistancePoi() == null) {
                        // Offer a base point when none is set
                        ((FastMapActivity) getContext()).showBasePointDialog(poi);
                    }

                } else if ((edited =
                              AppData.getInstance().getEditedRoutePoint()) != null) {
                    /* update edited route */
                    edited.setName(editText.getText().toString().trim().isEmpty() ?
                                    getResources().getString(R.string.user_poi_default_label) :
                                    ("" + editText.getText()));

                    textView.setText(edited.getName());
                    // The route point is renamed in place and is not stored on its own; the route
                    // returned by getEditedUserRoute is what gets saved.
                    FavoritesHelper.addFavoriteRoute(AppData.getInstance()
                            .getEditedUserRoute());
                    setEditMode(false);
                }

                // Runs after either branch, and also when neither target exists.
                if (getContext() instanceof FastMapActivity) {
                    ((FastMapActivity) getContext()).refreshPoiList();
                }
            }

        });
    }

    /**
     * Entering edit mode shows the input and the tick, focuses the input and opens the keyboard.
     * Leaving it restores the label and the menu button and hides the keyboard.
     */
    public void setEditMode(boolean trueOrFalse) {
        editText.setVisibility(trueOrFalse ? VISIBLE : GONE);
        textView.setVisibility(trueOrFalse ? GONE : VISIBLE);

        menuButton.setVisibility(trueOrFalse ? GONE : VISIBLE);
        menuTick.setVisibility(trueOrFalse ? VISIBLE : GONE);

        if (trueOrFalse) {
            // If the input holds exactly the default label, it is emptied so the user types a
            // fresh name instead of editing the placeholder.
            if (editText.getText()
                    .toString()
                    .equals(getResources().getString(R.string.user_poi_default_label)))
                editText.setText("");
            editText.setFocusable(true);
            editText.requestFocusFromTouch();
            editText.requestFocus();
            ((InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE)).showSoftInput(editText,
                    0);
        } else {
            ((InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    editText.getWindowToken(), 0);
        }
    }

    public final void hidePanel() {
        // Both edit targets are cleared so that a later tick cannot save into an object that is no
        // longer shown.
        AppData.getInstance().setEditedRoutePoint(null);
        AppData.getInstance().setEditedUserPoi(null);
        setVisibility(GONE);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setPoi(PoiItem poi) {
        this.poi = poi;
    }

    public PoiItem getPoi() {
        return poi;
    }

    public final void showRoutePoint(Point point) {
        if (point == null) return;
        // The user POI is cleared first because the tick handler checks it before the route point;
        // otherwise the previous POI would be renamed instead.
        AppData.getInstance().setEditedUserPoi(null);
        AppData.getInstance().setEditedRoutePoint(point);

        editText.setText(point.getName());
        textView.setText(point.getName());
        setVisibility(VISIBLE);
    }

    public final void showPoi(PoiItem poi) {
        if (poi == null) return;
        // The edited route point is not cleared here; the tick handler still chooses this POI
        // because the user POI is checked first.
        AppData.getInstance().setEditedUserPoi(poi);

        editText.setText(poi.getTitle());
        textView.setText(poi.getTitle());
        setVisibility(VISIBLE);
    }

    public final void hideMenu() {
        // Only hides the menu; its items stay in menuLayout.
        blackout.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);
    }

    /* Adds an item with an icon and a label to the popup menu */
    public final void addMenuItem(int resId, int textId, OnClickListener listener) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh item view with no parent, so the same resources can be added
        // several times.
        View view = inflater.inflate(R.layout.poi_edit_panel_menu_item, null);
        ImageView imageView = (ImageView) view
                .findViewById(R.id.image);
        TextView textView = (TextView) view
                .findViewById(R.id.text);
        textView.setText(textId);
        imageView.setImageResource(resId);

        view.setOnClickListener(listener);
        // Items are appended after the existing ones, so the most recently added item is always
        // the last child, which is what the close handlers remove.
        menuLayout.addView(view);
    }

    public final void clearMenu() {
        // Removes every item, including any base point item added when the menu opened.
        menuLayout.removeAllViews();
    }
}
