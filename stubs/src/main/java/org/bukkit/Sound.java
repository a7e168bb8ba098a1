// Stands in for the Bukkit server API: org.bukkit.Sound (the sounds the plug-in plays, plus common UI ones).
package org.bukkit;

public enum Sound {
    ENTITY_VILLAGER_NO, ENTITY_VILLAGER_YES, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, ENTITY_ITEM_PICKUP,
    UI_BUTTON_CLICK, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_BASS, BLOCK_CHEST_OPEN, BLOCK_CHEST_CLOSE
}
