// Stand-in for net.minecraft.util.RandomSource: a seeded random number source (Java's linear congruential generator).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return random::nextInt;
    }

    int nextInt(int bound);
}
