// Stand-in for the Minecraft server's ClientInformation: a client's settings (the default only).
package net.minecraft.server.level;

public final class ClientInformation {
    public static ClientInformation createDefault() { return new ClientInformation(); }
}
