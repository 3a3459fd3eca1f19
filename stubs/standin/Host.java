// Stand-in for a Bukkit 1.8.8 server: loads the jar with Bukkit's loader; Mockito answers from the maps below.
package standin;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;

public class Host {
	public PrintStream out = System.out;
	public Bank bank = new Bank();
	// Signs' lines by "X:Y:Z"; items by "X:Y:Z" for a chest, by name for a player
	public Map<String, String[]> lines = new HashMap<>();
	public Map<String, Map<Material, Integer>> items = new HashMap<>();
	private Set<String> online = new HashSet<>();
	private SimplePluginManager plugins;
	private World world;

	public Host(File jar) throws Exception {
		SimpleServicesManager services = new SimpleServicesManager();
		// Any Server method other than these four returns null here, unlike a Bukkit server.
		// getPlayer finds only names that have joined and not quit.
		Server server = mock(Server.class, i -> {
			switch (i.getMethod().getName()) {
			case "getLogger": return Logger.getGlobal();
			case "getPluginManager": return plugins;
			case "getServicesManager": return services;
			case "getPlayer": return online.contains(i.getArgument(0)) ? player(i.getArgument(0)) : null;
			}
			return null;
		});
		world = mock(World.class, i -> {
			Object[] a = i.getArguments();
			// Every two-argument World call is taken as an item drop and only printed, where
			// Bukkit would spawn an item in the world. One-argument calls are read as a block
			// lookup by Location.
			if (a.length == 2) {
				out.println("drops " + ((ItemStack) a[1]).getAmount());
				return null;
			}
			if (a.length == 1) {
				Location loc = (Location) a[0];
				return block(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
			}
			return block((int) a[0], (int) a[1], (int) a[2]);
		});
		Bukkit.setServer(server);
		plugins = new SimplePluginManager(server, null);
		plugins.registerInterface(JavaPluginLoader.class);
		services.register(Economy.class, bank, null, ServicePriority.Normal);
		plugins.enablePlugin(plugins.loadPlugin(jar));
	}

	// A block is its own state
	private Block block(int x, int y, int z) {
		String place = x + ":" + y + ":" + z;
		return mock(Block.class, withSettings().extraInterfaces(Sign.class, Chest.class).defaultAnswer(i -> {
			switch (i.getMethod().getName()) {
			case "getType": return lines.containsKey(place) ? Material.SIGN_POST
					: items.containsKey(place) ? Material.CHEST : Material.AIR;
			case "getState": return i.getMock();
			case "getLocation": return new Location(world, x, y, z);
			case "getWorld": return world;
			case "getX": return x;
			case "getY": return y;
			case "getZ": return z;
			case "getLine": return lines.get(place)[(int) i.getArgument(0)];
			case "getInventory": return inventory(place);
			}
			return null;
		}));
	}

	private PlayerInventory inventory(String owner) {
		Map<Material, Integer> stock = items.get(owner);
		return mock(PlayerInventory.class, i -> {
			Object[] a = i.getArguments();
			switch (i.getMethod().getName()) {
			case "contains": return stock.getOrDefault(Material.getMaterial((int) a[0]), 0) >= (int) a[1];
			case "addItem":
			case "removeItem":
				HashMap<Integer, ItemStack> left = new HashMap<>();
				for (Object item : a) {
					ItemStack stack = (ItemStack) item;
					int amount = i.getMethod().getName().equals("addItem") ? stack.getAmount() : -stack.getAmount();
					// 36 stacks of 64 fill it
					int room = Math.min(amount, 2304 - stock.values().stream().mapToInt(n -> n).sum());
					stock.merge(stack.getType(), room, Integer::sum);
					if (room < amount) {
						left.put(left.size(), new ItemStack(stack.getType(), amount - room));
					}
				}
				return left;
			}
			return null;
		});
	}

	private Player player(String name) {
		items.putIfAbsent(name, new TreeMap<>());
		return mock(Player.class, i -> {
			switch (i.getMethod().getName()) {
			case "getName": return name;
			case "getInventory": return inventory(name);
			case "getWorld": return world;
			case "sendMessage": out.println(name + " < " + i.getArgument(0));
			}
			return null;
		});
	}

	public void run(String line) {
		String[] words = line.split(" ");
		String name = words[1];
		Player player = player(name);
		String place = words.length > 4 ? words[2] + ":" + words[3] + ":" + words[4] : null;
		Block block = place == null ? null
				: block(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
		switch (words[0]) {
		case "join":
			online.add(name);
			bank.depositPlayer(name, Double.parseDouble(words[2]));
			break;
		case "quit":
			online.remove(name);
			break;
		case "chest":
			items.put(place, new TreeMap<>(
					Collections.singletonMap(Material.getMaterial(words[5]), Integer.parseInt(words[6]))));
			break;
		case "sign":
			lines.put(place, Arrays.copyOfRange(words, 5, 9));
			plugins.callEvent(new SignChangeEvent(block, player, lines.get(place)));
			break;
		case "click":
			PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP);
			plugins.callEvent(event);
			if (!event.isCancelled() && block.getType() == Material.CHEST) {
				out.println(name + " opens " + items.get(place));
			}
		}
		out.println(name + ": $" + bank.getBalance(name) + " " + items.get(name));
	}

	// args[0]: the jar; actions come from standard input
	public static void main(String[] args) throws Exception {
		Host host = new Host(new File(args[0]));
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine()) {
			host.run(in.nextLine());
		}
	}
}
