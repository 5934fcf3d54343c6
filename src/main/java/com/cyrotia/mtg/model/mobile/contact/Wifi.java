/*
 * Stores one wifi configuration: its id, name and provider id, the wkey string, a configuration
 * type, a wifi connection mode and a list of ChatHotel entries in inetConns. Values are held
 * exactly as set, with no checks and no lazy creation, so each getter returns null until its
 * setter is called.
 */
package com.cyrotia.mtg.model.mobile.contact;

import chat.ChatHotel;

import java.util.List;

public class Wifi {
    public enum CONFTYPE {
        NONE, CUSTOM, SELECT
    }

    public enum CONNINET {
        TICKET, PASSWD, SMS
    }

    public enum CONNWIFI {
        FREE, PASSWD
    }

    private CONFTYPE conftype;
    /**
     * Typed CONNWIFI, so only FREE or PASSWD can be stored here, whatever the field name suggests.
     */
    private CONNWIFI confwifi;
    private String id;
    private List<ChatHotel> inetConns;
    private String name;
    private String providerId;
    private String wkey;

    public CONFTYPE getConftype() {
        return this.conftype;
    }

    public CONNWIFI getConfwifi() {
        return this.confwifi;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Returns the stored list itself, or null if unset, unlike the getters in Contact.
     */
    public List<ChatHotel> getInetConns() {
        return this.inetConns;
    }

    public String getName() {
        return this.name;
    }

    public String getProviderId() {
        return this.providerId;
    }

    public String getWkey() {
        return this.wkey;
    }

    public void setConftype(CONFTYPE conftype) {
        this.conftype = conftype;
    }

    public void setConfwifi(CONNWIFI confwifi) {
        this.confwifi = confwifi;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInetConns(List<ChatHotel> inetConns) {
        this.inetConns = inetConns;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setWkey(String wkey) {
        this.wkey = wkey;
    }
}
