package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.gui.WaypointIcons;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Projects waypoint pins into the world view.
 *
 * <p>Each pin is projected with the camera's own view-projection matrix, so it
 * appears where the waypoint is in the world.
 */
public final class WaypointLabels {

    /**
     * How close to the crosshair reads as "aimed at", in pixels. Screen
     * distance rather than a ray test against the world.
     */
    private static final double AIM_RADIUS_PIXELS = 48.0;

    /**
     * Nothing is labelled this close; it is a marker sitting in your face, not
     * something you navigate to.
     */
    private static final double MIN_DISTANCE_BLOCKS = 2.0;

    /** How far above the waypoint's position its pin is anchored. */
    private static final double ANCHOR_HEIGHT_BLOCKS = 1.0;

    /**
     * Distance in blocks past which a pin is projected by direction alone. The true distance is
     * still what fades, sorts and labels it.
     */
    private static final double PRECISION_DISTANCE = 1000.0;

    /**
     * How far past the screen edge a pin may sit before it is dropped,
     * as a fraction of the view-projection's -1..1 clip range.
     */
    private static final float SCREEN_MARGIN_NDC = 1.02F;

    /**
     * RGB only. The alpha is ORed in per frame from the label style and the fade.
     */
    private static final int LABEL_BACKGROUND_RGB = 0x030914;

    /** Height of a label with its distance line, in the label's own unscaled units. */
    private static final int LABEL_HEIGHT = 22;

    /**
     * Height when the distance line is hidden. The name row starts at y 3, so this leaves room for
     * one line of text.
     */
    private static final int LABEL_HEIGHT_NAME_ONLY = 13;

    /**
     * Labels fade over the last fifth of their range, so a pin dissolves
     * instead of vanishing.
     */
    private static final double FADE_START = 0.8;

    /**
     * How far up {@link VoxyMapSettings.WaypointLabelMode#ALWAYS} may climb a
     * column looking for a free row before it simply does not draw the label.
     */
    private static final int MAX_LABEL_LIFTS = 3;

    /**
     * Only the RGB part matters, because withAlpha replaces the alpha with the fade alpha.
     */
    private static final int NAME_COLOR = 0xFFFFFFFF;

    private static final int DISTANCE_COLOR = 0xFFB8C7D9;

    private WaypointLabels() {
    }

    /**
     * @param g
     *         the surface this draws on.
     */
    public static void extract(GuiGraphicsExtractor g, Minecraft minecraft) {
        VoxyMapSettings.WaypointLabelMode mode = VoxyMapSettings.waypointLabelMode();
        if (mode == VoxyMapSettings.WaypointLabelMode.OFF
            || !VoxyMapSettings.waypointsEnabled()
            || minecraft.level == null
            || minecraft.player == null
            || minecraft.gui.hud.isHidden()
            || VoxyMapCameraController.isActive()
            || MinimapRenderer.hiddenByScreen(minecraft)) {
            return;
        }
        String worldId = MinimapRenderer.currentWorldId(minecraft);
        if (worldId == null) {
            return;
        }

        // Waypoints carried over from another dimension carry that dimension's name. Local ones
        // carry null, which draws them at full strength and leaves their distance line without a
        // tag.
        List<Candidate> waypoints = new ArrayList<>();
        for (DimensionLinks.Foreign foreign : DimensionLinks.foreignWaypoints(minecraft)) {
            if (WaypointPrefs.shownOn(foreign.original().id(), WaypointDisplay.Surface.WORLD)) {
                waypoints.add(new Candidate(foreign.local(), dimensionName(foreign.source())));
            }
        }
        for (WaypointManager.Waypoint waypoint : WaypointManager.visibleForWorld(worldId, WaypointDisplay.Surface.WORLD)) {
            waypoints.add(new Candidate(waypoint, null));
        }
        if (waypoints.isEmpty()) {
            return;
        }

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        Matrix4f viewProjection = camera.getViewRotationProjectionMatrix(new Matrix4f());
        int range = VoxyMapSettings.waypointRange().blocks();
        Look look = new Look(
            VoxyMapSettings.waypointIconSize().pixels(),
            VoxyMapSettings.waypointLabelStyle(),
            VoxyMapSettings.waypointLabelScale().scale(),
            VoxyMapSettings.waypointDistanceShown());

        int sw = g.guiWidth();
        int sh = g.guiHeight();
        List<Projected> projected = new ArrayList<>();
        for (Candidate c : waypoints) {
            WaypointManager.Waypoint wp = c.waypoint();
            double dx = wp.x() - cameraPos.x;
            // The anchor lift applies to y only, so the distance is measured to the anchor point,
            // not to the waypoint itself.
            double dy = wp.y() + ANCHOR_HEIGHT_BLOCKS - cameraPos.y;
            double dz = wp.z() - cameraPos.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            float fade = fade(distance, range);
            // A pin at or past the range has a fade of 0 and is skipped. With a range of zero or
            // less the fade is always 1, so only the minimum distance applies.
            if (distance < MIN_DISTANCE_BLOCKS || fade <= 0.0f) {
                continue;
            }
            // Past PRECISION_DISTANCE, project a point on a sphere of that
            // radius in the same direction, keeping the float maths precise.
            double shrink = distance > PRECISION_DISTANCE ? PRECISION_DISTANCE / distance : 1.0;
            Vector4f clip = new Vector4f((float) (dx * shrink), (float) (dy * shrink), (float) (dz * shrink), 1.0f)
                .mul(viewProjection);
            // Points behind the camera, or nearly level with it, have a w at or near zero.
            // Dividing by that would mirror them onto the screen or blow them up.
            if (clip.w <= 0.05f) {
                continue;
            }
            float ndcX = clip.x / clip.w;
            float ndcY = clip.y / clip.w;
            if (Math.abs(ndcX) > SCREEN_MARGIN_NDC || Math.abs(ndcY) > SCREEN_MARGIN_NDC) {
                continue;
            }
            // NDC -1..1 maps to 0..width. Y is flipped because NDC y points up and GUI y points
            // down: with sh 240, ndcY 1 gives 0 (top) and ndcY -1 gives 240.
            projected.add(new Projected(wp,
                (ndcX + 1.0f) * 0.5f * sw,
                (1.0f - ndcY) * 0.5f * sh,
                distance,
                c.dimension(),
                fade));
        }
        if (projected.isEmpty()) {
            return;
        }
        // Far pins first, so near ones paint on top of them.
        projected.sort(Comparator.comparingDouble(Projected::distance).reversed());

        // Only in AIMING mode: the pin nearest the crosshair gets a label.
        Projected aimed = mode == VoxyMapSettings.WaypointLabelMode.AIMING
            ? aimedAt(projected, sw / 2.0, sh / 2.0, AIM_RADIUS_PIXELS)
            : null;
        Font font = minecraft.font;
        for (Projected p : projected) {
            // Waypoints carried over from another dimension are drawn dimmer.
            int alpha = p.dimension() == null ? 0xFF : WaypointIcons.OTHER_DIMENSION_ALPHA;
            // The fade scales the base alpha: 0x99 (153) at fade 0.5 gives 77.
            WaypointIcons.drawCentered(g, font, Math.round(p.x()), Math.round(p.y()),
                look.iconSize(), p.waypoint().color(), p.waypoint().initial(), Math.round(alpha * p.fade()));
        }

        if (mode == VoxyMapSettings.WaypointLabelMode.ALWAYS) {
            // Nearest claims each row first, so the labels that matter
            // least are the ones that lift out of the way.
            List<Projected> byPriority = new ArrayList<>(projected);
            // This is a copy, so the far-first order of projected is left as it is.
            byPriority.sort(Comparator.comparingDouble(Projected::distance));
            List<Box> placed = new ArrayList<>();
            for (Projected p : byPriority) {
                Box wanted = labelBox(font, p, sw, look);
                // Each step is one full label height plus 2 pixels. A 22-high label at scale 1
                // moves 24 at a time, at most 72 pixels up.
                Integer lift = liftToFit(placed, wanted, wanted.bottom() - wanted.top() + 2, MAX_LABEL_LIFTS);
                if (lift != null) {
                    Box box = wanted.lifted(lift);
                    placed.add(box);
                    drawLabel(g, font, p, box, look);
                }
            }
        }

        // After the loop, so the chosen one is drawn last and on top.
        if (aimed != null) {
            // Aimed is only set in AIMING mode, where no other labels are placed, so no lift is
            // needed.
            drawLabel(g, font, aimed, labelBox(font, aimed, sw, look), look);
        }
    }

    /**
     * Opacity of a pin: full up to {@link #FADE_START} of its range, then
     * falling linearly to zero at the range. A range of zero or less never fades.
     */
    static float fade(double distance, int range) {
        if (range <= 0) {
            return 1.0f;
        }
        // Example: range 500 starts fading at 400. At 450 the fade is 50 / 100 = 0.5, and past 500
        // it clamps to 0.
        double start = range * FADE_START;
        if (distance <= start) {
            return 1.0f;
        }
        return (float) Math.max(0.0, (range - distance) / (range - start));
    }

    /**
     * The pin nearest the crosshair within {@code radius} pixels, or
     * {@code null} when nothing is close. On a tie the later one in the list wins.
     */
    static Projected aimedAt(List<Projected> projected, double cx, double cy, double radius) {
        Projected best = null;
        // Squared distances are compared, so no square root is needed. A pin exactly on the radius
        // still counts. Because the list is sorted far first, a tie goes to the nearer waypoint.
        double bestDistance = radius * radius;
        for (Projected p : projected) {
            double dx = p.x() - cx;
            double dy = p.y() - cy;
            double d = dx * dx + dy * dy;
            if (d <= bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * The first {@code lift} (a multiple of {@code step}, at most
     * {@code maxLifts} times it) that puts {@code wanted} clear of every box in
     * {@code placed}, or {@code null} if none does.
     *
     * <p>Tried lowest first. A rejected label is dropped rather than drawn over
     * another.
     */
    static Integer liftToFit(List<Box> placed, Box wanted, int step, int maxLifts) {
        // Lift 0 is tried first, so maxLifts 3 means four positions.
        for (int lift = 0; lift <= maxLifts; lift++) {
            Box b = wanted.lifted(lift * step);
            boolean clear = true;
            for (Box other : placed) {
                if (other.overlaps(b)) {
                    clear = false;
                    break;
                }
            }
            if (clear) {
                return lift * step;
            }
        }
        return null;
    }

    private static String distanceLine(Projected p) {
        return p.dimension() == null
            ? distanceText(p.distance())
            : distanceText(p.distance()) + " · " + p.dimension();
    }

    /** Width of the whole label, in the label's own unscaled units. */
    private static int labelWidth(Font font, Projected p, Look look) {
        int w = font.width(p.waypoint().name());
        if (look.distanceShown()) {
            w = Math.max(w, font.width(distanceLine(p)));
        }
        // Four units of padding on each side of the centred text.
        return w + 8;
    }

    /** The label's box on screen, with the label scale applied. */
    private static Box labelBox(Font font, Projected p, int screenWidth, Look look) {
        // Rounded up, so the box is never smaller than the scaled label.
        int w = (int) Math.ceil(labelWidth(font, p, look) * look.scale());
        int h = (int) Math.ceil(look.labelHeight() * look.scale());
        int cx = Math.round(p.x());
        // The label is kept at least 2 pixels from each edge. One wider than the screen minus 4 is
        // pinned at left 2.
        int left = Math.max(2, Math.min(screenWidth - w - 2, cx - w / 2));
        // The label's bottom sits 3 pixels above the top of the icon.
        int bottom = Math.round(p.y()) - look.iconSize() / 2 - 3;
        return new Box(left, bottom - h, left + w, bottom);
    }

    /**
     * @param box where the label sits on screen; its width includes the scale, so
     *            the text is scaled to fit it rather than overrunning it.
     */
    private static void drawLabel(GuiGraphicsExtractor g, Font font, Projected p, Box box, Look look) {
        int alpha = Math.round(255 * p.fade());
        // Sized in unscaled text units: the matrix below scales them back out to
        // exactly `box`, so width/height here are what the fit was decided with.
        int width = labelWidth(font, p, look);
        int height = look.labelHeight();
        g.pose().pushMatrix();
        g.pose().translate(box.left(), box.top());
        g.pose().scale(look.scale(), look.scale());
        // The style's alpha is scaled by the fade: 200 at fade alpha 128 gives 100.
        int backgroundAlpha = look.style().backgroundAlpha() * alpha / 255;
        if (UiStyles.current().vanilla()) {
            // The player's own text background colour, not a constant.
            int plate = Minecraft.getInstance().options.getBackgroundColor(0.25f);
            // Keeps the option colour's own alpha, scaled by the fade.
            g.fill(0, 0, width, height, withAlpha(plate, (plate >>> 24) * alpha / 255));
        } else if (backgroundAlpha > 0) {
            g.fill(0, 0, width, height, (backgroundAlpha << 24) | LABEL_BACKGROUND_RGB);
        }
        // A one-unit underline in the waypoint's colour along the bottom row.
        g.fill(0, height - 1, width, height, (alpha << 24) | (p.waypoint().color() & 0xFFFFFF));
        g.centeredText(font, p.waypoint().name(), width / 2, 3, withAlpha(NAME_COLOR, alpha));

        if (look.distanceShown()) {
            // Y 12 is the second row, which is why LABEL_HEIGHT is 22.
            g.centeredText(font, distanceLine(p), width / 2, 12, withAlpha(DISTANCE_COLOR, alpha));
        }
        g.pose().popMatrix();
    }

    private static int withAlpha(int argb, int alpha) {
        // Alpha is expected to be 0..255. Every caller passes 255 times a fade in 0..1.
        return (alpha << 24) | (argb & 0xFFFFFF);
    }

    public static String dimensionName(WaypointText.Dimension dimension) {
        // The switch covers every constant. A null dimension throws.
        return Component.translatable("screen.voxymapaddon.waypoints.tag." + switch (dimension) {
            case OVERWORLD -> "from_overworld";
            case NETHER -> "from_nether";
            case END -> "from_end";
        }).getString();
    }

    public static String distanceText(double blocks) {
        // Below the kilometre threshold, the distance is rounded to whole blocks.
        return WaypointText.useKilometres(blocks)
            ? Component.translatable("overlay.voxymapaddon.waypoint.distance_km", WaypointText.kilometres(blocks)).getString()
            : Component.translatable("screen.voxymapaddon.waypoints.distance", Math.round(blocks)).getString();
    }

    /** The settings a frame labels its waypoints with, bundled so they travel as one. */
    private record Look(int iconSize, VoxyMapSettings.WaypointLabelStyle style, float scale, boolean distanceShown) {
        int labelHeight() {
            return distanceShown ? LABEL_HEIGHT : LABEL_HEIGHT_NAME_ONLY;
        }
    }

    private record Candidate(WaypointManager.Waypoint waypoint, String dimension) {
    }

    record Projected(WaypointManager.Waypoint waypoint, float x, float y, double distance, String dimension, float fade) {
        /**
         * No dimension and full opacity.
         */
        Projected(WaypointManager.Waypoint waypoint, float x, float y, double distance) {
            this(waypoint, x, y, distance, null, 1.0f);
        }
    }

    record Box(int left, int top, int right, int bottom) {
        boolean overlaps(Box other) {
            // Strict comparisons, so boxes that only share an edge do not overlap.
            return left < other.right && other.left < right && top < other.bottom && other.top < bottom;
        }

        Box lifted(int amount) {
            // Subtracting moves the box up, because screen y grows downward.
            return new Box(left, top - amount, right, bottom - amount);
        }
    }
}
