/*
 * Loads message texts from config.yml into static fields, registers itself as a chat listener and
 * registers /tc. Once a player is in the list, their ordinary chat goes to permission holders
 * instead of the backend server. onEnable loads the config before registering, because
 * TeamChatCommand and onChat read these statics, and the getters return null until loadConfig has
 * run.
 */
package de.evletor.main;

import de.evletor.commands.TeamChatCommand;

import java.io.File;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Main extends Plugin implements Listener{
	
	/**
	 * Each field holds a color-translated text set by loadConfig.
	 */
	static String PREFIX;
	static String chatMessageSend;
	static String chatMessageLogin;
	static String chatMessageLogout;
	static String chatMessagePlayerLogin;
	static String chatMessagePlayerLogout;

	@Override
	public void onEnable() {
		loadConfig();
		// PREFIX is already set here because loadConfig ran on the line above.
		getProxy().getConsole().sendMessage(new TextComponent(PREFIX + " §aEnabled Teamchat by SampleAuthor"));
		getProxy().getPluginManager().registerListener(this, this);
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new TeamChatCommand("tc"));
	}

	@Override
	public void onDisable() {
		getProxy().getConsole().sendMessage(new TextComponent(PREFIX + " §aDisabled Teamchat by SampleAuthor"));
	}
	
	/**
	 * Creates the folder and an empty file if they are absent, then adds a default for each
	 * missing key and keeps existing values. It then saves and translates & codes, so the default
	 * prefix "&4TEAMCHAT &8|" becomes "§4TEAMCHAT §8|".
	 */
	private void loadConfig() {
		try {
			if(!getDataFolder().exists()) {
				getDataFolder().mkdir();
			}
			File file = new File(getDataFolder().getPath(), "config.yml");
			if(!file.exists())
				file.createNewFile();
			Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			if(!config.contains("Prefix"))
				config.set("Prefix", "&4TEAMCHAT &8|");
			if(!config.contains("ChatMessage.SendMessage"))
				config.set("ChatMessage.SendMessage", "%prefix% &8[&e%server%&8] &c%player%&7: &e%message%");
			if(!config.contains("ChatMessage.PlayerLoginMessage"))
				config.set("ChatMessage.PlayerLoginMessage", "%prefix% &7Du hast dich in den TeamChat &aeingeloggt&7.");
			if(!config.contains("ChatMessage.PlayerLogoutMessage")) 
				config.set("ChatMessage.PlayerLogoutMessage", "%prefix% &7Du hast dich aus dem TeamChat &causgeloggt&7.");
			if(!config.contains("ChatMessage.LoginMessage")) 
				config.set("ChatMessage.LoginMessage", "%prefix% &a%player% §7hat sich in den TeamChat &aeingeloggt&7.");
			if(!config.contains("ChatMessage.LogoutMessage")) 
				config.set("ChatMessage.LogoutMessage", "%prefix% &a%player% §7hat sich aus dem TeamChat &causgeloggt&7.");
			// Saving writes the defaults back, so the file lists every key that can be edited.
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);

			PREFIX = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
			chatMessageSend = ChatColor.translateAlternateColorCodes('&', config.getString("ChatMessage.SendMessage"));
			chatMessageLogin = ChatColor.translateAlternateColorCodes('&', config.getString("ChatMessage.LoginMessage"));
			chatMessageLogout = ChatColor.translateAlternateColorCodes('&', config.getString("ChatMessage.LogoutMessage"));
			chatMessagePlayerLogin = ChatColor.translateAlternateColorCodes('&', config.getString("ChatMessage.PlayerLoginMessage"));
			chatMessagePlayerLogout = ChatColor.translateAlternateColorCodes('&', config.getString("ChatMessage.PlayerLogoutMessage"));
		}catch(Exception e) {
			// Any IO or parse failure is rethrown unchecked, which makes enabling fail.
			throw new RuntimeException("Die config.yml konnte nicht geladen werden", e);
		}
	}
	
	// Non-command messages from players in team chat go only to players with the team chat permission
	@EventHandler
	public void onChat(ChatEvent event) {
		// The sender is cast so it can be looked up in the shared team-chat list.
		ProxiedPlayer player = (ProxiedPlayer) event.getSender();
		// Messages starting with "/" pass through, so members can still run /tc to leave.
		if(!event.getMessage().startsWith("/")) {
			if(TeamChatCommand.teamchat.contains(player)) {
				// Cancelling stops the proxy from forwarding the message to the backend server, so
				// only the formatted copies are seen.
				event.setCancelled(true);
				for(ProxiedPlayer all : getProxy().getPlayers()) {
					// The sender also gets a copy if they hold the permission, unlike the toggle
					// notices.
					if(all.hasPermission("teamchat.use")) {
						// %server% is the name of the backend the sender is on. %message% is
						// replaced last, so a typed "%player%" stays literal.
						all.sendMessage(chatMessageSend.replace("%player%", player.getName()).replace("%prefix%", getPREFIX()).replace("%server%", player.getServer().getInfo().getName()).replace("%message%", event.getMessage()));
					}
				}
			}
		}
	}
	
	public static String getChatMessageSend() {
		return chatMessageSend;
	}
	
	public static String getChatMessageLogin() {
		return chatMessageLogin;
	}

	public static String getChatMessageLogout() {
		return chatMessageLogout;
	}
	
	public static String getChatMessagePlayerLogin() {
		return chatMessagePlayerLogin;
	}

	public static String getChatMessagePlayerLogout() {
		return chatMessagePlayerLogout;
	}

	/**
	 * These getters give TeamChatCommand the texts from loadConfig.
	 */
	public static String getPREFIX() {
		return PREFIX;
	}

}
