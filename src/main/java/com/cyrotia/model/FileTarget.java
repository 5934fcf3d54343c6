package com.cyrotia.model;

/** The target a media file is made for; callers only use it as a map key. */
public enum FileTarget {
}
