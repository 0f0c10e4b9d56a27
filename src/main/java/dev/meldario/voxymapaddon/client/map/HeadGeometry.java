package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Vector3f;

/**
 * Captures a model's head quads at the parts' default pose: the head part and a
 * few root-level facial parts are visited, and only front-facing polygons with
 * at least four vertices are kept. The largest front face of the head's own box
 * is the main face; its texture gradient decides whether the icon is flipped
 * along x and/or y.
 */
final class HeadGeometry {
    private static final String HEAD = "head";
    // root-level facial parts that are visited alongside the head
    private static final List<String> FACE_EXTRAS =
            List.of("hat", "beak", "red_thing", "nose", "snout", "jaw", "mouth",
                    "horns", "left_horn", "right_horn");
    // polygons whose transformed normal has a z above this do not face the front
    private static final float FRONT_NORMAL = -0.5F;

    private HeadGeometry() {
    }

    record RawVertex(float x, float y, float z, float u, float v) {
    }

    static List<HeadIconComposer.Quad> capture(Model<?> model) {
        ModelPart root = model.root();
        if (!root.hasChild(HEAD)) return List.of();
        ModelPart head = root.getChild(HEAD);

        // parts already inside the head subtree are visited with the head
        Set<ModelPart> headParts = Collections.newSetFromMap(new IdentityHashMap<>());
        // Identity set: an extra counts as already visited only when it is the same object as a
        // part in the head subtree.
        headParts.addAll(head.getAllParts());
        List<ModelPart> parts = new ArrayList<>();
        parts.add(head);
        for (String name : FACE_EXTRAS) {
            if (root.hasChild(name)) {
                ModelPart extra = root.getChild(name);
                if (!headParts.contains(extra)) parts.add(extra); // shared references must not double-visit
            }
        }

        List<RawVertex[]> faces = new ArrayList<>();
        // One-element arrays let the visitor lambda update the main-face index and area, since
        // captured locals must be effectively final.
        int[] mainIndex = {-1};
        float[] mainArea = {0};
        for (ModelPart part : parts) {
            List<ModelPart> all = part.getAllParts();
            List<PartPose> saved = new ArrayList<>(all.size());
            for (ModelPart child : all) {
                saved.add(child.storePose());
                child.resetPose(); // capture at the default pose; restored afterwards
            }
            try {
                boolean isHead = part == head;
                part.visit(new PoseStack(), (pose, path, index, cube) -> {
                    for (ModelPart.Polygon polygon : cube.polygons) {
                        Vector3f normal = pose.transformNormal(polygon.normal(), new Vector3f());
                        if (normal.z() > FRONT_NORMAL) continue;
                        ModelPart.Vertex[] vs = polygon.vertices();
                        // Only the first four vertices are read later, by quad and
                        // textureGradient, so polygons with fewer are dropped.
                        if (vs.length < 4) continue;
                        RawVertex[] face = new RawVertex[vs.length];
                        for (int i = 0; i < vs.length; i++) {
                            Vector3f p = pose.pose().transformPosition(vs[i].worldX(), vs[i].worldY(), vs[i].worldZ(), new Vector3f());
                            face[i] = new RawVertex(p.x(), p.y(), p.z(), vs[i].u(), vs[i].v());
                        }
                        float area = area(face);
                        // An empty path means the cube belongs to the head part itself rather than
                        // a child; the strict comparison keeps the first of equally large faces as
                        // main.
                        if (isHead && path.isEmpty() && area > mainArea[0]) {
                            mainArea[0] = area;
                            // This is the index the face receives in faces just below.
                            mainIndex[0] = faces.size();
                        }
                        faces.add(face);
                    }
                });
            } finally {
                // Restoring in finally leaves every part in its previous pose even when the visit
                // throws.
                for (int i = 0; i < all.size(); i++) all.get(i).loadPose(saved.get(i));
            }
        }
        return toQuads(faces, mainIndex[0]);
    }

    // The flip decision is made once, on the main face, and applied to every face;
    // the main face comes first in the result.
    static List<HeadIconComposer.Quad> toQuads(List<RawVertex[]> faces, int mainIndex) {
        if (mainIndex < 0 || mainIndex >= faces.size()) return List.of(); // a head without a front face icons nothing
        RawVertex[] main = faces.get(mainIndex);
        double[] gradient = textureGradient(main);
        // A negative gradient means the texture coordinate falls as position grows, and negating
        // that axis makes u grow with x and v with y. Example: x going from 0 to 8 while u goes
        // from 0.5 to 0.25 sets flipX.
        boolean flipX = gradient[0] < 0;
        boolean flipY = gradient[1] < 0;

        List<HeadIconComposer.Quad> out = new ArrayList<>(faces.size());
        // The main face goes first so the composer takes its scale from it.
        out.add(quad(main, flipX, flipY));
        for (int i = 0; i < faces.size(); i++) {
            if (i != mainIndex) out.add(quad(faces.get(i), flipX, flipY));
        }
        return out;
    }

    /** Change in u per unit of x and in v per unit of y on the face's plane; {1, 1} for a degenerate face. */
    static double[] textureGradient(RawVertex[] face) {
        double e1x = face[1].x() - face[0].x(), e1y = face[1].y() - face[0].y();
        double e2x = face[3].x() - face[0].x(), e2y = face[3].y() - face[0].y();
        // Cramer's rule on the edges from vertex 0 to vertices 1 and 3. Example: edges (8, 0) and
        // (0, 8) with du1 = dv2 = 0.125 give det 64 and a gradient of {1/64, 1/64}.
        double det = e1x * e2y - e1y * e2x;
        // A near-zero determinant means neither axis is flipped.
        if (Math.abs(det) < 1e-12) return new double[]{1, 1};
        double du1 = face[1].u() - face[0].u(), du2 = face[3].u() - face[0].u();
        double dv1 = face[1].v() - face[0].v(), dv2 = face[3].v() - face[0].v();
        double du_dx = (du1 * e2y - du2 * e1y) / det;
        double dv_dy = (dv2 * e1x - dv1 * e2x) / det;
        return new double[]{du_dx, dv_dy};
    }

    private static HeadIconComposer.Quad quad(RawVertex[] face, boolean flipX, boolean flipY) {
        float[] xs = new float[4], ys = new float[4], us = new float[4], vs = new float[4];
        float depth = 0;
        for (int i = 0; i < 4; i++) {
            RawVertex v = face[i];
            xs[i] = flipX ? -v.x() : v.x();
            ys[i] = flipY ? -v.y() : v.y();
            us[i] = v.u();
            vs[i] = v.v();
            // Depth is the mean z and decides the draw order.
            depth += v.z();
        }
        return new HeadIconComposer.Quad(xs, ys, us, vs, depth / 4);
    }

    private static float area(RawVertex[] face) {
        float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (RawVertex v : face) {
            minX = Math.min(minX, v.x());
            maxX = Math.max(maxX, v.x());
            minY = Math.min(minY, v.y());
            maxY = Math.max(maxY, v.y());
        }
        // This is the bounding-box area in x and y, not the polygon's exact area.
        return (maxX - minX) * (maxY - minY);
    }
}
