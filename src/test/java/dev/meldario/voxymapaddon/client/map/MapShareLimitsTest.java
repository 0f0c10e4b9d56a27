/*
 * Tests the limits used by map sharing. Block coordinates are snapped to section bounds.
 * Validators throw IOException on out-of-range counts, lengths, sizes, indices and coordinates. A
 * stream wrapper fails once more bytes than allowed are read.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class MapShareLimitsTest {

    @Test
    void boundsSnapBlocksToSectionsInEitherCornerOrder() {
        // With 32-block sections, x 31.9 and -1 fall in sections 0 and -1, and z 40 and -33 fall
        // in 1 and -2. The corners may come in either order.
        MapShareBounds bounds = MapShareBounds.fromBlockCoordinates(31.9, 40, -1, -33);
        assertEquals(new MapShareBounds(-1, 0, -2, 1), bounds);
        assertEquals(-32, bounds.minBlockX());
        // Two x sections of 32 blocks span -32 up to 32 exclusive, and four z sections give a
        // depth of 128 blocks.
        assertEquals(32, bounds.maxBlockXExclusive());
        assertEquals(128, bounds.depthBlocks());
        assertTrue(bounds.containsSection(0, 1));
        assertFalse(bounds.containsSection(1, 0));
        // A minimum x section above the maximum is refused.
        assertThrows(IllegalArgumentException.class, () -> new MapShareBounds(1, 0, 0, 0));
    }

    @Test
    void protocolRefusesOutOfRangeHeaderValues() {
        assertThrows(IOException.class, () -> MapShareProtocolLimits.mappingCount(-1));
        assertThrows(IOException.class, () -> MapShareProtocolLimits.mappingRowLength(10, MapShareProtocolLimits.MAX_MAPPING_BYTES - 5));
        assertThrows(IOException.class, () -> MapShareProtocolLimits.declaredSectionCount(MapShareProtocolLimits.MAX_CHUNK_SECTIONS + 1));
        // A size with a unit suffix is refused, while a plain byte count parses to its number.
        assertThrows(IOException.class, () -> MapShareProtocolLimits.estimatedBytes("12 MB"));
        assertEquals(4096L, assertDoesNotThrow(() -> MapShareProtocolLimits.estimatedBytes("4096")));
        assertThrows(IOException.class, () -> MapShareProtocolLimits.sectionIndex(3, 3));
        assertDoesNotThrow(() -> MapShareProtocolLimits.sectionIndex(3, 0));
        assertThrows(IOException.class, () -> MapShareProtocolLimits.coordinates(Integer.MIN_VALUE, 0, 0));
    }

    @Test
    void decompressedStreamStopsAtItsLimit() throws IOException {
        // 100 bytes sit behind a 64-byte limit: the first 64 read, and the next read throws
        // instead of returning data.
        InputStream in = MapShareProtocolLimits.limitDecompressed(new ByteArrayInputStream(new byte[100]), 64);
        assertEquals(64, in.readNBytes(64).length);
        assertThrows(IOException.class, in::read);
    }
}
