/*
 * Holds one node id and its dependency ids for TaskGraph, which keeps only the dependencies that
 * are themselves nodes.
 */
package kd.taxc.tccit.business.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the year run's graph: a sheet (by its plug-in's simple class name) and the names of
 * the sheets it reads, which must run before it.
 */
public class NodeTask {

    private final String id;
    /**
     * Kept in insertion order, with no duplicates and no null.
     */
    private final List<String> dependences = new ArrayList<>();

    public NodeTask(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Adds a sheet this one depends on; a repeated or self dependency is ignored. */
    public void addDependence(String nodeId) {
        if (nodeId != null && !nodeId.equals(id) && !dependences.contains(nodeId)) {
            dependences.add(nodeId);
        }
    }

    public List<String> getDependences() {
        // Returns the live list itself, so changes made through it reach this node.
        return dependences;
    }
}
