package com.cyrotia.mtg.model.misc;

/** One entry of the user's partner download history; callers only pass it on. */
public class DownloadPartnerInfo {
}
