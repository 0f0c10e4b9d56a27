// Stand-in for net.minecraft.server.permissions.Permissions: the permissions the mod checks.
package net.minecraft.server.permissions;

public interface Permissions {
    /** Game-master commands such as /tp. */
    Permission COMMANDS_GAMEMASTER = new Permission("minecraft:command/gamemaster");
}
