// Stand-in for Vault's Economy interface, which no registry here serves: only the members that Shop calls.
package net.milkbowl.vault.economy;

public interface Economy {
	public double getBalance(String playerName);

	/**
	 * Vault's withdrawPlayer and depositPlayer return an EconomyResponse; these return void.
	 */
	public void withdrawPlayer(String playerName, double amount);

	public void depositPlayer(String playerName, double amount);
}
