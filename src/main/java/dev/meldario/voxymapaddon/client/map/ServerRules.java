/*
 * Derives map restrictions from hidden formatting codes in server text. Each code is a word with a
 * section sign placed before every letter. apply scans a string for these codes and folds any
 * matches into an immutable Rules record; reset codes drop earlier flags first. syncConnection
 * resets the rules to NONE whenever the client's connection object changes, reapplies the current
 * server's MOTD and then runs the registered listeners. onSystemMessage layers system chat
 * messages on top of that, and the query methods read the current snapshot.
 */
package dev.meldario.voxymapaddon.client.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

public final class ServerRules {

    // Codes are matched as each letter prefixed with a section sign.
    private static String spell(String word) {
        // For example, "ab" becomes SECTION, 'a', SECTION, 'b'.
        StringBuilder out = new StringBuilder();
        for (char c : word.toCharArray()) out.append(SECTION).append(c);
        return out.toString();
    }
    private static final String XAERO_RESET = spell("resetxaero");
    private static final String XAERO_NO_MINIMAP = spell("nominimap");
    private static final String XAERO_FAIR_PLAY = spell("fairxaero");
    private static final String XAERO_MINIMAP_NETHER_FAIR = spell("xaerommnetherisfair");
    private static final String XAERO_WORLD_MAP_NETHER_FAIR = spell("xaerowmnetherisfair");
    private static final String VOXYMAP_RESET = spell("voxymapreset");
    private static final String VOXYMAP_NO_RADAR = spell("voxymapnoradar");
    private static final String VOXYMAP_NO_CAVES = spell("voxymapnocaves");
    private static final String VOXYMAP_NO_MINIMAP = spell("voxymapnominimap");
    /**
     * As a compile-time constant, SECTION is inlined, so spell sees the section sign even though
     * the spelled constants above are initialised first; if it were not a constant, spell would
     * insert char 0 instead.
     */
    private static final char SECTION = 0x00A7;

    private ServerRules() {}

    public enum Restriction {
        RADAR("screen.voxymapaddon.rules.radar"),
        CAVES("screen.voxymapaddon.rules.caves"),
        NETHER("screen.voxymapaddon.rules.nether"),
        MINIMAP("screen.voxymapaddon.rules.minimap");

        private final String translationKey;

        Restriction(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * fairPlay blocks the radar and cave maps; netherFair lifts the fair-play cave block in the
     * Nether only; the three no-flags each block one feature outright.
     */
    public record Rules(boolean fairPlay, boolean netherFair, boolean noMinimap, boolean noRadar, boolean noCaves) {
        public static final Rules NONE = new Rules(false, false, false, false, false);

        public boolean radarAllowed() {
            return !fairPlay && !noRadar;
        }

        public boolean caveMapsAllowed(boolean nether) {
            // For example, with fairPlay and netherFair both set, overworld caves are blocked and
            // Nether caves are allowed; noCaves blocks both regardless.
            return !noCaves && (!fairPlay || (nether && netherFair));
        }

        public boolean minimapAllowed() {
            return !noMinimap;
        }

        /**
         * True exactly when restrictions() would return a non-empty list, since it runs the same
         * four checks.
         */
        public boolean restricted() {
            return !radarAllowed()
                    || !caveMapsAllowed(false)
                    || !caveMapsAllowed(true)
                    || !minimapAllowed();
        }
    }

    /**
     * Each update replaces the whole record; restrictions copies it once so that all four checks
     * read the same snapshot.
     */
    private static volatile Rules rules = Rules.NONE;
    private static ClientPacketListener lastConnection;
    /**
     * Listeners are only ever added, and they run in registration order on every connection
     * change.
     */
    private static final List<Runnable> CONNECTION_LISTENERS = new ArrayList<>();

    public static Rules current() {
        return rules;
    }

    public static boolean radarAllowed() {
        return rules.radarAllowed();
    }

    public static boolean cavesAllowed() {
        return rules.caveMapsAllowed(false);
    }

    public static boolean cavesAllowed(boolean nether) {
        return rules.caveMapsAllowed(nether);
    }

    public static boolean minimapAllowed() {
        return rules.minimapAllowed();
    }

    public static List<Restriction> restrictions() {
        Rules snapshot = rules;
        List<Restriction> result = new ArrayList<>();
        if (!snapshot.radarAllowed()) result.add(Restriction.RADAR);
        if (!snapshot.caveMapsAllowed(false)) result.add(Restriction.CAVES);
        if (!snapshot.caveMapsAllowed(true)) result.add(Restriction.NETHER);
        if (!snapshot.minimapAllowed()) result.add(Restriction.MINIMAP);
        return result;
    }

    public static void onConnectionChange(Runnable listener) {
        CONNECTION_LISTENERS.add(listener);
    }

    public static void onSystemMessage(Component message) {
        if (message == null) return;
        // Syncing first means a message arriving on a new connection is applied after that
        // connection's reset, not wiped by the reset on the next tick.
        syncConnection(Minecraft.getInstance());
        rules = apply(rules, message.getString());
    }

    public static void tick(Minecraft minecraft) {
        syncConnection(minecraft);
    }

    private static void syncConnection(Minecraft minecraft) {
        ClientPacketListener connection = minecraft.getConnection();
        // This is a reference comparison, so an unchanged connection costs one check; a disconnect
        // to null also counts as a change and resets the rules to NONE.
        if (connection == lastConnection) return;
        lastConnection = connection;
        rules = Rules.NONE;
        if (connection != null) {
            ServerData server = minecraft.getCurrentServer();
            if (server != null && server.motd != null) {
                rules = apply(rules, server.motd.getString());
            }
        }
        for (Runnable listener : CONNECTION_LISTENERS) listener.run();
    }

    static Rules apply(Rules current, String text) {
        // Text without a section sign cannot hold any code, so the current rules are returned
        // unchanged.
        if (text == null || text.indexOf(SECTION) < 0) return current;
        Rules result = current;
        // A reset is applied before any other code in the same text, so a reset code and the
        // fair-play code together leave only fairPlay set, whatever their order in the text.
        if (text.contains(XAERO_RESET) || text.contains(VOXYMAP_RESET)) {
            result = Rules.NONE;
        }
        // Each flag is ORed with its previous value, so flags only accumulate; only a reset code
        // clears them.
        boolean fairPlay = result.fairPlay() || text.contains(XAERO_FAIR_PLAY);
        boolean netherFair = result.netherFair()
                || text.contains(XAERO_WORLD_MAP_NETHER_FAIR)
                || text.contains(XAERO_MINIMAP_NETHER_FAIR);
        boolean noMinimap = result.noMinimap()
                || text.contains(XAERO_NO_MINIMAP)
                || text.contains(VOXYMAP_NO_MINIMAP);
        boolean noRadar = result.noRadar() || text.contains(VOXYMAP_NO_RADAR);
        boolean noCaves = result.noCaves() || text.contains(VOXYMAP_NO_CAVES);
        return new Rules(fairPlay, netherFair, noMinimap, noRadar, noCaves);
    }
}
