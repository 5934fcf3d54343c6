/*
 * Exposes only the system download id, the value that DownloadManager.remove takes.
 */
package com.cyrotia.audioguide.data.download;

/** A download known to the system's download manager, by its id there. */
public interface IDownloadInfo {
    long getId();
}
