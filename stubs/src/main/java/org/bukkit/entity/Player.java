// Stands in for the Bukkit server API: org.bukkit.entity.Player (implemented by standin.StandInPlayer).
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    Location getLocation();
    void playSound(Location location, Sound sound, float volume, float pitch);
    Spigot spigot();

    /** Chat components: sendMessage(BaseComponent...) */
    class Spigot {
        public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[]{component}); }
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
