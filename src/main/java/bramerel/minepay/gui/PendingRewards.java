/*
 * Keeps a JSON file of rewards bought for players who were offline and hands them out when a
 * player is later checked. initialize must run first: it sets the static pendingFile that every
 * load and save uses, moves a file left in the plugin data root into data/orders, and creates an
 * empty array file if none exists. addPendingReward and deliverPendingRewards each read the whole
 * array, change it in memory and write the whole array back, so the file holds one JSON array of
 * entry objects. Delivery splits the entries into the player's and the rest, schedules each
 * matched entry's commands on the main thread, and writes back only the rest.
 */
package bramerel.minepay.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import bramerel.minepay.MinePay;

public final class PendingRewards {
  /**
   * Relative to the plugin data folder, built with File.separator so the path matches the host
   * system.
   */
  private static final String ordersDir = "data" + File.separator + "orders";
  /**
   * Pretty printing keeps the saved array readable and editable by hand.
   */
  private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
  /**
   * Stays null until initialize runs, and every load and save reads it.
   */
  private static File pendingFile;
  
  public static void initialize() {
    File orderDir = new File(MinePay.getInstance().getDataFolder(), ordersDir);
    if (!orderDir.exists()) {
      orderDir.mkdirs();
      DebugLog.debugf("Created orders directory: %s", new Object[] { ordersDir });
    }
    
    // Set before the migration step so it points at the place the migrated file is moved to.
    pendingFile = new File(orderDir, "pending_orders.json");
    
    // Move a pending orders file left in the plugin root into the orders directory
    File oldFile = new File(MinePay.getInstance().getDataFolder(), "pending_orders.json");
    if (oldFile.exists())
      try {
        File newOrderDir = new File(MinePay.getInstance().getDataFolder(), ordersDir);
        if (!newOrderDir.exists()) {
          newOrderDir.mkdirs();
        }
        File newFile = new File(newOrderDir, "pending_orders.json");
        // With no copy options the move throws if the target already exists; the catch below then
        // logs a warning and leaves the root file where it is.
        Files.move(oldFile.toPath(), newFile.toPath(), new java.nio.file.CopyOption[0]);
        MinePay.getInstance().getLogger().info("Migrated pending orders file to new location: " + ordersDir);
        DebugLog.debugf("Successfully migrated pending orders from root to %s", 
          new Object[] { ordersDir });
      } catch (Exception e) {
        MinePay.getInstance().getLogger().warning("Failed to migrate pending orders file: " + e.getMessage());
        e.printStackTrace();
      }
    // Runs after migration, so a file that was just moved in is not replaced by an empty one.
    if (!pendingFile.exists()) {
      try {
        pendingFile.createNewFile();
        // Writes an empty array so the file holds valid JSON from the start.
        savePendingRewards(new JsonArray());
        DebugLog.debug("Created pending rewards file");
      } catch (IOException e) {
        DebugLog.debugf("Failed to create pending rewards file: %s", new Object[] { e.getMessage() });
      } 
    }
  }
  
  /**
   * Adds one entry holding name, UUID, transaction id, a millisecond timestamp, the commands and
   * purchase_info. The raw list is cast to strings in the loop, so a non-string element throws
   * ClassCastException; the catch logs it and nothing is saved.
   */
  public static void addPendingReward(String playerName, UUID playerUUID, String transactionId, List commands, JsonObject purchaseInfo) {
    try {
      // Read-modify-write: the new entry is appended to what the file holds now, and the full
      // array is written back at the end.
      JsonArray rewardsArray = loadPendingRewards();
      
      JsonObject rewardEntry = new JsonObject();
      rewardEntry.addProperty("player_name", playerName);
      rewardEntry.addProperty("player_uuid", playerUUID.toString());
      rewardEntry.addProperty("transaction_id", transactionId);
      rewardEntry.addProperty("timestamp", Long.valueOf(System.currentTimeMillis()));
      
      JsonArray commandsArray = new JsonArray();
      for (String command : (List<String>) commands) {
        commandsArray.add(new JsonPrimitive(command));
      }
      rewardEntry.add("commands", commandsArray);
      rewardEntry.add("purchase_info", purchaseInfo);
      
      rewardsArray.add(rewardEntry);
      savePendingRewards(rewardsArray);
      
      DebugLog.debugf("Added pending rewards for offline player %s (UUID: %s, Transaction: %s)", new Object[] { playerName, playerUUID, transactionId });
    } catch (Exception e) {
      DebugLog.debugf("Failed to add pending rewards for %s: %s", new Object[] { playerName, e.getMessage() });
      e.printStackTrace();
    } 
  }
  
  /**
   * Finds entries for this player and runs them only if the inventory has room; otherwise they
   * stay in the file for a later call.
   */
  public static void deliverPendingRewards(Player player) {
    try {
      JsonArray rewardsArray = loadPendingRewards();
      
      List<JsonObject> playerRewards = new ArrayList<>();
      JsonArray remainingRewards = new JsonArray();
      
      // getAsJsonObject throws on an element that is not an object, which aborts the whole call
      // through the catch and leaves the file unchanged.
      for (int i = 0; i < rewardsArray.size(); i++) {
        JsonObject reward = rewardsArray.get(i).getAsJsonObject();
        
        String rewardUUID = reward.has("player_uuid") ? reward.get("player_uuid").getAsString() : null;
        String rewardName = reward.has("player_name") ? reward.get("player_name").getAsString() : null;
        
        boolean matches = false;
        // The UUID match comes first. The name match is a case-insensitive fallback for an entry
        // with no UUID, so a renamed player is still found by UUID, and an entry with no UUID is
        // claimed by whoever now holds the name.
        if (rewardUUID != null && player.getUniqueId().toString().equals(rewardUUID)) {
          matches = true;
        }
        else if (rewardUUID == null && rewardName != null && player.getName().equalsIgnoreCase(rewardName)) {
          matches = true;
        } 
        
        if (matches) {
          playerRewards.add(reward);
        } else {
          remainingRewards.add(reward);
        } 
      } 
      
      // With no entries for this player nothing is written and no message is sent.
      if (playerRewards.isEmpty()) {
        return;
      }
      
      DebugLog.debugf("Found %d pending reward(s) for player %s", new Object[] { Integer.valueOf(playerRewards.size()), player.getName() });
      
      // The threshold is a fixed 5 free slots, whatever the number of rewards: with 4 free slots
      // nothing is delivered and the waiting messages are sent; with 5 every matched entry is run.
      int freeSlots = InventoryUtils.countEmptySlots(player);
      
      if (freeSlots >= 5) {
        for (JsonObject reward : playerRewards) {
          executePendingReward(player, reward);
        } 
        
        // Written right after the commands are scheduled; the commands themselves run on a later
        // server tick, so by then the file no longer lists these entries.
        savePendingRewards(remainingRewards);
        
        // One reward gives an empty suffix and two or more give "s", filled into the {plural}
        // placeholder.
        String plural = (playerRewards.size() > 1) ? "s" : "";
        player.sendMessage(ColorUtil.colorize(
              Locales.getMessage("pending_rewards_delivered_title")));
        player.sendMessage(ColorUtil.colorize("&f"));
        player.sendMessage(ColorUtil.colorize(
              Locales.getMessage("pending_rewards_delivered_message")
              .replace("{count}", String.valueOf(playerRewards.size()))
              .replace("{plural}", plural)));
        player.sendMessage(ColorUtil.colorize("&f"));
      } else {
        // No save in this branch, so the matched entries stay in the file and are found again on
        // the next call.
        DebugLog.debugf("Player %s has insufficient inventory space (%d slots), delaying reward delivery", new Object[] { player.getName(), Integer.valueOf(freeSlots) });
        
        String plural = (playerRewards.size() > 1) ? "s" : "";
        
        player.sendMessage(ColorUtil.colorize(
              Locales.getMessage("pending_rewards_waiting_title")));
        player.sendMessage(ColorUtil.colorize("&f"));
        player.sendMessage(ColorUtil.colorize(
              Locales.getMessage("pending_rewards_waiting_message")
              .replace("{count}", String.valueOf(playerRewards.size()))
              .replace("{plural}", plural)));
        player.sendMessage(ColorUtil.colorize(
              Locales.getMessage("pending_rewards_no_space")));
        player.sendMessage(ColorUtil.colorize(
              Locales.getMessage("pending_rewards_auto_deliver")));
        player.sendMessage(ColorUtil.colorize("&f"));
      } 
    } catch (Exception e) {
      DebugLog.debugf("Failed to check pending rewards for %s: %s", new Object[] { player.getName(), e.getMessage() });
      e.printStackTrace();
    } 
  }
  
  private static void executePendingReward(Player player, JsonObject reward) {
    try {
      // The "unknown" fallback appears both in the log and in the {transaction_id} of the item
      // message.
      String transactionId = reward.has("transaction_id") ? reward.get("transaction_id").getAsString() : "unknown";
      
      JsonArray commands = reward.has("commands") ? 
        reward.getAsJsonArray("commands") : null;
      
      // An entry with no commands returns here, before the item message, so the player is not told
      // about it.
      if (commands == null || commands.size() == 0) {
        DebugLog.debugf("No commands found in pending reward for %s", new Object[] { player.getName() });
        return;
      } 
      
      DebugLog.debugf("Executing %d pending commands for %s (Transaction: %s)", new Object[] { Integer.valueOf(commands.size()), player.getName(), transactionId });
      
      for (int i = 0; i < commands.size(); i++) {
        String command = commands.get(i).getAsString();
        
        // Both placeholder forms get the player's current name, not the stored one, so a player
        // matched by UUID after a rename receives commands with the new name.
        command = command.replace("%player%", player.getName());
        command = command.replace("{player}", player.getName());
        
        // The lambda below needs an effectively final copy, since command is reassigned above.
        String finalCommand = command;
        // dispatchCommand is run through the scheduler on the main server thread, one task per
        // command, in the order they appear in the entry.
        Bukkit.getScheduler().runTask(MinePay.getInstance(), () -> {
              try {
                // Sent as the console, so each command runs with console rights rather than the
                // player's.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
                DebugLog.debugf("Executed pending command: %s", new Object[] { finalCommand });
              } catch (Exception e) {
                DebugLog.debugf("Failed to execute pending command '%s': %s", new Object[] { finalCommand, e.getMessage() });
              } 
            });
      } 
      
      if (reward.has("purchase_info")) {
        JsonObject purchaseInfo = reward.getAsJsonObject("purchase_info");
        
        // Only the first item is reported: items [{"name":"&aSword","quantity":2}, …] gives
        // quantity "2" and item "Sword", and later items are not mentioned.
        if (purchaseInfo.has("items") && purchaseInfo.get("items").isJsonArray()) {
          JsonArray items = purchaseInfo.getAsJsonArray("items");
          
          if (items.size() > 0) {
            JsonObject firstItem = items.get(0).getAsJsonObject();
            String itemName = firstItem.has("name") ? firstItem.get("name").getAsString() : "items";
            // getAsString also accepts a JSON number, so a quantity of 2 becomes the text "2".
            String quantity = firstItem.has("quantity") ? firstItem.get("quantity").getAsString() : "1";
            
            // Strip color codes from the item name
            String cleanItemName = itemName.replaceAll("[&\u00a7][0-9a-fk-or]", "");

            player.sendMessage(ColorUtil.colorize(
                  Locales.getMessage("pending_rewards_item_received")
                  .replace("{quantity}", quantity)
                  .replace("{item}", cleanItemName)
                  .replace("{transaction_id}", transactionId)));
          } 
        } 
      } 
    } catch (Exception e) {
      DebugLog.debugf("Failed to execute pending reward: %s", new Object[] { e.getMessage() });
      e.printStackTrace();
    } 
  }
  
  /**
   * Never throws. A missing, empty or unparsable file gives an empty array; an unparsable file is
   * first moved aside, so the next save does not overwrite the rewards it holds.
   */
  private static JsonArray loadPendingRewards() {
    try {
      if (!pendingFile.exists() || pendingFile.length() == 0L)
        return new JsonArray(); 
      try (FileReader reader = new FileReader(pendingFile)) {
        // getAsJsonArray throws IllegalStateException when the top level is not an array, so a
        // file holding a single object is also moved aside.
        return new JsonParser().parse(reader).getAsJsonArray();
      } catch (JsonParseException | IllegalStateException e) {
        // The millisecond suffix gives each moved-aside file its own name.
        pendingFile.renameTo(new File(pendingFile.getPath() + ".unreadable-" + System.currentTimeMillis()));
        // Rethrown into the outer catch, which logs the error and returns an empty array.
        throw e;
      }
    } catch (Exception e) {
      DebugLog.debugf("Failed to load rewards data: %s", new Object[] { e.getMessage() });
      return new JsonArray();
    } 
  }
  
  /**
   * FileWriter truncates the file, so the given array replaces everything in it. An IOException is
   * only logged and callers are not told.
   */
  private static void savePendingRewards(JsonArray rewardsArray) {
    try {
      try (FileWriter writer = new FileWriter(pendingFile)) {
        gson.toJson(rewardsArray, writer);
      } 
    } catch (IOException e) {
      DebugLog.debugf("Failed to save rewards data: %s", new Object[] { e.getMessage() });
    } 
  }
}
