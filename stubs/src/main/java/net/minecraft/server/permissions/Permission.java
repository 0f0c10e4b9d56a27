// Stand-in for net.minecraft.server.permissions.Permission: a named right on a server.
package net.minecraft.server.permissions;

public record Permission(String id) {
}
