/*
 * JUnit tests that start the server through Console.start, writing into a byte buffer, then feed
 * it console lines and compare what was printed. start must run before run, because run uses the
 * console that start stores. Each test begins by deleting the database and properties files, and
 * only recordsLastAcrossRestart calls start twice to see what survives.
 */
package BrisaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Console;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test starts the stand-in server the way the README does and drives it with console lines, in target/
// with a fresh Quillmoor.db. The plugin keeps permissions in a static map, so each test has its own players.
class MyPluginTest {

	/**
	 * The trailing space is part of the message, and assertEquals compares it exactly. Every test
	 * that expects this text clicks a COMPARATOR.
	 */
	private static final String PROTECTED = "<DEVICE> This comparator belongs to someone else and is protected. ";

	/**
	 * Shared by start and run, which both reset it first, so each returns only the text its own
	 * call printed.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Null until start runs, and replaced by each later start.
	 */
	private Console console;

	// Another plugin's listener that cancels placements and breaks before this plugin sees them
	public static class Canceller implements Listener {
		/**
		 * LOWEST sorts first in PluginManager.registerEvents, so the plugin's handlers receive the
		 * event already cancelled. They still receive it, because callEvent keeps going after a
		 * cancel.
		 */
		@EventHandler(priority = EventPriority.LOWEST)
		public void place(BlockPlaceEvent event) {
			event.setCancelled(true);
		}

		@EventHandler(priority = EventPriority.LOWEST)
		public void breakBlock(BlockBreakEvent event) {
			event.setCancelled(true);
		}
	}

	// Starts a server with the named worlds and the plugin, and gives what the start printed.
	private String start(String... worlds) throws Exception {
		output.reset();
		// The PrintStream flushes automatically, and no names means a single world called "world".
		console = Console.start(new PrintStream(output, true), worlds);
		return output.toString();
	}

	// Runs console lines and gives what they printed.
	private String run(String... lines) throws Exception {
		output.reset();
		// Joining the lines with newlines makes Console.run handle them in order. A failing line
		// prints "Cannot run ..." instead of throwing, so a bad script shows up as an output
		// mismatch.
		console.run(new BufferedReader(new StringReader(String.join("\n", lines))));
		return output.toString();
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
		// matches. For example, "a,b," split on "," gives ["a","b",""], which is 3 - 1 = 2;
		// without the limit it would give 1. Pattern.quote makes brackets in part match literally.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@BeforeEach
	void removeFiles() throws Exception {
		// The paths are relative to the working directory, so a file left over from an earlier
		// test cannot leak in.
		Files.deleteIfExists(Path.of("Quillmoor.db"));
		Files.deleteIfExists(Path.of("Device.properties"));
	}

	@Test
	void startLogsAndWritesPropertiesAndDatabase() throws Exception {
		String out = start("world");
		assertTrue(out.startsWith("[Device] Protects players' redstone devices from tampering."), out);
		assertFalse(out.contains("Could not find"), out);
		assertTrue(Files.exists(Path.of("Device.properties")));
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:Quillmoor.db");
				ResultSet data = connection.createStatement().executeQuery("select count(*) from device")) {
			// A zero count shows that start created the device table and that nothing is recorded
			// yet.
			assertEquals(0, data.getInt(1));
		}
	}

	@Test
	void startWithoutWorldNamedWorldWarnsAndLogsEachWorld() throws Exception {
		String out = start("nether", "end");
		assertTrue(out.contains("Found world 'nether'") && out.contains("Found world 'end'"), out);
		assertTrue(out.contains("Could not find the world!"), out);
	}

	@Test
	void placingDeviceRecordsOwner() throws Exception {
		start();
		// The joins print nothing. "placed" comes from Console.call, then pb receives the refusal
		// and the click prints "cancelled".
		assertEquals("placed\n[pb] " + PROTECTED + "\ncancelled\n",
				run("join pa", "join pb", "place pa world 2 64 0 COMPARATOR", "click pb world 2 64 0"));
	}

	@Test
	void placementRules() throws Exception {
		start();
		// rb places a repeater on the same spot as ra, so the expected spark goes to rb and not to
		// ra.
		run("join ra", "join rb", "place ra world 3 64 0 STONE", "place ra world 3 64 1 REPEATER", "place rb world 3 64 1 REPEATER");
		// The null plugin is accepted because registerEvents never uses that argument.
		console.getServer().getPluginManager().registerEvents(new Canceller(), null);
		// Neither other blocks nor a placement that another plugin cancelled are recorded, and the latest placer
		// at a spot is its owner
		assertEquals("cancelled\n[rb sees FIREWORKS_SPARK at world 3.5 65.5 1.5]\n",
				run("place ra world 3 64 2 JUKEBOX", "ra /device show", "rb /device show", "wait 10"));
	}

	@Test
	void breakingDeviceForgetsIt() throws Exception {
		start();
		// Nothing is printed after "broken", so the record was removed along with the block.
		assertEquals("placed\nbroken\n", run("join ba", "place ba world 4 64 0 NOTE_BLOCK", "break ba world 4 64 0", "ba /device show", "wait 10"));
	}

	@Test
	void cancelledBreakKeepsRecord() throws Exception {
		start();
		run("join ca", "join cb", "place ca world 5 64 0 COMPARATOR");
		console.getServer().getPluginManager().registerEvents(new Canceller(), null);
		// The break is cancelled, so Console leaves the block in place, and cb's click is still
		// refused.
		assertEquals("cancelled\n[cb] " + PROTECTED + "\ncancelled\n", run("break ca world 5 64 0", "click cb world 5 64 0"));
	}

	@Test
	void clicksOnOthersDevicesAreCancelled() throws Exception {
		start();
		run("join ta", "join tb", "place ta world 6 64 0 COMPARATOR", "place ta world 6 64 1 STONE");
		assertEquals("[tb] " + PROTECTED + "\ncancelled\n", run("click tb world 6 64 0"));
		// The three clicks are, in order: the owner on the device, another player on STONE, and a
		// click on no block, which passes a null clicked block.
		assertEquals("allowed\nallowed\nallowed\n", run("click ta world 6 64 0", "click tb world 6 64 1", "click tb"));
	}

	@Test
	void operatorPassesOnlyWithDebugStick() throws Exception {
		start();
		run("join oa", "join ob", "join oc", "op ob", "op oc", "place oa world 7 64 0 REPEATER");
		assertEquals("[ob] <DEVICE> {PlayerInteractEvent} This repeater belongs to someone else and is protected.  "
				+ "You need to be wielding your OP stick to tamper with it! \ncancelled\n", run("click ob world 7 64 0"));
		// Console uppercases the material name, so "debug_stick" works. Both the main hand and the
		// off hand pass.
		assertEquals("allowed\nallowed\n", run("hold ob DEBUG_STICK", "click ob world 7 64 0", "hold oc debug_stick off", "click oc world 7 64 0"));
	}

	@Test
	void devicesAreShieldedFromLiquids() throws Exception {
		start();
		run("join la", "place la world 8 64 0 JUKEBOX", "place la world 8 65 0 WATER");
		// Water sits above the jukebox. The flows are into the device, out of it, and sideways
		// into empty air, and only the last is let through.
		assertEquals("cancelled\ncancelled\nflowed\n", run("flow world 8 65 0 8 64 0", "flow world 8 64 0 8 63 0", "flow world 8 65 0 9 65 0"));
	}

	@Test
	void deviceCommandAnswersWithHelp() throws Exception {
		start();
		String out = run("join ha", "ha /device", "ha /device help");
		// A bare /device and /device help each print the help once, hence the count of two.
		assertEquals(2, count(out, "[ha] <DEVICE> Device allows you to give permission to other players"), out);
		assertTrue(out.contains("Issue /DEVICE SHOW to reveal your nearby devices to you."), out);
	}

	@Test
	void allowLetsOnlineAndOfflinePlayersTamper() throws Exception {
		start();
		run("join aa", "join ab", "join ac", "quit ac", "place aa world 10 64 0 COMPARATOR");
		// AC is offline, yet it is still found, with the case ignored. The reply uses the stored
		// name 'ac'.
		String out = run("aa /device allow ab", "aa /device allow AC");
		assertTrue(out.contains("You have allowed player 'ab'") && out.contains("You have allowed player 'ac'"), out);
		assertEquals("allowed\n", run("click ab world 10 64 0"));
	}

	@Test
	void allowAnswersMistakes() throws Exception {
		start();
		// The second allow of mb is the duplicate that draws the "already" answer.
		String out = run("join ma", "join mb", "ma /device allow", "ma /device allow nobody", "ma /device allow ma", "ma /device allow mb", "ma /device allow mb");
		assertTrue(out.contains("[ma] <DEVICE> Please name the player you wish to allow"), out);
		assertTrue(out.contains("[ma] <DEVICE> Player 'nobody' does not exist."), out);
		assertTrue(out.contains("[ma] <DEVICE> You are already allowed to tamper with your own devices."), out);
		assertTrue(out.contains("[ma] <DEVICE> You have already allowed player 'mb'"), out);
	}

	@Test
	void listNamesAllowedPlayers() throws Exception {
		start();
		assertEquals("[ia] <DEVICE> You have not allowed any other players to tamper with your devices. \n", run("join ia", "join ib", "join ic", "ia /device list"));
		assertTrue(run("ia /device allow ib", "ia /device allow ic", "ia /device list").contains("your devices: \n ib,\n ic.  \n"));
	}

	@Test
	void revokeTakesPermissionBack() throws Exception {
		start();
		run("join va", "join vb", "place va world 11 64 0 COMPARATOR", "va /device allow vb");
		assertEquals("[va] <DEVICE> Player 'vb' may no longer open your devices. \n[vb] " + PROTECTED + "\ncancelled\n",
				run("va /device revoke vb", "click vb world 11 64 0"));
	}

	@Test
	void revokeAnswersMistakes() throws Exception {
		start();
		String out = run("join wa", "join wb", "join wc", "wa /device revoke", "wa /device revoke nobody", "wa /device revoke wa", "wa /device revoke wb",
				"wa /device allow wc", "wa /device revoke wb");
		assertTrue(out.contains("[wa] <DEVICE> Please name the player"), out);
		assertTrue(out.contains("[wa] <DEVICE> Player 'nobody' does not exist."), out);
		assertTrue(out.contains("[wa] <DEVICE> You may not revoke your access to your own devices."), out);
		// The same answer appears both before and after allowing wc, so allowing an unrelated
		// player does not change it.
		assertEquals(2, count(out, "[wa] <DEVICE> You have not allowed player 'wb' to tamper with your devices recently."), out);
	}

	@Test
	void quittingEndsPermissionsGiven() throws Exception {
		start();
		// Quitting fires PlayerQuitEvent, and that drops the permissions qa had given.
		run("join qa", "join qb", "place qa world 12 64 0 COMPARATOR", "qa /device allow qb", "quit qa");
		assertEquals("[qb] " + PROTECTED + "\ncancelled\n", run("click qb world 12 64 0"));
	}

	@Test
	void showSparksOverOwnDevices() throws Exception {
		start("world", "nether");
		run("join sa", "join sb", "place sa world 13 64 0 COMPARATOR", "place sa nether 13 64 5 REPEATER", "place sb world 13 64 9 JUKEBOX");
		assertEquals("[sa sees FIREWORKS_SPARK at world 13.5 65.5 0.5]\n[sa sees FIREWORKS_SPARK at nether 13.5 65.5 5.5]\n",
				run("sa /device show", "wait 10"));
		String out = run("wait 1000");
		// 118 newlines means 59 more sparks for each of sa's two devices, in both worlds, during
		// the wait.
		assertEquals(59 * 2, count(out, "\n"), out);
		assertFalse(out.contains("[sb"), out);
	}

	@Test
	void operatorSeesAnotherPlayersDevices() throws Exception {
		start();
		run("join ea", "join eb", "op eb", "place ea world 14 64 0 COMPARATOR");
		// A player who is not an op gets a reply tagged <CHUNK>, not <DEVICE>.
		assertEquals("[ea] <CHUNK> You are not OP. \n", run("ea /device op show eb"));
		assertEquals("[eb sees FIREWORKS_SPARK at world 14.5 65.5 0.5]\n", run("eb /device op show ea", "wait 10"));
		assertEquals("[eb] <DEVICE> Player 'nobody' not found. \n[eb] <DEVICE> Issue /DEVICE OP SHOW [PLAYER] to see what devices that player owns. \n",
				run("eb /device op show nobody", "eb /device op help"));
	}

	@Test
	void otherInputIsAnswered() throws Exception {
		start();
		// The console line "/device help" adds nothing to the expected output.
		assertEquals("[ua] <DEVICE> We do not know the meaning of 'dance'. \n", run("join ua", "ua /device dance", "/device help"));
	}

	@Test
	void isNumeric() {
		assertTrue(new MyPlugin().isNumeric("-12.5"));
		assertFalse(new MyPlugin().isNumeric("twelve"));
	}

	@Test
	void recordsLastAcrossRestart() throws Exception {
		start();
		run("join ya", "place ya world 15 64 0 REPEATER");
		// No @BeforeEach runs between the two starts, so Quillmoor.db is kept. Player and world
		// ids are derived from their names, so ya and world match the stored record.
		start();
		assertEquals("[ya sees FIREWORKS_SPARK at world 15.5 65.5 0.5]\n", run("join ya", "ya /device show", "wait 10"));
	}
}
