package de.evletor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads the packaged plugin into the proxy stand-in and drives it with typed lines
class TeamChatIT {

	@TempDir
	static Path plugins;
	static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	static BungeeCord proxy;
	static String started;

	@BeforeAll
	static void start() throws Exception {
		// The jar must already be built; if it is not there, Files.copy throws
		// NoSuchFileException.
		Files.copy(Path.of("target/teamchat-1.0.jar"), plugins.resolve("teamchat.jar"));
		Files.createDirectory(plugins.resolve("TeamChat"));
		// Only the prefix is set, so the first test can check that it is kept and that the other
		// keys are filled in.
		Files.writeString(plugins.resolve("TeamChat/config.yml"), "Prefix: '&2Team'\n");
		// Output is redirected before the start so that started holds the enable message, because
		// the stub prints every message to standard output.
		System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
		// Carl has no permissions, so he is refused /tc and gets no team messages.
		proxy = BungeeCord.start(plugins.toFile(), "Alice@lobby:teamchat.use", "Bob@survival:teamchat.use", "Carl@lobby");
		started = output.toString(StandardCharsets.UTF_8);
	}

	static String run(String... lines) {
		// Clearing the buffer first means the result holds only what these lines printed.
		output.reset();
		for (String line : lines)
			proxy.input(line);
		return output.toString(StandardCharsets.UTF_8);
	}

	@Test
	void startKeepsConfigAndAddsDefaults() throws Exception {
		Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(plugins.resolve("TeamChat/config.yml").toFile());
		assertEquals("&2Team", config.getString("Prefix"));
		assertEquals("%prefix% &8[&e%server%&8] &c%player%&7: &e%message%", config.getString("ChatMessage.SendMessage"));
		assertEquals(5, config.getSection("ChatMessage").getKeys().size());
		assertTrue(started.contains("[CONSOLE] §2Team §aEnabled Teamchat by SampleAuthor"));
		// Invalid YAML followed by a second onEnable checks that a config which fails to parse
		// surfaces as a RuntimeException.
		Files.writeString(plugins.resolve("TeamChat/config.yml"), "Prefix: [\n");
		assertThrows(RuntimeException.class, proxy.getPluginManager().getPlugin("TeamChat")::onEnable);
	}

	@Test
	void tcLogsInAndOut() {
		String in = run("Alice /tc");
		assertTrue(in.contains("[Alice] §2Team §7Du hast dich in den TeamChat §aeingeloggt§7."));
		assertTrue(in.contains("[Bob] §2Team §aAlice §7hat sich in den TeamChat §aeingeloggt§7."));
		assertFalse(in.contains("[Carl]"));
		// The same command toggles the state, so the second /tc logs Alice out and leaves her
		// logged out for later tests.
		String out = run("Alice /tc");
		assertTrue(out.contains("[Alice] §2Team §7Du hast dich aus dem TeamChat §causgeloggt§7."));
		assertTrue(out.contains("[Bob] §2Team §aAlice §7hat sich aus dem TeamChat §causgeloggt§7."));
	}

	@Test
	void tcRefused() {
		assertTrue(run("Alice /tc x").contains("[Alice] §2Team §cBitte benutze §6/tc"));
		assertTrue(run("Carl /tc").contains("[Carl] §2Team §cDazu hast du keine Rechte!"));
		assertTrue(run("tc").contains("[CONSOLE] §2Team §cDu musst ein Spieler sein um dies zu tun!"));
		// Plain chat from a permitted player who is not logged in, and from Carl, is forwarded
		// unchanged.
		assertTrue(run("Alice Hallo", "Carl Hallo").contains("Alice -> lobby: Hallo\nCarl -> lobby: Hallo"));
	}

	@Test
	void teamChatGoesToTeamOnly() {
		run("Bob /tc");
		// While Bob is logged in, his Hallo reaches only the permitted players and is not
		// forwarded. His /glist still passes through, and Alice's Hi stays normal chat.
		String chat = run("Bob Hallo", "Bob /glist", "Alice Hi");
		run("Bob /tc");
		assertTrue(chat.contains("[Alice] §2Team §8[§esurvival§8] §cBob§7: §eHallo\n[Bob] §2Team §8[§esurvival§8] §cBob§7: §eHallo"));
		assertFalse(chat.contains("[Carl]"));
		assertFalse(chat.contains("Bob -> survival: Hallo"));
		assertTrue(chat.contains("Bob -> survival: /glist\nAlice -> lobby: Hi"));
	}

	@Test
	void stopSaysDisabled() {
		assertTrue(run("end").contains("[CONSOLE] §2Team §aDisabled Teamchat by SampleAuthor"));
	}

}
