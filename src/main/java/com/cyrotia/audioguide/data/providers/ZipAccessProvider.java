/*
 * Opens the app's main expansion (OBB) archive from external storage as a zip and serves asset
 * files from inside it. The constructor builds the expected archive path from the version code and
 * package name, then stores the opened archive in zipFile, which each lookup method reads. Each
 * lookup maps a resource type and asset name to the entry path assets/ + sub-path + name inside
 * the archive.
 */
package com.cyrotia.audioguide.data.providers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.ResourceType;

import expansion.ObbPaths;
import expansion.ZipArchive;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ZipAccessProvider implements IResourceAccessProvider {

    /**
     * Stays null when external storage is not mounted or no matching archive file is found.
     */
    public ZipArchive zipFile;


    public ZipAccessProvider(Context context) throws IOException {
        int version1 = AGApplication.getVersionCode();
        String obbDir = ObbPaths.BASE_DIR;

        String obbPackage = context.getPackageName();
        Vector<String> files = new Vector<String>(2);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            // The three parts are joined with no separator added here.
            File main = new File(file.toString() + obbDir + obbPackage);
            if (main.exists() && version1 > 0) {
                // For version code 12 and package p this yields main.12.p.obb inside that folder.
                String fileName = main + File.separator + "main." + version1 + "." + obbPackage + ".obb";
                File f = new File(fileName);
                if (f.isFile()) {
                    files.add(fileName);
                }
            }
        }

        int filesLen = files.size();
        String[] strArr = new String[filesLen];
        files.toArray(strArr);


        ZipArchive zipFile = null;
        // The first path opens the archive and any further ones are added to it; here at most one
        // path is collected.
        for (int i = 0; i < filesLen; i++) {
            String ip = strArr[i];
            if (zipFile == null) {
                zipFile = new ZipArchive(ip);
            } else {
                zipFile.addArchive(ip);
            }
        }

        this.zipFile = zipFile;
    }

    @Override
    public FileDescriptor getFileDescriptor(ResourceType type, String assetName) throws IOException {
        // A sub-path of audio/ and name a.mp3 give assets/audio/a.mp3; an absent entry yields null
        // instead of opening anything.
        String fileName = "assets/" + type.getSubPath() + assetName;
        ZipArchive.ZipEntry entry = zipFile.entries.get(fileName);
        return entry != null ? entry.open().getFileDescriptor() : null;
    }

    @Override
    public InputStream getInputStream(ResourceType type, String assetName, boolean ordered) throws IOException {
        String fileName = "assets/" + type.getSubPath() + assetName;
        return zipFile.openStream(fileName);
    }

    @Override
    public InputStream getInputStream(ResourceType type, String assetName) throws IOException {
        String fileName = "assets/" + type.getSubPath() + assetName;
        return zipFile.openStream(fileName);
    }

    @Override
    public InputStream getInputStream(ResourceType type, String assetName, ImageView imageView) throws IOException {
        return getInputStream(type, assetName);
    }

    @Override
    public Uri getUri(ResourceType type, String assetName) {
        return null;
    }
}
