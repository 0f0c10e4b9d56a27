// Stand-in for me.cortex.voxy.client.ClientImportManager: the client's import manager (its
// ClientImportTask is named only as a mixin target).
package me.cortex.voxy.client;

import me.cortex.voxy.commonImpl.ImportManager;

public class ClientImportManager extends ImportManager {
}
