// Stand-in for net.minecraft.world.entity.Entity: a thing in the world with a position, rotation, motion and identity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    /** Position and yaw at the previous tick, for interpolation. */
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;

    private final EntityType<?> type;
    private final UUID uuid;
    private double x;
    private double y;
    private double z;
    /** Yaw in degrees: 0 faces south (+Z), 90 west. */
    private float yRot;
    /** Pitch in degrees: positive looks down. */
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean invisible;
    private Entity vehicle;

    protected Entity(EntityType<?> type, UUID uuid) {
        this.type = type;
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(type.toString());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The yaw interpolated between the previous tick and this one. */
    public float getViewYRot(float partialTick) {
        return yRotO + partialTick * (yRot - yRotO);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + type.eyeHeight, z);
    }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        return direction(xRot, getViewYRot(partialTick));
    }

    /** The unit vector pointing up out of the top of the entity's head. */
    public Vec3 getUpVector(float partialTick) {
        return direction(xRot - 90.0F, getViewYRot(partialTick));
    }

    private static Vec3 direction(float pitch, float yaw) {
        double p = Math.toRadians(pitch);
        double w = Math.toRadians(yaw);
        return new Vec3(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public AABB getBoundingBox() {
        double half = type.width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.height, z + half);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public boolean isInvisible() {
        return invisible;
    }

    /** Invisible entities are hidden from everyone but spectators. */
    public boolean isInvisibleTo(Player viewer) {
        return isInvisible() && !viewer.isSpectator();
    }

    public boolean isSpectator() {
        return false;
    }

    /** What the entity rides, or null. */
    public Entity getVehicle() {
        return vehicle;
    }
}
