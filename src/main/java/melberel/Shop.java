/*
 * Turns a sign placed on top of a chest into a shop that sells a fixed stack of one item for Vault
 * economy money. When a sign's first line is "[Shop]" and its third line names a material,
 * createShop recolors the header and stores the placer as owner in the config, under the "x:y:z"
 * key of the block below the sign. On a right-click of a shop sign, onInteract uses hasEnough and
 * removeItems to check and empty the chest, charges the buyer, gives them the items and pays the
 * stored owner. Clicks on a chest whose key is in the config are cancelled for anyone but its
 * owner.
 */
package melberel;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Shop extends JavaPlugin implements Listener {
	public String header = ChatColor.GREEN + "[Shop] " + ChatColor.GRAY;
	/**
	 * Set only by setupEconomy and stays null when no Vault economy provider is registered;
	 * purchases in onInteract call it directly.
	 */
	public static Economy economy = null;

	private boolean setupEconomy() {
		RegisteredServiceProvider<Economy> economyProvider = getServer()
				.getServicesManager().getRegistration(Economy.class);
		if (economyProvider != null) {
			economy = economyProvider.getProvider();
		}

		return (economy != null);
	}

	// ON ENABLE
	public void onEnable() {
		setupEconomy();
		getServer().getPluginManager().registerEvents(this, this);
	}

	// CHECK IF A SIGN IS A SHOP
	public boolean isShop(Sign sign) {
		// Matches the colored header that createShop writes, so a sign only acts as a shop after
		// createShop has accepted it.
		if (sign.getLine(0).equalsIgnoreCase("§a[Shop]")) {
			return true;
		}
		return false;
	}

	// CREATE A SHOP
	@EventHandler
	public void createShop(SignChangeEvent event) {
		// CHECK IF PLAYER TRIES TO CREATE A SHOP
		if (event.getLine(0).equalsIgnoreCase("[Shop]")) {
			// Looks up the owner already stored for the block below the sign and falls back to the
			// placer's name, so a new spot or the placer's own spot passes while another player's
			// chest fails; a sign at 10,65,20 reads the key "10:64:20".
			String owner = getConfig().getString(event.getBlock().getX() + ":" + (event.getBlock().getY() - 1) + ":"
					+ event.getBlock().getZ(), event.getPlayer().getName());
			// CHECK IF THE ITEM MATERIAL EXISTS
			if (Material.getMaterial(event.getLine(2).toUpperCase()) != null
					&& owner.equalsIgnoreCase(event.getPlayer().getName())) {
				event.getPlayer().sendMessage(header
						+ "Congrats! You have successfully made a shop!! $$");
				event.setLine(0, "§a[Shop]");
				Location signLoc = event.getBlock().getLocation();
				signLoc.setY(signLoc.getY() - 1);
				// Block coordinates are whole numbers, so rounding them gives the same "x:y:z" key
				// that is read at creation and in onInteract.
				getConfig().set(
						Math.round(signLoc.getX()) + ":"
								+ Math.round(signLoc.getY()) + ":"
								+ Math.round(signLoc.getZ()),
						event.getPlayer().getName());
				saveConfig();
				reloadConfig();
			}
		}
	}

	// TURN THE MATERIAL LINE OF A SIGN INTO A MATERIAL
	public Material getShopMaterial(String materialLine) {
		return Material.getMaterial(materialLine.toUpperCase());
	}

	// CHECK IF A CHEST BELOW A SHOP HAVE ENOUGH ITEMS
	public boolean hasEnough(Block block) {
		Location loc = block.getLocation();
		// Any block that is not a sign returns false before the casts below.
		if ((loc.getBlock().getType() != Material.WALL_SIGN)
				&& (loc.getBlock().getType() != Material.SIGN_POST)) {
			return false;
		}
		Sign sign = (Sign) block.getState();
		loc.setY(loc.getY() - 1);
		// The block directly below the sign must be a chest for this cast to succeed.
		Chest chest = (Chest) loc.getBlock().getState();
		// True when the chest holds at least the amount in total, across any number of stacks; a
		// sign with "16" and "diamond" needs 16 diamonds.
		if (chest.getInventory().contains(getShopMaterial(sign.getLine(2)).getId(), Integer.parseInt(sign.getLine(1)))){
			return true;
		}
		return false;
	}

	// REMOVE ITEMS FROM CHEST
	public  void removeItems(Block bchest, Player p) {
		Chest chest = (Chest) bchest.getState();
		Location signLoc = chest.getLocation();
		// The sign is taken to be exactly one block above the chest, mirroring how hasEnough finds
		// the chest below the sign.
		signLoc.setY(signLoc.getY() + 1);
		Block block = bchest.getWorld().getBlockAt(signLoc);
		Sign sign = (Sign) block.getState();
		int amount = Integer.parseInt(sign.getLine(1));
		Material material = getShopMaterial(sign.getLine(2));
		ItemStack items = new ItemStack(material, amount);
		Inventory inv = chest.getInventory();
		// onInteract calls this only after hasEnough succeeded, so the full amount is present when
		// it is removed.
		inv.removeItem(items);
		chest.update(true);
	}

	// WHEN A RIGHT CLICK IS DETECTED CHECK FOR APPROPRIATE SIGNS
	@EventHandler
	public void onInteract(PlayerInteractEvent event) {
		if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
			if (((event.getClickedBlock().getType() == Material.SIGN_POST) || (event
					.getClickedBlock().getType() == Material.WALL_SIGN))
					&& isShop((Sign) event.getClickedBlock().getState())) {
				if (hasEnough(event.getClickedBlock())) {
					Sign sign = (Sign) event.getClickedBlock().getState();
					// The fourth line is the price, and a negative value is refused before any
					// money or items move.
					int cost = Integer.parseInt(sign.getLine(3));
					if (cost < 0) {
						event.getPlayer().sendMessage(
								header + ChatColor.GRAY + "This shop has an invalid price!");
						event.setCancelled(true);
						return;
					}
					String name = event.getPlayer().getName();
					// Steps run in this order: take items from the chest, withdraw from the buyer,
					// give the items, pay the owner.
					if (economy.getBalance(name) >= cost) {
						Block b = event
								.getClickedBlock()
								.getWorld()
								.getBlockAt(
										event.getClickedBlock().getX(),
										event.getClickedBlock().getY() - 1,
										event.getClickedBlock().getZ());
						removeItems(b, event.getPlayer());
						economy.withdrawPlayer(name, cost);
						int amount = Integer.parseInt(sign.getLine(1));
						Material material = getShopMaterial(sign.getLine(2));
						ItemStack items = new ItemStack(material, amount);
						// addItem returns whatever did not fit, and that is dropped at the buyer's
						// feet so a full inventory loses nothing.
						for (ItemStack left : event.getPlayer().getInventory()
								.addItem(items).values()) {
							event.getPlayer().getWorld().dropItem(event.getPlayer().getLocation(), left);
						}
						event.getPlayer().sendMessage(
								header + ChatColor.GRAY + "You just bought "
										+ amount + " " + ChatColor.RED
										+ material.toString());
						Block clicked = event.getClickedBlock();
						int x = Math.round(clicked.getX());
						// Same key as createShop: the block below the sign.
						int y = Math.round(clicked.getY() - 1);
						int z = Math.round(clicked.getZ());
						String location = x + ":" + y + ":"
								+ z;
						String owner = this.getConfig().getString(
								location);
						// The owner is paid whether online or not; being online only adds the
						// message.
						Player moneySend = Bukkit.getPlayer(owner);
						if (moneySend == null) {
							System.out
									.print("[DoctorShop] Hey.. I just tried to send money to "
											+ owner
											+ " but turns out theyre not online :( sending anyway ;)");
							economy.depositPlayer(owner, cost);
						} else {
							moneySend.sendMessage(header + ChatColor.GRAY
									+ "You recieved $" + cost + " from your shop!");
							economy.depositPlayer(owner, cost);
						}
						event.getPlayer().updateInventory();
						event.setCancelled(true);
					} else {
						event.getPlayer().sendMessage(
								header + ChatColor.GRAY + "You dont have enough money to purchase this!");
						event.setCancelled(true);
					}
				} else {
					event.getPlayer().sendMessage(
							header + ChatColor.GRAY + "This shop doesnt have enough of this item!");
					event.setCancelled(true);
				}
			}
			// Checked apart from the sign branch, so it guards every chest whose coordinates are
			// stored as a shop key.
			if (event.getClickedBlock().getType() == Material.CHEST) {
				Block b = event.getClickedBlock();
				int x = Math.round(b.getX());
				int y = Math.round(b.getY());
				int z = Math.round(b.getZ());
				String location = x + ":" + y + ":" + z;
				String name = event.getPlayer().getName();
				if (this.getConfig().isSet(location)) {
					// The name comparison ignores case; chests with no stored owner open normally.
					if (!this.getConfig().getString(location).equalsIgnoreCase(name)) {
						event.getPlayer().sendMessage(
								header + "This isnt your chest!"); event.setCancelled(true);
					}

				}
			}
		}
	}
}
