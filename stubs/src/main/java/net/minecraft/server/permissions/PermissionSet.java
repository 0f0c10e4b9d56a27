// Stand-in for net.minecraft.server.permissions.PermissionSet: the permissions someone holds.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);
}
