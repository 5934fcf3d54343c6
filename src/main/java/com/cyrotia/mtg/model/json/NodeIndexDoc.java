/*
 * Wraps the per-node index map, keyed by node id and null until assigned.
 */
package com.cyrotia.mtg.model.json;

import com.cyrotia.mtg.model.misc.NodeIndex;

import java.util.Map;

/** The index of the points filed under each node, by node id. */
public class NodeIndexDoc {

    public Map<String, NodeIndex> nodeIndex;
}
