/*
 * Groups markers whose labels would collide into clusters, each anchored at the rounded mean of
 * its members' positions. A breadth-first walk from each unvisited marker pulls in every unvisited
 * marker that overlaps one already in the group. Chains therefore join: A overlapping B and B
 * overlapping C puts all three together. Clusters come out in order of lowest marker index,
 * holding immutable index lists.
 */
package dev.meldario.voxymapaddon.client.gui;

import java.util.ArrayList;
import java.util.List;

final class PlayerMarkerClusterer {
    private PlayerMarkerClusterer() {
    }

    static List<Cluster> cluster(List<Marker> markers, int minimumXDistance, int yDistance,
                                 int labelGap) {
        List<Cluster> clusters = new ArrayList<>();
        boolean[] visited = new boolean[markers.size()];
        for (int root = 0; root < markers.size(); root++) {
            if (visited[root]) {
                continue;
            }

            List<Integer> members = new ArrayList<>();
            List<Integer> pending = new ArrayList<>();
            pending.add(root);
            visited[root] = true;

            // pending grows while it is iterated and acts as the queue; visited is set on enqueue,
            // so no marker joins twice.
            for (int pendingIndex = 0; pendingIndex < pending.size(); pendingIndex++) {
                Integer memberIndex = pending.get(pendingIndex);
                Marker current = markers.get(memberIndex);
                members.add(memberIndex);

                for (int candidate = 0; candidate < markers.size(); candidate++) {
                    if (visited[candidate]) {
                        continue;
                    }

                    Marker other = markers.get(candidate);
                    if (overlaps(current, other, minimumXDistance, yDistance, labelGap)) {
                        visited[candidate] = true;
                        pending.add(candidate);
                    }
                }
            }

            // The sums are long so that many large coordinates don't overflow before averaging.
            long sumX = 0L;
            long sumY = 0L;
            for (Integer memberIndex : members) {
                sumX += markers.get(memberIndex).x;
                sumY += markers.get(memberIndex).y;
            }
            clusters.add(new Cluster(
                    List.copyOf(members),
                    Math.round((float) sumX / members.size()),
                    Math.round((float) sumY / members.size())));
        }
        return List.copyOf(clusters);
    }

    /**
     * Widths 41 and 30 with a gap of 4 give 71 / 2 + 4 = 39, which beats a minimum of 20.
     */
    private static boolean overlaps(Marker left, Marker right, int minimumXDistance,
                                    int yDistance, int labelGap) {
        // Labels overlap when their centres are closer than half their combined width plus a gap.
        int xThreshold = Math.max(minimumXDistance, (left.labelWidth + right.labelWidth) / 2 + labelGap);
        return Math.abs(left.x - right.x) <= xThreshold
                && Math.abs(left.y - right.y) <= yDistance;
    }

    record Marker(int x, int y, int labelWidth) {
    }

    record Cluster(List<Integer> memberIndexes, int anchorX, int anchorY) {
    }
}
