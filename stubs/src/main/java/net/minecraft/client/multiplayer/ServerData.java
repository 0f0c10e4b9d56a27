// Stand-in for net.minecraft.client.multiplayer.ServerData: the current server's address and message of the day.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ServerData {
    public String ip;
    public Component motd;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
