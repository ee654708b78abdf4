package com.dorsafen.assassin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import gameserver.World;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ShopTest extends GameTestBase {

	private ShopActivity shop(String type) {
		return open(ShopActivity.class, new Intent().putExtra("shoptype", type));
	}

	private void tapRow(Activity shop, int position) {
		shadowOf((ListView) shop.findViewById(R.id.listView1)).performItemClick(position);
		settle();
	}

	private String row(Activity shop, int position, int id) {
		ListView list = shop.findViewById(R.id.listView1);
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** A text of the latest dialog (the shop's confirm dialog uses its own title and message views). */
	private String dialogText(int id) {
		return ((TextView) alert().findViewById(id)).getText().toString();
	}

	private boolean dialogShown(int id) {
		return alert().findViewById(id).getVisibility() == android.view.View.VISIBLE;
	}

	private String title() {
		return String.valueOf(shadowOf(alert()).getTitle());
	}

	/** Hitman enters his house (Hideout), as the map passes the house marker, and opens its house shop. */
	private HouseShopActivity houseShop() {
		login("hitman");
		mapPrefs("hitman");
		SafehouseActivity house = open(SafehouseActivity.class,
				new Intent().putExtra("name", "Hideout").putExtra("lat", 48.2082).putExtra("lon", 16.37434));
		clickHandler(house, "InvShopClick");
		Intent next = started();
		assertEquals(HouseShopActivity.class.getName(), next.getComponent().getClassName());
		return open(HouseShopActivity.class, next);
	}

	/** SH1: the weapon shop lists the catalog; a weapon goes into the free slot, credits drop and the shop restarts. */
	@Test
	public void sh1BuyWeaponIntoFreeSlot() {
		login("hitman");
		mapPrefs("hitman");
		ShopActivity shop = shop("weapons");
		assertEquals("Weapon shop", text(shop, R.id.shoptitel));
		assertEquals("Your Credits: 5000 $", text(shop, R.id.creditlabel));
		assertEquals("Knife", row(shop, 0, R.id.itemname));
		assertEquals("Rifle", row(shop, 2, R.id.itemname));
		assertEquals("1200 $", row(shop, 2, R.id.itemcost));

		tapRow(shop, 2);
		assertEquals("Buy", dialogText(R.id.alertTitle));
		assertEquals("Buy Rifle", dialogText(R.id.message));
		assertEquals("40", dialogText(R.id.tName));
		assertEquals("1200 $", dialogText(R.id.tPrice));
		assertEquals("5", dialogText(R.id.tProtect));
		assertEquals("150 Meters", dialogText(R.id.tRange));
		press(alert(), AlertDialog.BUTTON_POSITIVE);

		World.Player hitman = player("hitman");
		assertEquals(3800, hitman.credits);
		assertEquals("Rifle", hitman.slots[4].name);
		assertEquals(Integer.valueOf(5), hitman.slots[4].cur);
		assertEquals("Rifle", prefs().getString("slot4item", null));
		assertEquals("3800", prefs().getString("credits", null));
		assertEquals("Your Credits: 3800 $", text(shop, R.id.creditlabel));
		assertTrue(shop.isFinishing());
		Intent next = started();
		assertEquals(ShopActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("weapons", next.getStringExtra("shoptype"));
		assertEquals("Your Credits: 3800 $", text(open(ShopActivity.class, next), R.id.creditlabel));
	}

	/** SH2: a house without a vault sells one; buying creates it on the server and takes its price. */
	@Test
	public void sh2BuyVaultForHouse() {
		synchronized (world) { world.houses.get(0).vault = null; }
		HouseShopActivity shop = houseShop();
		assertEquals("House items", text(shop, R.id.shoptitel));
		assertEquals("Vault", row(shop, 0, R.id.itemname));
		assertEquals("1000 $", row(shop, 0, R.id.itemcost));

		tapRow(shop, 0);
		assertEquals("Buy", dialogText(R.id.alertTitle));
		assertEquals("Vault", dialogText(R.id.message));
		press(alert(), AlertDialog.BUTTON_POSITIVE);

		assertNotNull(world.houses.get(0).vault);
		assertEquals(0, world.houses.get(0).vault.value);
		assertEquals(4000, player("hitman").credits);
		assertEquals("Your Credits: 4000 $", text(shop, R.id.creditlabel));
		assertEquals("HouseShopActivity", startedScreen());
	}

	/** Too few credits: the insufficiency dialog; afterwards the list still answers, a price equal to the credits is affordable, abort buys nothing. */
	@Test
	public void insufficientCreditsThenListStillAnswers() {
		synchronized (world) { player("hitman").credits = 500; }
		login("hitman");
		mapPrefs("hitman");
		ShopActivity shop = shop("weapons");

		tapRow(shop, 2);
		assertEquals(app.getString(R.string.insufficency_title), title());
		assertEquals(app.getString(R.string.insufficency_text), alertText());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(alert().isShowing());

		tapRow(shop, 1);
		assertEquals("Buy Gun", dialogText(R.id.message));
		assertEquals("500 $", dialogText(R.id.tPrice));
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(500, player("hitman").credits);
		assertNull(player("hitman").slots[4]);
		assertEquals("ShopActivity", startedScreen());
	}

	/** All four slots used: an item gets the no-slot dialog, ammo is still sold, refills the weapon and reloads the shop. */
	@Test
	public void fullInventoryRefusesItemsButSellsAmmo() {
		synchronized (world) {
			World.Player hitman = player("hitman");
			hitman.slots[4] = new World.Slot("Injection", null, null);
			hitman.slots[2].cur = 2;
		}
		login("hitman");
		mapPrefs("hitman");
		ShopActivity shop = shop("items");
		assertEquals("Kevlar Vest", row(shop, 0, R.id.itemname));
		assertEquals("Gun Ammo", row(shop, 3, R.id.itemname));

		tapRow(shop, 0);
		assertEquals(app.getString(R.string.noslot_title), title());
		assertEquals(app.getString(R.string.noslot_text), alertText());
		press(alert(), AlertDialog.BUTTON_POSITIVE);

		tapRow(shop, 3);
		assertEquals(app.getString(R.string.shop_ammotext), dialogText(R.id.message));
		assertEquals("50 $", dialogText(R.id.tPrice));
		assertFalse(dialogShown(R.id.tName));
		press(alert(), AlertDialog.BUTTON_POSITIVE);

		World.Player hitman = player("hitman");
		assertEquals(Integer.valueOf(8), hitman.slots[2].cur);
		assertEquals(4950, hitman.credits);
		assertEquals("Gun Ammo", prefs().getString("ammotype", null));
		assertEquals("Injection", prefs().getString("slot4item", null));
		assertEquals("Your Credits: 4950 $", text(shop, R.id.creditlabel));
		Intent next = started();
		assertEquals("items", next.getStringExtra("shoptype"));
		assertEquals("Your Credits: 4950 $", text(open(ShopActivity.class, next), R.id.creditlabel));
	}

	/** Ammo takes no slot: after Gun Ammo with one slot free, a Kevlar Vest from the reloaded shop lands in that slot. */
	@Test
	public void ammoLeavesFreeSlotForNextItem() {
		login("hitman");
		mapPrefs("hitman");
		ShopActivity shop = shop("items");
		tapRow(shop, 3);
		press(alert(), AlertDialog.BUTTON_POSITIVE);

		shop = open(ShopActivity.class, started());
		tapRow(shop, 0);
		assertNotEquals(app.getString(R.string.noslot_title), title());   // not "Inventory full"
		assertEquals("Buy Kevlar Vest", dialogText(R.id.message));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Kevlar Vest", player("hitman").slots[4].name);
		assertEquals(4650, player("hitman").credits);
	}

	/** A house that has a vault: the house shop says so and sells nothing. */
	@Test
	public void houseWithVaultSaysAlreadyOwned() {
		HouseShopActivity shop = houseShop();
		tapRow(shop, 0);
		assertEquals(app.getString(R.string.shop_hasX_title), title());
		assertEquals(app.getString(R.string.shop_hasX_text) + " Vault", alertText());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(5000, player("hitman").credits);
		assertEquals("1", world.houses.get(0).vault.id);
		assertNull(started());
	}
}
