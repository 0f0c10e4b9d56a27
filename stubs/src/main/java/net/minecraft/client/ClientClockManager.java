// Stand-in for net.minecraft.client.ClientClockManager: only named as a mixin target (its ClientClockInstance.totalTicks).
package net.minecraft.client;

public class ClientClockManager {
}
