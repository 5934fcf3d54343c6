/*
 * Nine independent flags with no logic; all start false, so every item is hidden and nothing
 * counts as unread until a flag is set.
 */
package app.ui.listeners;

/** Which items of the custom tab's bottom bar show, and whether chat and news have unread entries. */
public class RemoteViewState {

    public boolean showNews;
    public boolean showServices;
    public boolean showPartnerOnMap;
    public boolean showCitiesList;
    public boolean showLoadedPartners;
    public boolean showChat;
    public boolean showInvite;
    public boolean hasUnreadChat;
    public boolean hasUnreadNews;
}
