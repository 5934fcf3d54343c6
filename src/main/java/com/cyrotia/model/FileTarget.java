package com.cyrotia.model;

/** The device class a media file is made for. */
public enum FileTarget {
    PHONE, TABLET
}
