// Stand-in for net.minecraft.client.CloudStatus: the cloud setting.
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FAST,
    FANCY
}
