/*
 * parseNodeTasksToGraph builds the dependency map from the NodeTasks and sorts it at once, and
 * both getters then read that cached state. Until the first parse the order is empty and every
 * node is unknown. Each parse clears and rebuilds everything, so a later call replaces the earlier
 * graph entirely.
 */
package kd.taxc.tccit.business.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The dependency graph of the year run's sheets, with edges from a sheet to the sheets that read
 * it. The topological order puts every sheet after the sheets it depends on (Kahn's algorithm,
 * ties taken by name so the order does not depend on map order). Dependencies on names that are
 * not nodes are ignored. The sheets may hold cycles (Hznsqy and Fzjg read each other): when no
 * sheet is free, the one with the fewest unmet dependencies (then by name) goes next, so every
 * node still appears exactly once.
 */
public class TaskGraph {

    private static final Log LOGGER = LogFactory.getLog(TaskGraph.class);

    /** node -> its dependencies that are nodes, by name. */
    private final Map<String, Set<String>> dependencies = new TreeMap<>();
    /**
     * Result of the last sort; empty before the first parse.
     */
    private List<String> order = Collections.emptyList();
    /**
     * sort sets this to false when any node has to be taken while it still has unmet dependencies.
     */
    private boolean dag = true;

    public synchronized void parseNodeTasksToGraph(Map<String, NodeTask> nodeTaskMap) {
        dependencies.clear();
        // Every node is registered first, so the filter below can drop names that are not nodes
        // whatever the map's order.
        nodeTaskMap.keySet().forEach(id -> dependencies.put(id, new LinkedHashSet<>()));
        nodeTaskMap.forEach((id, node) -> node.getDependences().stream().filter(dependencies::containsKey)
                .forEach(d -> dependencies.get(id).add(d)));
        sort();
    }

    private void sort() {
        List<String> sorted = new ArrayList<>();
        Set<String> done = new HashSet<>();
        dag = true;
        // Each pass places exactly one node, so the loop runs once per node, and get() always
        // finds a node while some remain.
        while (sorted.size() < dependencies.size()) {
            String next = dependencies.keySet().stream().filter(n -> !done.contains(n))
                    .min(Comparator.comparingLong((String n) -> unmet(n, done)).thenComparing(n -> n)).get();
            if (unmet(next, done) > 0) {
                dag = false;
                LOGGER.warn("TaskGraph: cycle broken at {} (waiting for {})", next, dependencies.get(next));
            }
            sorted.add(next);
            done.add(next);
        }
        order = Collections.unmodifiableList(sorted);
    }

    /**
     * Counts the node's dependencies that are not yet placed.
     */
    private long unmet(String node, Set<String> done) {
        return dependencies.get(node).stream().filter(d -> !done.contains(d)).count();
    }

    /** Every node, each after the nodes it depends on (cycles broken as described above). */
    public List<String> getTopologicalSortList() {
        return order;
    }

    /**
     * The node and every node that depends on it, directly or through others, in topological
     * order: what must be recalculated after the node's data changed. Empty for an unknown node.
     */
    public List<String> getTopologicallys(NodeTask nodeTask) {
        if (nodeTask == null || !dependencies.containsKey(nodeTask.getId())) {
            return new ArrayList<>();
        }
        // Grows the set to a fixed point: a node that depends on any affected node joins it, and
        // passes repeat until one adds nothing.
        Set<String> affected = new HashSet<>(Collections.singleton(nodeTask.getId()));
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Map.Entry<String, Set<String>> e : dependencies.entrySet()) {
                if (!affected.contains(e.getKey()) && e.getValue().stream().anyMatch(affected::contains)) {
                    // add returns true here because the key was checked to be absent, so any
                    // addition forces another pass.
                    grown = affected.add(e.getKey());
                }
            }
        }
        // The cached full order gives the result its order.
        List<String> result = order.stream().filter(affected::contains).collect(Collectors.toList());
        // In a cycle the edited node may sort after a node that reads it; it still runs first.
        result.remove(nodeTask.getId());
        result.add(0, nodeTask.getId());
        return result;
    }

    /** True when the graph has no cycle. */
    public boolean isDAGraph() {
        return dag;
    }

    public void printAllDependentOn() {
        // One line per node with its dependencies, in name order because the map is a TreeMap.
        dependencies.forEach((node, deps) -> LOGGER.info("{} <- {}", node, deps));
    }
}
