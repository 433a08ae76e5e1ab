// Stand-in for the game (Minecraft): CommonListenerCookie, what a joining player's listener starts from.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;

public record CommonListenerCookie(GameProfile profile, int latency, ClientInformation clientInformation, boolean transferred) {
}
