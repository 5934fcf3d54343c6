/*
 * Resolves a ResourceType and a name to a file descriptor, a stream or a Uri. The stream variants
 * differ only by an ordered flag or a target ImageView. All methods but getUri declare IOException
 * for a resource that can't be opened.
 */
package com.cyrotia.audioguide.data.providers;

import android.net.Uri;
import android.widget.ImageView;

import com.cyrotia.audioguide.data.ResourceType;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/** A source of the app's resources (images, audio, documents) by type and name. */
public interface IResourceAccessProvider {

    FileDescriptor getFileDescriptor(ResourceType type, String assetName) throws IOException;

    InputStream getInputStream(ResourceType type, String assetName, boolean ordered) throws IOException;

    InputStream getInputStream(ResourceType type, String assetName) throws IOException;

    InputStream getInputStream(ResourceType type, String assetName, ImageView imageView) throws IOException;

    Uri getUri(ResourceType type, String assetName);
}
