package com.cyrotia.model;

/** An image of a partner (logo, background); callers only hold it. */
public class ImageFile {
}
