package com.cyrotia.audioguide.data.download;

/** A download of the app's content; its text names the file, its description and its state (e.g. FINISHED). */
public interface IDownload extends IDownloadInfo {
}
