/*
 * Models a contact record attached to a parent object, which is identified by parentId and the
 * PRN_TYPE in parentType. The record holds address lines, email and web addresses, person and
 * company names, a sync status, phones, social-network entries, wifi settings and a multilingual
 * street. The phone, social-network and wifi getters create empty collections on first access, so
 * they never return null. The *_TITLE_KEY constants are public string keys that no code in this
 * class reads.
 */
package com.cyrotia.mtg.model.mobile.contact;

import com.cyrotia.model.MlString;
import com.cyrotia.model.SyncStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Contact {

    /**
     * These are path-style phrase keys for other code to look up. Changing a value changes which
     * phrase that code gets.
     */
    public static final String ADDRESS_TITLE_KEY = "/phrases/contact/street";
    public static final String EMAIL_TITLE_KEY = "/phrases/common/email";
    public static final String WEBSITE_TITLE_KEY = "/phrases/common/web";

    public static final String OFFICE_PHONE_TITLE_KEY = "/phrases/contact/phone/office";
    public static final String MOBILE_PHONE_TITLE_KEY = "/phrases/contact/phone/mobile";
    public static final String FAX_TITLE_KEY = "/phrases/contact/phone/fax";

    private String id;
    private String parentId;
    private PRN_TYPE parentType;
    private String destinationId;
    private String countryId;
    private String area;
    private String city;
    private String street;
    private String street2;
    private String postCode;
    private String email;
    private String secondEmail;
    private String web;
    private String personLastName;
    private String personFirstName;
    private String personTitle;
    private String company;
    /**
     * A new Contact starts as SyncStatus.New and changes only through setStatus.
     */
    private SyncStatus status = SyncStatus.New;

    private List<Phone> phones;
    private Map<String, String> socialNetworks;
    private List<Wifi> wifis;

    private MlString streetMl;


    /**
     * The constants are lowercase, so name() gives exactly these strings, for example htl.name()
     * is "htl".
     */
    public enum PRN_TYPE {
        htl, buz, usr, prt, poi, contract
    }

    /**
     * Covers the address, email, web, phone and social-network fields only. It leaves out the id,
     * parent, person names, company, status, wifis and streetMl. It reads phones and
     * socialNetworks directly, so unset collections print as null rather than triggering the lazy
     * creation in the getters.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("area: ").append(this.area)
                .append(", countryId: ").append(countryId).append(", city: ").append(city)
                .append(", street: ").append(street).append(", street2: ").append(street2)
                .append(", postCode: ").append(postCode).append(", email: ").append(email)
                .append(", secondEmail: ").append(secondEmail).append(", web: ").append(web)
                .append(", phones: ").append(phones).append(", socialNetworks: ")
                .append(socialNetworks);
        return stringBuilder.toString();
    }

    public String getArea() {
        return this.area;
    }

    public String getCity() {
        return this.city;
    }

    public String getCompany() {
        return this.company;
    }

    public String getCountryId() {
        return this.countryId;
    }

    public String getDestinationId() {
        return this.destinationId;
    }

    public String getEmail() {
        return this.email;
    }

    public String getId() {
        return this.id;
    }

    public String getParentId() {
        return this.parentId;
    }

    public PRN_TYPE getParentType() {
        return this.parentType;
    }

    public String getPersonFirstName() {
        return this.personFirstName;
    }

    public String getPersonLastName() {
        return this.personLastName;
    }

    public String getPersonTitle() {
        return this.personTitle;
    }

    /**
     * The list is created and stored on first call, so items a caller adds to the returned list
     * stay in the contact. After setPhones(null), the next call installs a fresh empty list.
     */
    public List<Phone> getPhones() {
        if (this.phones == null) {
            this.phones = new ArrayList<>();
        }
        return this.phones;
    }

    public String getPostCode() {
        return this.postCode;
    }

    public String getSecondEmail() {
        return this.secondEmail;
    }

    /**
     * The default is a TreeMap, so keys iterate in sorted order, and a null key throws
     * NullPointerException under natural ordering. A map passed to setSocialNetworks replaces it
     * with whatever ordering that map has.
     */
    public Map<String, String> getSocialNetworks() {
        if (this.socialNetworks == null) {
            this.socialNetworks = new TreeMap<>();
        }
        return this.socialNetworks;
    }

    public SyncStatus getStatus() {
        return this.status;
    }

    public String getStreet() {
        return this.street;
    }

    public String getStreet2() {
        return this.street2;
    }

    public MlString getStreetMl() {
        return this.streetMl;
    }

    public String getWeb() {
        return this.web;
    }

    /**
     * Works the same way as getPhones: it never returns null and keeps the list it creates.
     */
    public List<Wifi> getWifis() {
        if (this.wifis == null) {
            this.wifis = new ArrayList<>();
        }
        return this.wifis;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setParentType(PRN_TYPE parentType) {
        this.parentType = parentType;
    }

    public void setPersonFirstName(String personFirstName) {
        this.personFirstName = personFirstName;
    }

    public void setPersonLastName(String personLastName) {
        this.personLastName = personLastName;
    }

    public void setPersonTitle(String personTitle) {
        this.personTitle = personTitle;
    }

    /**
     * Stores the reference as given. Passing null is allowed because getPhones rebuilds an empty
     * list.
     */
    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setSecondEmail(String secondEmail) {
        this.secondEmail = secondEmail;
    }

    public void setSocialNetworks(Map<String, String> socialNetworks) {
        this.socialNetworks = socialNetworks;
    }

    public void setStatus(SyncStatus status) {
        this.status = status;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public void setStreetMl(MlString streetMl) {
        this.streetMl = streetMl;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setWifis(List<Wifi> wifis) {
        this.wifis = wifis;
    }
}
