// A stand-in for the BungeeCord proxy: it loads plugins with the API's PluginManager and prints what its players and console are sent.
package net.md_5.bungee;

import static org.mockito.Mockito.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import org.mockito.stubbing.Answer;

public abstract class BungeeCord extends ProxyServer {

	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final PluginManager pluginManager = new PluginManager(this);
	private final CommandSender console = sender(CommandSender.class, "CONSOLE");
	/**
	 * Every getter of this mocked config returns Mockito defaults, unlike the real proxy, which
	 * reads its config from a file.
	 */
	private final ProxyConfig config = mock(ProxyConfig.class);
	private File pluginsFolder;

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	// Players are given as name@server:permission,...
	public static BungeeCord start(File plugins, String... players) {
		BungeeCord proxy = spy(BungeeCord.class);
		ProxyServer.setInstance(proxy);
		proxy.pluginsFolder = plugins;
		for (String player : players) {
			String[] parts = player.split("[@:]");
			ProxiedPlayer p = sender(ProxiedPlayer.class, parts[0], parts.length > 2 ? parts[2].split(",") : new String[0]);
			when(p.getServer().getInfo().getName()).thenReturn(parts[1]);
			proxy.players.put(parts[0], p);
		}
		proxy.pluginManager.detectPlugins(plugins);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		return proxy;
	}

	// A line is "<player> <chat line>", a console command, or "end"
	public void input(String line) {
		String[] words = line.split(" ", 2);
		ProxiedPlayer player = getPlayer(words[0]);
		if (line.equals("end")) {
			pluginManager.getPlugins().forEach(Plugin::onDisable);
		} else if (player == null || words.length < 2) {
			pluginManager.dispatchCommand(console, line);
		} else if (!pluginManager.callEvent(new ChatEvent(player, player.getServer(), words[1])).isCancelled()
				&& !(words[1].startsWith("/") && pluginManager.dispatchCommand(player, words[1].substring(1)))) {
			// Chat that is not cancelled and not taken by a command is printed here instead of
			// being forwarded to a backend server.
			System.out.println(words[0] + " -> " + player.getServer().getInfo().getName() + ": " + words[1]);
		}
	}

	private static <T extends CommandSender> T sender(Class<T> type, String name, String... permissions) {
		T sender = mock(type, RETURNS_DEEP_STUBS);
		Answer<?> print = call -> {
			Object message = call.getArgument(0);
			System.out.println("[" + name + "] " + (message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : message));
			return null;
		};
		when(sender.getName()).thenReturn(name);
		when(sender.hasPermission(anyString())).thenAnswer(call -> Arrays.asList(permissions).contains(call.getArgument(0)));
		// Messages are printed with the sender's name instead of being sent to a client.
		doAnswer(print).when(sender).sendMessage(anyString());
		doAnswer(print).when(sender).sendMessage(any(BaseComponent.class));
		return sender;
	}

	public static void main(String[] args) throws IOException {
		BungeeCord proxy = start(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		do {
			line = Objects.toString(in.readLine(), "end");
			proxy.input(line);
		} while (!line.equals("end"));
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public Logger getLogger() {
		return Logger.getLogger("BungeeCord");
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

}
