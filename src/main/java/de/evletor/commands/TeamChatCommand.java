/*
 * Toggles a player's membership in a shared static list of team-chat players and announces the
 * change. Bare /tc adds or removes the sender from teamchat, confirms it to them, and tells every
 * other online holder of teamchat.use. Main's chat listener reads the same list to redirect chat.
 * The message texts come from Main's static fields, which Main.onEnable fills before it registers
 * this command.
 */
package de.evletor.commands;

import de.evletor.main.Main;

import java.util.ArrayList;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class TeamChatCommand extends Command {

	/**
	 * Shared with Main.onChat; the contains check before add keeps each player in the list at most
	 * once.
	 */
	public static ArrayList<ProxiedPlayer> teamchat = new ArrayList<>();

	public TeamChatCommand(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if (player.hasPermission("teamchat.use")) {
				// Any argument gets the usage hint, so only a bare /tc toggles.
				if (args.length == 0) {
					// Current membership picks the direction: a member is removed and gets the
					// logout texts, anyone else is added and gets the login texts.
					if (teamchat.contains(player)) {
						teamchat.remove(player);
						// %player% is replaced before %prefix%, so a %player% inside the prefix
						// text stays literal.
						player.sendMessage(Main.getChatMessagePlayerLogout().replace("%player%", player.getName())
								.replace("%prefix%", Main.getPREFIX()));
						for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
							// The reference comparison skips the toggling player, who already got
							// the personal message.
							if (all.hasPermission("teamchat.use") && all != player)
								all.sendMessage(Main.getChatMessageLogout().replace("%player%", player.getName())
										.replace("%prefix%", Main.getPREFIX()));
						}
					} else {
						teamchat.add(player);
						player.sendMessage(Main.getChatMessagePlayerLogin().replace("%player%", player.getName())
								.replace("%prefix%", Main.getPREFIX()));

						for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
							if (all.hasPermission("teamchat.use") && all != player)
								all.sendMessage(Main.getChatMessageLogin().replace("%player%", player.getName())
										.replace("%prefix%", Main.getPREFIX()));
						}

					}
				} else {
					player.sendMessage(Main.getPREFIX() + " §cBitte benutze §6/tc");
				}
			} else {
				player.sendMessage(Main.getPREFIX() + " §cDazu hast du keine Rechte!");
			}
		} else {
			// Console and other non-player senders never enter the list.
			sender.sendMessage(Main.getPREFIX() + " §cDu musst ein Spieler sein um dies zu tun!");
		}
	}

}
