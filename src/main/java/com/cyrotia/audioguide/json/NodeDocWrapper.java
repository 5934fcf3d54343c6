/*
 * Node extended with a snapshot list that only its getter exposes; nothing here sets it, so it
 * stays null unless filled from outside this class.
 */
package com.cyrotia.audioguide.json;

import com.cyrotia.mtg.model.hotel.Node;

import java.util.List;

/** A node as its content document holds it: the node with its snapshots ([mobile, tablet] image pairs). */
public class NodeDocWrapper extends Node {

    private List<String[]> snapshots;

    public List<String[]> getSnapshots() {
        return snapshots;
    }
}
