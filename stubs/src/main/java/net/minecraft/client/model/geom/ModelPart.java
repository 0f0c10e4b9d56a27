// Stand-in for net.minecraft.client.model.geom.ModelPart: a posed part with textured box cubes and named children.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** Sets the pose that resetPose returns to, and takes it now. */
    public void setInitialPose(PartPose pose) {
        initialPose = pose;
        loadPose(pose);
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** This part and every part below it, parents first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        collect(out);
        return out;
    }

    private void collect(List<ModelPart> out) {
        out.add(this);
        for (ModelPart child : children.values()) child.collect(out);
    }

    /** Moves and turns the pose stack by this part's pose (offset in pixels, rotation Z, Y, X). */
    private void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    /** Calls the visitor for every cube of this part and its children, with the posed matrix; path is "" here, "a/b" below. */
    public void visit(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (int i = 0; i < cubes.size(); i++) visitor.visitCube(poseStack.last(), path, i, cubes.get(i));
        for (Map.Entry<String, ModelPart> child : children.entrySet()) {
            child.getValue().visit(poseStack, visitor, path.isEmpty() ? child.getKey() : path + "/" + child.getKey());
        }
        poseStack.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visitCube(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box in pixels with its six faces textured by the usual box layout from (texU, texV). */
    public static final class Cube {
        public final Polygon[] polygons;

        public Cube(int texU, int texV, float minX, float minY, float minZ, float width, float height, float depth,
                float texWidth, float texHeight) {
            float x0 = minX, y0 = minY, z0 = minZ;
            float x1 = minX + width, y1 = minY + height, z1 = minZ + depth;
            float u0 = texU, u1 = texU + depth, u2 = u1 + width, u3 = u2 + depth, u4 = u3 + width;
            float v0 = texV, v1 = texV + depth, v2 = v1 + height;
            Vector3f p000 = new Vector3f(x0, y0, z0), p100 = new Vector3f(x1, y0, z0);
            Vector3f p110 = new Vector3f(x1, y1, z0), p010 = new Vector3f(x0, y1, z0);
            Vector3f p001 = new Vector3f(x0, y0, z1), p101 = new Vector3f(x1, y0, z1);
            Vector3f p111 = new Vector3f(x1, y1, z1), p011 = new Vector3f(x0, y1, z1);
            polygons = new Polygon[] {
                    face(p101, p001, p000, p100, u1, v0, u2, v1, 0, -1, 0, texWidth, texHeight),
                    face(p110, p010, p011, p111, u2, v0, u3, v1, 0, 1, 0, texWidth, texHeight),
                    face(p000, p001, p011, p010, u0, v1, u1, v2, -1, 0, 0, texWidth, texHeight),
                    face(p100, p000, p010, p110, u1, v1, u2, v2, 0, 0, -1, texWidth, texHeight),
                    face(p101, p100, p110, p111, u2, v1, u3, v2, 1, 0, 0, texWidth, texHeight),
                    face(p001, p101, p111, p011, u3, v1, u4, v2, 0, 0, 1, texWidth, texHeight)
            };
        }

        /** Corners a, b, c, d take texture corners (uMax, vMin), (uMin, vMin), (uMin, vMax), (uMax, vMax). */
        private static Polygon face(Vector3f a, Vector3f b, Vector3f c, Vector3f d, float uMin, float vMin, float uMax,
                float vMax, float nx, float ny, float nz, float texWidth, float texHeight) {
            float ua = uMax / texWidth, ub = uMin / texWidth, va = vMin / texHeight, vc = vMax / texHeight;
            return new Polygon(new Vertex[] {
                    new Vertex(a, ua, va), new Vertex(b, ub, va), new Vertex(c, ub, vc), new Vertex(d, ua, vc)
            }, new Vector3f(nx, ny, nz));
        }
    }

    /** One face of a cube: its corners and its outward normal in part space. */
    public record Polygon(Vertex[] vertices, Vector3fc normal) {
    }

    /** A face corner: position in pixels and texture coordinates (0..1). */
    public record Vertex(Vector3fc pos, float u, float v) {
        public float worldX() {
            return pos.x() / 16.0F;
        }

        public float worldY() {
            return pos.y() / 16.0F;
        }

        public float worldZ() {
            return pos.z() / 16.0F;
        }
    }
}
