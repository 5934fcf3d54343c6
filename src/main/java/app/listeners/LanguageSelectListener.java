/*
 * Popup-menu handler for choosing a language. It highlights the tapped item, refreshes the list
 * and starts a ChatPopupRefreshTask, then maps the item to a language by its position. If the
 * choice already matches the current, hotel and destination languages, it only shows a toast;
 * otherwise it opens a Yes/No dialog whose Yes is handled by LanguageChangeConfirmListener.
 */
package app.listeners;

import android.view.View;

import dialogs.DialogFactory;
import app.hotels.filter.ChatPopupMenu;
import app.hotels.filter.ChatPopupMenuItem;
import app.prefs.AppPreferences;
import app.tasks.ChatPopupRefreshTask;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.List;

public final class LanguageSelectListener implements ChatPopupMenu.ChatPopupMenuItemListener {
    public final List languages;
    public final AGActionBarActivity activity;

    public LanguageSelectListener(AGActionBarActivity activity, List languages) {
        this.activity = activity;
        this.languages = languages;
    }

    @Override
    public final boolean onMenuItemClick(ChatPopupMenuItem menuItem, View view) {
        menuItem.backgroundColor = R.color.color_very_light_gray;
        activity.helper.adapter.notifyDataSetChanged();
        activity.helper.recyclerView.setAdapter(activity.helper.adapter);
        (new ChatPopupRefreshTask(activity.helper)).execute(new ChatPopupMenu[0]);
        String currentLanguage = AppPreferences.instance.getCurrentLanguage();
        // languages must be parallel to helper.items, because the item's index in items picks the
        // language: item 2 selects languages.get(2).
        String language = ((CharSequence) languages.get(activity.helper.items.indexOf(menuItem))).toString();
        if (language.equals(currentLanguage)) {
            // All three preferences must match. For example, if the current and hotel languages
            // are en and the destination language is de, choosing en still opens the dialog.
            if (AppPreferences.instance.getHotelLanguage().equals(language) && AppPreferences.instance.getDestinationLanguage().equals(language)) {
                AGActionBarActivity.showToast(activity.getResources().getString(R.string.you_chosen_current_lang));
                return false;
            }
        }
        DialogFactory.DialogBuilders.INSTANCE.createYesNoDialog(activity,
                R.string.attention, R.string.change_language_text, R.string.answer_yes, R.string.answer_no, new LanguageChangeConfirmListener(activity, language)).show();
        return true;
    }
}
