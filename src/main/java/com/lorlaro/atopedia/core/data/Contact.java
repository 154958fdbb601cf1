/*
 * Holds one contact's details and gives each contact built with a non-empty name a new id from a
 * counter kept in AtopediaDataStore preferences under "PREFS_CONTACTS_IDS". Identity rests on that
 * id alone: equals and hashCode compare ids, while compareTo orders by name, so sorting and
 * equality use different keys. getEmpty hands out one shared placeholder whose id each call
 * overwrites.
 */
package com.lorlaro.atopedia.core.data;

import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.io.Serializable;

/**
 * CONTACT class
 * - unique id
 * - name
 * - phone number
 * - email
 * - address
 * - url photo
 */
public class Contact implements Serializable, Comparable<Contact> {
    static final long serialVersionUID = 1000256567968L;
    private long id;
    private String name;
    private String phoneNumber;
    private String email;
    private String address;
    private String urlPhoto;
    /* empty contact singleton */
    private static Contact instance;

    /**
     * Returns the same lazily created object on every call with only its id reset; other fields
     * keep whatever earlier callers set, and anyone holding an earlier result sees the new id.
     */
    public static Contact getEmpty(long id) {
        if (instance == null) {
            instance = new Contact();
        }
        instance.setId(id);
        return instance;
    }

    public Contact() {
    }

    /**
     * Reads the last used id, adds one and saves it back before setting fields, so the counter
     * advances only for a non-empty name. Example: a stored "7" gives id 8 and stores "8"; with
     * nothing stored the first contact gets 1. An empty name leaves id at 0 and the counter
     * untouched.
     */
    public Contact(String name, String phoneNumber, String email, String address, String urlPhoto) {

        String strIds = AtopediaDataStore.getInstance().getPreference("PREFS_CONTACTS_IDS");
        if (ValidationUtils.isNotEmpty(name)) {
            id = 1;
            if (ValidationUtils.isNotEmpty(strIds)) {
                id = Long.parseLong(strIds) + 1;
            }
            AtopediaDataStore.getInstance().savePreference("PREFS_CONTACTS_IDS", id + "");
        }

        this.name = name;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.address = address;
        this.urlPhoto = urlPhoto;
    }

    @Override
    public boolean equals(Object o) {
        // Two contacts with the same id are equal whatever their other fields hold, so all
        // contacts left at id 0 compare equal.
        return o != null && o instanceof Contact && this.id == ((Contact) o).getId();
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits of the id, which stays consistent with equals because
        // equal ids give equal hashes.
        return (int) id;
    }

    @Override
    public int compareTo(Contact o) {
        // A null other gives 1. Otherwise contacts order by name. If only this name is null, the
        // result is -1; if only the other name is null, the result stays 1.
        int ret = 1;
        if (o != null) {
            if (o.getName() == null && name == null) {
                ret = 0;
            } else if (o.getName() != null) {
                ret = name == null ? -1 : name.compareTo(o.getName());
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder strContact = new StringBuilder();
        strContact.append("Contact (").append(id).append(") ");
        strContact.append("[name] ").append(name).append(" ");
        strContact.append("[phone] ").append(phoneNumber).append(" ");
        strContact.append("[email] ").append(email).append(" ");
        strContact.append("[address] ").append(address).append(" ");
        strContact.append("[image] ").append(urlPhoto);
        return strContact.toString();
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setUrlPhoto(String urlPhoto) {
        this.urlPhoto = urlPhoto;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getUrlPhoto() {
        return urlPhoto;
    }
}
