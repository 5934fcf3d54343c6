/*
 * Wraps the app's default SharedPreferences in typed getters and setters, each reading or writing
 * one fixed key. The constructor gets the AudioManager and the preferences, then registers
 * prefsListener. That listener turns changes to the volume and mute keys into bus events, and for
 * mute it also switches the ringer mode. String writes go through PreferenceWriteHelper and set
 * reads through PreferenceReadHelper; other writes use an editor and commit synchronously.
 * Set-valued keys are updated by reading the set, building a new set and writing it back whole,
 * while maps are stored as one JSON string per key.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.mtg.model.misc.Language;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import logging.Logger;

import org.json.JSONObject;

import bus.EventBus;

import events.MuteChangedEvent;
import events.VolumeChangedEvent;

public final class AppPreferences {
	
	/**
	 * volatile, so a value stored by one thread is seen by getInstance on any other thread.
	 */
	public static volatile AppPreferences instance;
    public final SharedPreferences preferences;
    public final AudioManager audioManager;
    
	
	public static AppPreferences getInstance() {
		return instance;
	}
	
	public AppPreferences(Context context) {
		
		PackageManager manager = context.getPackageManager();
		
		// Kept for prefsListener, which sets the ringer mode from it whenever the mute key
		// changes.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			String dataDir = info.applicationInfo.dataDir;
		}
		catch (PackageManager.NameNotFoundException e1) { 
		}
		
		// prefsListener is already non-null here because field initializers run before the
		// constructor body. It is held in a field because SharedPreferences keeps registered
		// listeners only weakly, so a listener with no other reference could be collected and stop
		// firing.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.registerOnSharedPreferenceChangeListener(prefsListener);
	}
	
	public boolean isMuted() {
        return preferences.getBoolean("mute", false);
	}
	
	/** Broadcasts volume and mute changes and switches the ringer mode when mute changes. */
	public SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Both volume keys post the same payload-free VolumeChangedEvent, so subscribers have
            // to re-read whichever volume they need.
            if (key.equals("audio_volume")) EventBus.getInstance().post(new VolumeChangedEvent());
            else if (key.equals("notification_volume")) EventBus.getInstance().post(new VolumeChangedEvent());
            else if (key.equals("mute")) {
                // The event carries the new value read from prefs, and the ringer then follows it:
                // mute=true gives RINGER_MODE_VIBRATE and mute=false gives RINGER_MODE_NORMAL.
                // isMuted reads the same store through the preferences field, so both reads see
                // the value just written.
                EventBus.getInstance().post(new MuteChangedEvent(prefs.getBoolean("mute", false)));
                audioManager.setRingerMode(isMuted() ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
            }
		}
	};

	public void setTimeCount(int timeCount) {
	    // commit writes synchronously on the caller's thread. Its boolean result is ignored here,
	    // as in every commit in this class.
	    this.preferences.edit().putInt("time_count", timeCount).commit();
	}
	
	public boolean hasHotelId() {
	    // True only for a non-null, non-empty id, so a stored "" counts as no hotel. The key is
	    // read twice.
	    return getHotelId() != null && !getHotelId().isEmpty();
	}

	public String getHotelId() {
		return preferences.getString("hotelId", null);
	}
	
	public void setHotelId(String hotelId) {
	    // Null or empty ids are dropped, so this setter can never clear or blank a stored id;
	    // setHotelId("") after setHotelId("42") leaves "42".
	    if (hotelId != null && !hotelId.isEmpty()) PreferenceWriteHelper.putString(this.preferences, "hotelId", hotelId);
		
	}
	
	/**
	 * Gets the id of the selected Destination Partner
	 * @return The Destination Partner ID as a String, or an empty String if no 
	 * selection is made
	 */
	public String getDestinationId() {
		return preferences.getString("destination_id", "");
	}
	
	/**
	 * Reads the same key as getDestinationId and differs only when the key is absent, returning
	 * null instead of "". That lets callers tell a missing key from a stored empty string.
	 */
	public String getDestinationIdOrNull() {
	    return preferences.getString("destination_id", null);
	}
	
	/**
	 * Sets the localization language of the selected current Destination Partner
	 * @param destination_language The Destination Partner localization language as a String
	 */
	public void setDestinationLanguage(String destination_language) {
        PreferenceWriteHelper.putString(this.preferences, "destination_language", destination_language);
	}
	/**
	 * Gets the localization language of the selected current Destination Partner
	 * @return The Destination Partner localization language as a String, or Language.en if no 
	 * selection is made
	 */
	public String getDestinationLanguage() {
		// An unset key falls back to Language.en.toString(); getHotelLanguage below uses the same
		// default.
		return preferences.getString("destination_language", Language.en.toString());
	}
	
	public String getHotelLanguage() {
		return preferences.getString("hotel_language", Language.en.toString());
	}
	
	public void setHotelLanguage(String hotel_language) {
        PreferenceWriteHelper.putString(this.preferences, "hotel_language", hotel_language);
	}

    public String getHotelCityId() {
        return preferences.getString("hotelCityId", null);
    }

    public void setHotelCityId(String hotelCityId) {
        // Same rule as setHotelId: null or empty input leaves the stored city id untouched.
        if (hotelCityId != null && !hotelCityId.isEmpty()) PreferenceWriteHelper.putString(this.preferences, "hotelCityId", hotelCityId);
    }
    
    
	/**
	 * Sets the id of the selected current Destination Partner
	 * @param id The Destination Partner ID as a String
	 */
	public void setDestinationId(String id) {
        PreferenceWriteHelper.putString(this.preferences, "destination_id", id);
	}
	
	/**
	 * Removes the current Destination Partner selection
	 */
	public void removeDestinationId() {
        // After removal, getDestinationId falls back to "" and getDestinationIdOrNull to null.
        this.preferences.edit().remove("destination_id").commit();
	}
	
	public int getPhoneIsRegisteredForMessages() {
		// Returns 0 when the key was never stored.
		return this.preferences.getInt("phone_is_registered_for_messages", 0);
	}
	
	public void setRealDestinationName(String realDestinationName){
        PreferenceWriteHelper.putString(this.preferences, "real_destination_name", realDestinationName);
    }
	
	public String getRealDestinationName(){
		return this.preferences.getString("real_destination_name", null);
	}	
	
	public boolean isNetworkPopupShown() {
		return this.preferences.getBoolean("is_network_popup_shown", false); 
	}
	
	public void markNetworkPopupShown() {
        // Only ever stores true; no method in this class sets the flag back to false.
        this.preferences.edit().putBoolean("is_network_popup_shown", true).commit();
	}
	
	public boolean isSpeechAlways() {
		// Defaults to true when the key was never written.
		return this.preferences.getBoolean("speech_always", true);
	}
	
	public void setSpeechAlways(boolean speechAlways) {
        this.preferences.edit().putBoolean("speech_always", speechAlways).commit();
	}

    public boolean isFirstRun() {
        // Defaults to true, so a fresh install reads as a first run until setFirstRun(false) is
        // stored.
        return this.preferences.getBoolean("is_first_run", true);
    }

    public void setFirstRun(boolean firstRun) {
        this.preferences.edit().putBoolean("is_first_run", firstRun).commit();
    }
	
	/** GPS used for chat*/
    public void setGpsToChat(String gpsToChat) {
        PreferenceWriteHelper.putString(this.preferences, "gps_to_chat", gpsToChat);
    }

    /** Hotel Name */
    public String getHotelName() {
        return this.preferences.getString("hotel_name", null);
    }
    
    public void setHotelName(String hotelName) {
        PreferenceWriteHelper.putString(this.preferences, "hotel_name", hotelName);
    }
 
    /** Hotel Password */
    public void setHotelPassword(String hotellPassword) {
        PreferenceWriteHelper.putString(this.preferences, "hotel_password", hotellPassword);
    }
    
    /** Destination Password */
    public void setDestinationPassword(String destinationPassword) {
        PreferenceWriteHelper.putString(this.preferences, "destination_password", destinationPassword);
    }
    

    public String getLastPageId() {
        return this.preferences.getString("last_page_id", null);
    }

    public void setObbUriPath(String obbUriPath) {
        PreferenceWriteHelper.putString(this.preferences, "obb_uri_path_string", obbUriPath);
    }

    public void setOwnerIdToUnsubscribe(String ownerIdToUnsubscribe) {
        PreferenceWriteHelper.putString(this.preferences, "owner_id_to_unsubscribe", ownerIdToUnsubscribe);
    }
    
    public void setLastPageId(String id) {
        PreferenceWriteHelper.putString(this.preferences, "last_page_id", id);
    }

    public Set<String> getMustBePushOwners() {
        return PreferenceReadHelper.getStringSet(this.preferences, "must_be_push_owners");
    }

    /**
     * The SuppressLint annotations here and below only silence the lint check on commit; they do
     * not change behaviour.
     */
    @SuppressLint("ApplySharedPref")
    public void removeMustBePushOwners(String ownerId) {
        Set<String> theValue = getMustBePushOwners();
        // Copies into a new HashSet before removing, so the set returned by the read helper is not
        // edited in place. An absent ownerId leaves the contents unchanged, but the set is still
        // rewritten.
        Set<String> newValue = new HashSet<String>(theValue);
        newValue.remove(ownerId);
        this.preferences.edit().putStringSet("must_be_push_owners", newValue).commit();
    }

    public Set<String> getDisPushOwners() {
        return PreferenceReadHelper.getStringSet(this.preferences, "dis_push_owners");
    }

    @SuppressLint("ApplySharedPref")
    public void addDisPushOwners(String ownerId) {
        Set<String> theValue = getDisPushOwners();
        // Builds a new set holding ownerId plus every existing entry. A duplicate collapses, so
        // adding the same id twice stores it once, and the write replaces the whole stored set.
        Set<String> newValue = new HashSet<String>();
        newValue.add(ownerId);
        newValue.addAll(theValue);
        this.preferences.edit().putStringSet("dis_push_owners", newValue).commit();
    }

    @SuppressLint("ApplySharedPref")
    public void removeDisPushOwners(String ownerId) {
        Set<String> theValue = getDisPushOwners();
        // Same copy-then-remove pattern as removeMustBePushOwners, applied to the dis_push_owners
        // key.
        Set<String> newValue = new HashSet<String>(theValue);
        newValue.remove(ownerId);
        this.preferences.edit().putStringSet("dis_push_owners", newValue).commit();
    }

    public Set<String> getEnPushOwners() {
        return PreferenceReadHelper.getStringSet(this.preferences, "en_push_owners");
    }

    @SuppressLint("ApplySharedPref")
    public void addEnPushOwners(String ownerId) {
        Set<String> theValue = getEnPushOwners();
        // Same rebuild-and-replace pattern as addDisPushOwners, applied to the en_push_owners key.
        Set<String> newValue = new HashSet<String>();
        newValue.add(ownerId);
        newValue.addAll(theValue);
        this.preferences.edit().putStringSet("en_push_owners", newValue).commit();
    }

    @SuppressLint("ApplySharedPref")
    public void removeEnPushOwners(String ownerId) {
        Set<String> theValue = getEnPushOwners();
        // Copy-then-remove as in removeMustBePushOwners, so the set read from the store is not
        // edited in place.
        Set<String> newValue = new HashSet<String>(theValue);
        newValue.remove(ownerId);
        this.preferences.edit().putStringSet("en_push_owners", newValue).commit();
    }

    /*
    Hotel Image
     */
    public String getHotelImage() {
        return this.preferences.getString("hotel_image", null);
    }

    public void setHotelImage(String hotel_image) {
        PreferenceWriteHelper.putString(this.preferences, "hotel_image", hotel_image);
    }

    /*
    Destination Image
     */
    public String getDestinationImage() {
        return this.preferences.getString("destination_image", null);
    }

    public void setDestinationImage(String destination_image) {
        PreferenceWriteHelper.putString(this.preferences, "destination_image", destination_image);
    }

    /*
    Token For Chat
     */
    public String getTokenForChat() {
        return this.preferences.getString("token_for_chat", null);
    }

    public Set<String> getPartnersHtmlStartPage() {
        return PreferenceReadHelper.getStringSet(this.preferences, "partners_html_start_page");
    }

    public Set<String> getRegisteredUsersIds() {
        return PreferenceReadHelper.getStringSet(this.preferences, "registered_users_ids");
    }

    public String getUserIdAfterLogin() {
        return this.preferences.getString("user_id_after_login", null);
    }

    public String getPreference(String name) {
        return this.preferences.getString(name, null);
    }

    public void setPreference(String name, String value) {
        // Takes any key, so it shares keys with the typed accessors; getPreference("hotelId")
        // returns the same value as getHotelId.
        PreferenceWriteHelper.putString(this.preferences, name, value);
    }

    public String getMobileGreenCertificateUrl() {
        return this.preferences.getString("mobile_green_certificate_url", null);
    }

    public String getMobileGreenCertificateExpireDate() {
        return this.preferences.getString("mobile_green_certificate_expire_date", null);
    }

    public void setPartnersListUpdated(boolean value) {
        this.preferences.edit().putBoolean("partners_list_updated", value).commit();
    }

    public String getOverwriteDestColor() {
        return this.preferences.getString("overwrite_dest_color", null);
    }

    public String getOverwriteDestColorText() {
        return this.preferences.getString("overwrite_dest_color_text", null);
    }

    public void allowMobileConnection() {
        this.preferences.edit().putBoolean("mobile_connection_allowed", true).commit();
    }

    public int getAudioVolume() {
        // An unset volume reads as 100.
        return this.preferences.getInt("audio_volume", 100);
    }

    /*
        Chat information
     */
    public String getChatProfileId() {
        return this.preferences.getString("chat_profile_id", null);
    }

    public void setChatProfileId(String val) {
        PreferenceWriteHelper.putString(this.preferences, "chat_profile_id", val);
    }

    public void setChatMyPrivateKey(String val) {
        PreferenceWriteHelper.putString(this.preferences, "chat_my_private_key", val);
    }

    public String getChatMyPrivateKey() {
        return this.preferences.getString("chat_my_private_key", null);
    }

    @SuppressLint("ApplySharedPref")
    public void setChatLastDateGetMessages(long val) {
        this.preferences.edit().putLong("chat_last_date_get_messages", val).commit();
    }

    public long getChatLastDateGetMessages() {
        // Returns 0 until a fetch time has been stored.
        return this.preferences.getLong("chat_last_date_get_messages", 0);
    }

    @SuppressLint("ApplySharedPref")
    public void setHotelsWithActiveChatExist(int value) {
        this.preferences.edit().putInt("hotels_with_active_chat_exist", value).commit();
    }

    public int getHotelsWithActiveChatExist() {
        // Returns 0 when the count was never stored.
        return this.preferences.getInt("hotels_with_active_chat_exist", 0);
    }

    /*
        Destination First Download Partner
     */
    public String getFirstDownloadPartner() {
        return this.preferences.getString("first_download_partner", null);
    }

    public void setFirstDownloadPartner(String val) {
        PreferenceWriteHelper.putString(this.preferences, "first_download_partner", val);
    }

    public void setHideBottomRectangle(boolean hide) {
        this.preferences.edit().putBoolean("hide_bottom_rectangle", hide).commit();
    }

    public long getLastTimeStartFillAppContainer() {
        return this.preferences.getLong("last_time_start_fill_app_container", 0);
    }
    public void setLastTimeStartFillAppContainer(long val) {
        this.preferences.edit().putLong("last_time_start_fill_app_container", val).commit();
    }

    /**
     * Gets the stored language, falling back to the device language when it is
     * supported by the app, otherwise to "en".
     */
    public String getCurrentLanguage() {
        boolean isSupported = false;
        // The device language is checked against supported_languages_array only to pick the
        // default. With device language "de" and "de" listed, an unset key yields "de"; with an
        // unlisted "xx" it yields "en". A stored current_language wins either way, though the
        // array is still scanned on every call, and AGApplication.appContext must be set by then.
        for (CharSequence obj : AGApplication.appContext.getResources().getTextArray(R.array.supported_languages_array)) {
            if (obj.toString().equals(Locale.getDefault().getLanguage())) {
                isSupported = true;
                break;
            }
        }
        return this.preferences.getString("current_language", isSupported ? Locale.getDefault().getLanguage() : "en");
    }

    public boolean isRepeatPoiNotification() {
        return this.preferences.getBoolean("repeat_poi_notification", false);
    }

    public Set<String> getIntroFiles() {
        return PreferenceReadHelper.getStringSet(this.preferences, "intro_files_set");
    }

    @SuppressLint("ApplySharedPref")
    public void addIntroFile(String localPath) {
        Set<String> theValue = getIntroFiles();
        // Same rebuild-and-replace pattern as addDisPushOwners, applied to intro_files_set.
        Set<String> newValue = new HashSet<String>();
        newValue.add(localPath);
        newValue.addAll(theValue);
        this.preferences.edit().putStringSet("intro_files_set", newValue).commit();
    }
    @SuppressLint("ApplySharedPref")
    public void addIntroHealthFile(String localPath) {
        Set<String> theValue = PreferenceReadHelper.getStringSet(this.preferences, "intro_health_files_set");
        // The same pattern applied to intro_health_files_set, which is read directly through the
        // helper because it has no getter here.
        Set<String> newValue = new HashSet<String>();
        newValue.add(localPath);
        newValue.addAll(theValue);
        this.preferences.edit().putStringSet("intro_health_files_set", newValue).commit();
    }
    
    
    /*
        Stays
     */
    public String getStayId() {
        // "-1" is returned when no stay has been stored.
        return this.preferences.getString("stay_id", "-1");
    }

    public void setStayId(String val) {
        PreferenceWriteHelper.putString(this.preferences, "stay_id", val);
    }


    @SuppressLint("ApplySharedPref")
    public void addStaysNeedToSend(String value) {
        Set<String> theValue = PreferenceReadHelper.getStringSet(this.preferences, "stays_need_to_send");
        // Rebuilds stays_need_to_send with the new value added, so a value already present is
        // stored only once.
        Set<String> newValue = new HashSet<String>();
        newValue.add(value);
        newValue.addAll(theValue);
        this.preferences.edit().putStringSet("stays_need_to_send", newValue).commit();
    }

    public long getLastTimeStampFromServer() {
        // 0L when no server timestamp has been stored.
        return this.preferences.getLong("last_time_stamp_from_server", 0L);
    }
    public void setLastTimeStampFromServer(long val) {
        this.preferences.edit().putLong("last_time_stamp_from_server", val).commit();
    }

    public long getLastNotificationTimeStamp() {
        return this.preferences.getLong("last_notification_time_stamp", 0L);
    }
    public void setLastNotificationTimeStamp(long val) {
        this.preferences.edit().putLong("last_notification_time_stamp", val).commit();
    }

    public void setFirstDownloadPartnerBgColor(String val) {
        PreferenceWriteHelper.putString(this.preferences, "first_download_partner_bg_color", val);
    }

    public void setFirstDownloadPartnerFontColor(String val) {
        PreferenceWriteHelper.putString(this.preferences, "first_download_partner_font_color", val);
    }

    public void setSecondDownloadPartner(String val) {
        PreferenceWriteHelper.putString(this.preferences, "second_download_partner", val);
    }

    @SuppressLint("ApplySharedPref")
    public void clearStoredAddressesOnMap(){
        Set<String> theValue = new HashSet<String>();
        // Writes an empty set rather than removing the key, so the key stays present with no
        // entries.
        this.preferences.edit().putStringSet("stored_addresses_on_map", theValue).commit();
    }


    @SuppressLint("ApplySharedPref")
    public void setSearchedAddressOnMap(String val) {
        PreferenceWriteHelper.putString(this.preferences, "searched_address_on_map", val);
    }

    public void setStoredLatitude(float latitude) {
        this.preferences.edit().putFloat("stored_latitude", latitude).commit();
    }

    public void setStoredLongitude(float longitude) {
        this.preferences.edit().putFloat("stored_longitude", longitude).commit();
    }

    public void removeNotification(String dpId) {
        // Unlike the add methods, this removes dpId from the set object the read helper returned
        // and writes that same object back under notifications_set.
        Set<String> theValue = getNotifications();
        theValue.remove(dpId);
        this.preferences.edit().putStringSet("notifications_set", theValue).commit();
    }


    @SuppressLint("ApplySharedPref")
    public void addNotification(String localPath) {
        Set<String> theValue = getNotifications();
        // Same rebuild-and-replace pattern as addDisPushOwners, so a repeated localPath is stored
        // once.
        Set<String> newValue = new HashSet<String>();
        newValue.add(localPath);
        newValue.addAll(theValue);
        this.preferences.edit().putStringSet("notifications_set", newValue).commit();
    }

    public Set<String> getNotifications() {
        return PreferenceReadHelper.getStringSet(this.preferences, "notifications_set");
    }

	

	@SuppressLint("ApplySharedPref")
	public synchronized void setMap(Map<String, String> inputMap, String key) {
		try {
        // If building the JSON throws, it happens before the removal, so the old value stays; the
        // exception is caught and printed.
        JSONObject jsonObject = new JSONObject(inputMap);
        String jsonString = jsonObject.toString();
        SharedPreferences.Editor editor = this.preferences.edit();
        // The first commit deletes the old value. The same editor then receives the JSON and
        // commits again, so a successful call makes two synchronous writes.
        editor.remove(key).commit();
        editor.putString(key, jsonString);
        editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public synchronized Map<String, String> getStringMap(String key){
       Map<String,String> outputMap = new HashMap<String,String>();
       try{ 
        // A missing key defaults to "{}", which yields an empty map. A stored value that is not
        // valid JSON throws, is logged, and also yields an empty map.
        String jsonString = this.preferences.getString(key, (new JSONObject()).toString());
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator<String> keysItr = jsonObject.keys();
        while(keysItr.hasNext()){
                String k = keysItr.next();
                // A non-string value throws ClassCastException, which is logged. The map keeps
                // only the entries read before the failure; for a stored {"a":"1","b":2} the
                // result may be {a=1} or empty, since key order is not fixed.
                String v = (String) jsonObject.get(k);
                outputMap.put(k,v);
        }
       } catch (Exception e){
              Logger.error("Preferences", "Exception!!!", e);
       }
       return outputMap;
	}
	
	public void removePreference(String key) {
        // Also used by setSubdestinationId to drop its key when given null.
        this.preferences.edit().remove(key).commit();
	}

    /** The device's language, whether or not the app supports it. */
    public String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** 1 when the user takes push notifications. */
    public int getNotificationMode() {
        // Returns 1 when the key was never stored.
        return this.preferences.getInt("notification_mode", 1);
    }

    /** "-1" marks a city whose load failed; it is not reopened at start. */
    public String getCityLoadState() {
        // Returns "0" when the key was never stored.
        return this.preferences.getString("city_load_state", "0");
    }

    /** The device's push registration: empty until the device has registered once. */
    public String getRegistrationData() {
        return this.preferences.getString("current_firebase_token", "");
    }

    /** Forgets the user's token and id, so that the app registers anew. */
    public void clearLoginData() {
        // Both removals share one editor and one commit, so they are written together.
        this.preferences.edit().remove("token").remove("user_id").commit();
    }

    /** Forgets the user's chat identity. */
    public void clearUserData() {
        // Removes the keys that setChatProfileId and setChatMyPrivateKey write, so their getters
        // then return null.
        this.preferences.edit().remove("chat_profile_id").remove("chat_my_private_key").commit();
    }

    public void setSubdestinationId(String id) {
        // Null removes the key rather than storing null, while any other string, including "", is
        // written.
        if (id == null) removePreference("subdestination_id");
        else PreferenceWriteHelper.putString(this.preferences, "subdestination_id", id);
    }

    public void setCitySwitchFlag(boolean value) {
        this.preferences.edit().putBoolean("city_switch_flag", value).commit();
    }

    /** The language the app shows; getCurrentLanguage reads it back. */
    public void setLanguage(String language) {
        // Writes the key directly rather than through PreferenceWriteHelper. Once set,
        // getCurrentLanguage returns this value instead of its device-based default.
        this.preferences.edit().putString("current_language", language).commit();
    }
}
