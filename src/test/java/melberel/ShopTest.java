/*
 * Runs the built Shop plugin jar inside Host and drives it with text commands, checking sign text,
 * the plugin's config, balances and item maps. One Host is built once and shared, so balances and
 * blocks persist between tests, and each test keeps to its own coordinates and player names. run
 * points Host's output at a buffer so that printed lines can be checked.
 */
package melberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

// Bukkit takes one server: the tests share it
public class ShopTest {
	private static Host host;

	@BeforeClass
	public static void start() throws Exception {
		host = new Host(new File("target/shop-1.0.jar"));
	}

	private String run(String... lines) {
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		host.out = new PrintStream(shown);
		for (String line : lines) {
			host.run(line);
		}
		return shown.toString();
	}

	@Test
	public void makesShopOnlyForAMaterial() {
		run("chest ann 0 64 0 DIAMOND 5", "sign ann 0 65 0 [Shop] 1 diamond 10", "sign ann 1 65 0 [Shop] 1 nothing 10");
		assertEquals("§a[Shop]", host.lines.get("0:65:0")[0]);
		FileConfiguration config = Bukkit.getPluginManager().getPlugin("Shop").getConfig();
		assertEquals("ann", config.getString("0:64:0"));
		assertEquals("[Shop]", host.lines.get("1:65:0")[0]);
		assertFalse(config.isSet("1:64:0"));
		run("sign zed 0 65 0 [Shop] 1 diamond 10");
		assertEquals("ann", config.getString("0:64:0"));
	}

	@Test
	public void buysAndPaysOwnerOnlineAndOffline() {
		run("join bea 0", "join cal 100", "chest bea 10 64 0 DIAMOND 7", "sign bea 10 65 0 [Shop] 2 diamond 10",
				"click cal 10 65 0");
		// cal joined with 100 and pays the sign's price of 10 for 2 diamonds, leaving 90. The
		// chest drops from 7 to 5 diamonds, and bea, who joined with 0, gets 10.
		assertEquals(90, host.bank.getBalance("cal"), 0);
		assertEquals("{DIAMOND=2}", host.items.get("cal").toString());
		assertEquals("{DIAMOND=5}", host.items.get("10:64:0").toString());
		assertEquals(10, host.bank.getBalance("bea"), 0);
		run("quit bea", "click cal 10 65 0");
		assertEquals(20, host.bank.getBalance("bea"), 0);
		// After two buys cal holds 4 diamonds, so 2300 stone brings the total to the 2304 cap. The
		// third buy's 2 diamonds then have no room, and the world prints "drops 2".
		host.items.get("cal").put(Material.STONE, 2300);
		assertTrue(run("click cal 10 65 0").contains("drops 2"));
	}

	@Test
	public void locksChestToOwner() {
		String shown = run("chest dan 20 64 0 DIAMOND 5", "sign dan 20 65 0 [Shop] 1 diamond 1", "click eve 20 64 0",
				"click dan 20 64 0");
		assertFalse(shown.contains("eve opens"));
		assertTrue(shown.contains("dan opens {DIAMOND=5}"));
	}

	@Test
	public void refusesNegativePriceShortMoneyAndShortChest() {
		run("join gus 5", "chest fay 30 64 0 DIAMOND 1", "sign fay 30 65 0 [Shop] 1 diamond -1",
				"chest fay 31 64 0 DIAMOND 1", "sign fay 31 65 0 [Shop] 1 diamond 10",
				"chest fay 32 64 0 DIAMOND 1", "sign fay 32 65 0 [Shop] 16 diamond 1");
		run("click gus 30 65 0", "click gus 31 65 0", "click gus 32 65 0");
		// gus joined with 5 but nothing can be bought: one sign has price -1, one has price 10,
		// which is more than 5, and one asks 16 from a chest holding 1. So no money or items move.
		assertEquals(5, host.bank.getBalance("gus"), 0);
		assertEquals(0, host.bank.getBalance("fay"), 0);
		assertEquals("{}", host.items.get("gus").toString());
	}
}
