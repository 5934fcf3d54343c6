/*
 * Copies a file into the chat media folder, creating the folder first when it is missing.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Puts a picked video into the chat's media folder under the message's file name, where the room
 * and the send queue find it (ChatUtils.chatDir).
 */
public final class MediaInserter {

    public void insert(File source, String fileName) throws IOException {
        File dir = new File(ChatUtils.chatDir);
        // Throws IOException when the folder is missing and can't be created.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        // A file of the same name is replaced and the source stays where it is; for example,
        // "abc.mp4" lands at chatDir/abc.mp4.
        Files.copy(source.toPath(), new File(dir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
