/*
 * Builds a TaskGraph from "name<-dep,dep" strings and checks getTopologicalSortList, isDAGraph,
 * and getTopologicallys, which returns a node followed by the nodes that depend on it.
 */
package kd.taxc.tccit.business.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The year graph's order: dependencies first, ties by name, unknown names ignored, cycles broken. */
class TaskGraphTest {
    /**
     * Nodes are created in first-mention order into a LinkedHashMap. A name that only appears as a
     * dependency, such as X, is never added as a node.
     */
    private static TaskGraph graph(String... edges) {
        Map<String, NodeTask> nodes = new LinkedHashMap<>();
        for (String e : edges) {
            String[] p = e.split("<-");
            NodeTask n = nodes.computeIfAbsent(p[0], NodeTask::new);
            if (p.length > 1) {
                Arrays.stream(p[1].split(",")).forEach(n::addDependence);
            }
        }
        TaskGraph g = new TaskGraph();
        g.parseNodeTasksToGraph(nodes);
        return g;
    }

    @Test
    void dependenciesComeFirst() {
        TaskGraph g = graph("E<-X", "C<-B", "D", "B<-A", "A");
        // X is not a node, so E has no dependency left and sorts by name after D.
        assertEquals(List.of("A", "B", "C", "D", "E"), g.getTopologicalSortList());
        assertTrue(g.isDAGraph());
        assertEquals(List.of("B", "C"), g.getTopologicallys(new NodeTask("B")));
        // A name with no node gives an empty list instead of throwing.
        assertEquals(List.of(), g.getTopologicallys(new NodeTask("X")));
    }

    @Test
    void cycleIsBrokenAndEveryNodeKept() {
        TaskGraph g = graph("Hz<-Fz,Yh", "Fz<-Hz", "Sejs<-Hz", "Yh");
        // Hz and Fz depend on each other. The cycle is broken rather than rejected, and all four
        // nodes stay in the order.
        assertEquals(List.of("Yh", "Fz", "Hz", "Sejs"), g.getTopologicalSortList());
        assertFalse(g.isDAGraph());
        assertEquals(List.of("Hz", "Fz", "Sejs"), g.getTopologicallys(new NodeTask("Hz")));
    }
}
