package dev.meldario.voxymapaddon.client.bobby;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * Remembers which Bobby regions have already been imported into Voxy.
 *
 * <p>This is a ledger per world with one key per region (path and modification time), so new and
 * touched regions show up among the old ones.
 *
 * <p>An older {@code bobby-import.properties} that names the world counts every region modified
 * up to that file's own timestamp as already imported.
 */
final class ImportLedger {
    private ImportLedger() {
    }

    /**
     * One ledger file per world under voxymapaddon in the game directory.
     */
    private static Path file(Minecraft mc, WorldId world) {
        return mc.gameDirectory.toPath().resolve("voxymapaddon")
                .resolve("bobby-import-" + world.getWorldId() + ".txt");
    }

    /**
     * The modification time is part of the key, so a rewritten region file gets a new key and is
     * pending again. Its old line stays in the file.
     */
    private static String key(BobbySource.RegionFile f) {
        return f.path().toString() + "\t" + f.modified();
    }

    private static long legacySince(Minecraft mc, WorldId world) {
        Path legacy = mc.gameDirectory.toPath().resolve("voxymapaddon").resolve("bobby-import.properties");
        if (!Files.isRegularFile(legacy)) {
            return 0L;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(legacy)) {
            p.load(in);
            // Only trust it if it also recorded this world, so merely looking up a world never
            // invents a watermark for it.
            if (p.getProperty(world.getWorldId()) == null) {
                return 0L;
            }
            // The legacy file's own modification time in milliseconds becomes the watermark
            // compared against region.modified().
            return Files.getLastModifiedTime(legacy).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /** Regions of {@code all} that are not in Voxy yet: unknown region files and touched ones. */
    static List<BobbySource.RegionFile> pending(Minecraft mc, WorldId world, Iterable<BobbySource.RegionFile> all) {
        Set<String> done = new HashSet<>();
        Path f = file(mc, world);
        if (Files.isRegularFile(f)) {
            // An unreadable ledger keeps whatever lines were read before the error. Everything
            // else is treated as pending.
            try (BufferedReader reader = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    done.add(line);
                }
            } catch (IOException ignored) {
            }
        }
        long legacy = legacySince(mc, world);
        List<BobbySource.RegionFile> result = new ArrayList<>();
        for (BobbySource.RegionFile region : all) {
            // A region modified exactly at the watermark counts as imported.
            if (!done.contains(key(region)) && region.modified() > legacy) {
                result.add(region);
            }
        }
        return result;
    }

    /** Note these regions as imported. Write errors are ignored. */
    static void record(Minecraft mc, WorldId world, List<BobbySource.RegionFile> files) {
        Path f = file(mc, world);
        try {
            Files.createDirectories(f.getParent());
            List<String> lines = new ArrayList<>(files.size());
            for (BobbySource.RegionFile region : files) {
                lines.add(key(region));
            }
            // Append only. Lines written again for the same key do no harm, because they are read
            // into a set.
            Files.write(f, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}
