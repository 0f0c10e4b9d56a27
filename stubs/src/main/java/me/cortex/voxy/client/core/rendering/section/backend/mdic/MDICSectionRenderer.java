// Stand-in for me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICSectionRenderer:
// Voxy's terrain section renderer (a mixin target; draws nothing here).
package me.cortex.voxy.client.core.rendering.section.backend.mdic;

public class MDICSectionRenderer {
}
