// Stand-in for net.minecraft.server.packs.repository.PackRepository: the ids of the selected resource packs.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
    public final List<String> selected = new ArrayList<>(List.of("vanilla"));

    public Collection<String> getSelectedIds() {
        return selected;
    }
}
