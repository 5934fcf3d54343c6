/*
 * Holds an attachment's name, shortcut file and file-name list, all read only. Each getter returns
 * null for a value never filled.
 */
package com.cyrotia.mtg.model.misc;

import java.util.List;

/** A named list of file names (an attachment), with the file shown as its shortcut. */
public class NamedList {

    private String name;
    private String fileShortcut;
    private List<String> list;

    public String getFileShortcut() {
        return fileShortcut;
    }

    public List<String> getList() {
        return list;
    }

    public String getName() {
        return name;
    }
}
