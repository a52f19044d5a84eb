package com.weldalin.apexcore.nav;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads the header of a region file.
 */
@FunctionalInterface
interface RegionHeaderReader {
    /**
     * Implementations may throw IOException for an unreadable file.
     */
    AnvilRegionHeaderIndex.ReadResult read(Path regionFile) throws IOException;
}
