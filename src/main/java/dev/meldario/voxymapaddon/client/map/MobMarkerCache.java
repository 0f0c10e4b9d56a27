package dev.meldario.voxymapaddon.client.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * The radar's entities, taken once per client tick from the level and sorted into radar
 * categories. Players are drawn from the level directly and are not kept here.
 */
public final class MobMarkerCache {
    // replaced whole each tick, read by the renderers every frame
    private static volatile List<MobSnapshot> snapshot = List.of();

    private MobMarkerCache() {
    }

    /** Empty without a level or player, or while the server does not allow the radar. */
    public static void tick(Minecraft minecraft) {
        Player player = minecraft.player;
        if (minecraft.level == null || player == null || !ServerRules.radarAllowed()) {
            snapshot = List.of();
            return;
        }
        List<MobSnapshot> mobs = new ArrayList<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof Player || entity.isInvisibleTo(player)) {
                continue;
            }
            RadarCategory category = categoryOf(entity);
            if (category == null) {
                continue;
            }
            // Items are dots; only mobs get a face.
            MobHeadIcons.Face face = category.mob() ? MobHeadIcons.of(minecraft, entity) : null;
            mobs.add(new MobSnapshot(category, entity.xo, entity.yo, entity.zo,
                    entity.getX(), entity.getY(), entity.getZ(), face));
        }
        snapshot = List.copyOf(mobs);
    }

    /** The entities of the last tick; never null. */
    public static List<MobSnapshot> snapshot() {
        return snapshot;
    }

    /**
     * The radar category, or null for entities that are no radar marker (players, projectiles,
     * vehicles, armour stands...). Neutral wins over hostile for mobs that are both, such as
     * endermen. Called per entity and frame while the map camera is on, so it only tests types.
     */
    public static RadarCategory categoryOf(Entity entity) {
        if (entity instanceof ItemEntity) {
            return RadarCategory.ITEMS;
        }
        if (entity instanceof NeutralMob) {
            return RadarCategory.NEUTRAL;
        }
        if (entity instanceof Enemy) {
            return RadarCategory.HOSTILE;
        }
        return entity instanceof Mob ? RadarCategory.PASSIVE : null;
    }

    /** One entity at the previous and the current tick; face is null when it has no head icon. */
    public record MobSnapshot(RadarCategory category, double xo, double yo, double zo, double x, double y, double z,
                              MobHeadIcons.Face face) {
        /** {x, y, z} between the previous and the current tick. */
        public double[] positionAt(float partialTick) {
            return new double[]{Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y),
                    Mth.lerp(partialTick, zo, z)};
        }
    }
}
