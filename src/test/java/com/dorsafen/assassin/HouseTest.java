package com.dorsafen.assassin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import gameserver.World;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HouseTest extends GameTestBase {

	private static final long DAY = 86400000L;

	/** Hitman enters his house Hideout with the extras the map's house dialog passes (marker title and position). */
	private SafehouseActivity enterHideout() {
		login("hitman");
		mapPrefs("hitman");
		return open(SafehouseActivity.class,
				new Intent().putExtra("name", "Hideout").putExtra("lat", 48.2082).putExtra("lon", 16.37434));
	}

	private World.House hideout() {
		return world.houses.isEmpty() ? null : world.houses.get(0);
	}

	private Dialog openVault(SafehouseActivity house) {
		click(house, R.id.vaultbutton);
		return dialog();
	}

	private SeekBar seekbar(Dialog vault) {
		return vault.findViewById(R.id.vault_seekbar);
	}

	private String vaultButton(Dialog vault) {
		return ((TextView) vault.findViewById(R.id.vault_button)).getText().toString();
	}

	private void transfer(Dialog vault, int progress) {
		seekbar(vault).setProgress(progress);
		vault.findViewById(R.id.vault_button).performClick();
		settle();
	}

	/** H1: the house screen shows the house, its vault button, open shops and give-up; the server has the player inside and hidden; the mail icon follows the unread poll. */
	@Test
	public void h1EnterHouseShowsIt() {
		SafehouseActivity house = enterHideout();
		assertEquals("Hideout", text(house, R.id.nameview));
		assertTrue(shown(house, R.id.vaultbutton));
		assertTrue(shown(house, R.id.btnWeapons));
		assertEquals("Item shop", text(house, R.id.btnItems));
		String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(hideout().creation));
		Calendar minimum = Calendar.getInstance();
		minimum.setTimeInMillis(hideout().creation);
		minimum.add(Calendar.DATE, 3);
		String deletable = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(minimum.getTime());
		assertEquals("Created:\n" + created, text(house, R.id.creationLabel));
		assertEquals("Can be given up from:\n" + deletable, text(house, R.id.deletionLabel));
		assertTrue(house.findViewById(R.id.btnGiveup).isClickable());
		assertEquals("1", prefs().getString("houseid", null));
		assertEquals("1", prefs().getString("vaultid", null));

		World.Player hitman = player("hitman");
		assertTrue(settleUntil(() -> "1".equals(hitman.inSafehouse)));
		assertFalse(hitman.visible);

		wait(5);
		ImageView mail = house.findViewById(R.id.message);
		assertEquals(R.drawable.ic_message_enabled, shadowOf(mail.getDrawable()).getCreatedFromResId());
	}

	/** H2: the vault dialog; with credits up to 1200 the slider reaches the vault value only; steps of 100; Close changes nothing. */
	@Test
	public void h2VaultDialogSlider() {
		synchronized (world) { player("hitman").credits = 1000; }
		SafehouseActivity house = enterHideout();
		Dialog vault = openVault(house);
		assertEquals(app.getString(R.string.vault_title), String.valueOf(shadowOf(vault).getTitle()));
		assertEquals(1000, seekbar(vault).getMax());
		assertEquals(1000, seekbar(vault).getProgress());
		assertEquals("+/- 0", vaultButton(vault));

		seekbar(vault).setProgress(750);
		assertEquals("withdraw 300.0", vaultButton(vault));
		seekbar(vault).setProgress(1000);
		assertEquals("+/- 0", vaultButton(vault));

		clickHandler(vault.getWindow().getDecorView(), "closeclick");
		assertFalse(vault.isShowing());
		assertEquals(1000, hideout().vault.value);
		assertEquals(1000, player("hitman").credits);
	}

	/** Vault transfers: withdraw and deposit move credits on the server and reload the vault and credits; a refusal is toasted. */
	@Test
	public void vaultTransferBothWays() {
		SafehouseActivity house = enterHideout();
		Dialog vault = openVault(house);
		assertEquals(4800, seekbar(vault).getMax());
		transfer(vault, 700);
		assertFalse(vault.isShowing());
		assertTrue(ShadowToast.showedToast("transferring..."));
		assertTrue(settleUntil(() -> "done".equals(toast())));
		assertEquals(700, hideout().vault.value);
		assertEquals(5300, player("hitman").credits);
		assertEquals("5300", prefs().getString("credits", null));

		vault = openVault(house);
		assertEquals(700, seekbar(vault).getProgress());
		assertEquals(4800, seekbar(vault).getMax());
		seekbar(vault).setProgress(1250);
		assertEquals("put 500.0", vaultButton(vault));
		ShadowToast.reset();
		transfer(vault, 1250);
		assertTrue(settleUntil(() -> "done".equals(toast())));
		assertEquals(1200, hideout().vault.value);
		assertEquals(4800, player("hitman").credits);

		synchronized (world) { hideout().vault.value = 100; }
		vault = openVault(house);
		transfer(vault, 200);
		assertTrue(settleUntil(() -> "Not enough credits in the vault".equals(toast())));
		assertEquals(100, hideout().vault.value);
		assertEquals(4800, player("hitman").credits);
	}

	/** H3: the shop buttons open the weapon shop, the item shop and the house shop, leaving the house screen. */
	@Test
	public void h3ShopButtonsOpenShops() {
		SafehouseActivity house = enterHideout();
		click(house, R.id.btnWeapons);
		Intent next = started();
		assertEquals(ShopActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("weapons", next.getStringExtra("shoptype"));
		assertTrue(house.isFinishing());

		house = enterHideout();
		click(house, R.id.btnItems);
		next = started();
		assertEquals(ShopActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("items", next.getStringExtra("shoptype"));

		house = enterHideout();
		clickHandler(house, "InvShopClick");
		assertEquals("HouseShopActivity", startedScreen());
		assertTrue(house.isFinishing());
	}

	/** H4: give-up asks first (Close keeps the house); Yes deletes the house on the server and returns to the map. */
	@Test
	public void h4GiveUpHouse() {
		SafehouseActivity house = enterHideout();
		click(house, R.id.btnGiveup);
		assertEquals("Hideout", String.valueOf(shadowOf(alert()).getTitle()));
		assertEquals(app.getString(R.string.safehouse_giveup), alertText());
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, world.houses.size());
		assertNull(started());

		click(house, R.id.btnGiveup);
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(settleUntil(() -> world.houses.isEmpty()));
		assertEquals("0", player("hitman").inSafehouse);
		assertEquals("0", prefs().getString("houseid", null));
		assertEquals("", prefs().getString("inHouse", null));
		assertTrue(prefs().getBoolean("visibleonmap", false));
		assertEquals("MainActivity", startedScreen());
	}

	/** H5: leaving keeps the house, tells the server the player is out and returns to the map. */
	@Test
	public void h5LeaveHouse() {
		SafehouseActivity house = enterHideout();
		assertTrue(settleUntil(() -> "1".equals(player("hitman").inSafehouse)));
		clickHandler(house, "leaveclick");
		assertTrue(settleUntil(() -> "0".equals(player("hitman").inSafehouse)));
		assertEquals(1, world.houses.size());
		assertEquals("0", prefs().getString("houseid", null));
		assertTrue(prefs().getBoolean("visibleonmap", false));
		assertEquals("MainActivity", startedScreen());
		assertTrue(house.isFinishing());
	}

	/** H6: Back opens the menu; Quit asks (Cancel stays), then closes the app with the player still in the house, so a start with houseid returns there; mail and trophy buttons. */
	@Test
	public void h6CloseAppFromHouse() {
		SafehouseActivity house = enterHideout();
		house.onBackPressed();
		shadowOf(house).clickMenuItem(R.id.safehouse_close);
		settle();
		assertEquals(app.getString(R.string.closeapp_title), String.valueOf(shadowOf(alert()).getTitle()));
		assertEquals(app.getString(R.string.safehouse_closeapp_message), alertText());
		press(alert(), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(house.isFinishing());

		shadowOf(house).clickMenuItem(R.id.safehouse_close);
		settle();
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(house.isFinishing());
		assertTrue(settleUntil(() -> "1".equals(player("hitman").inSafehouse)));

		house = open(SafehouseActivity.class, new Intent().putExtra("houseid", player("hitman").inSafehouse));
		assertEquals("Hideout", text(house, R.id.nameview));
		assertTrue(shown(house, R.id.vaultbutton));

		click(house, R.id.message);
		assertEquals("MessagesActivity", startedScreen());
		house = open(SafehouseActivity.class, new Intent().putExtra("houseid", "1"));
		clickHandler(house, "trophyclick");
		assertEquals("LeaderboardActivity", startedScreen());
	}

	/** An unpaid private house blocks both shops; a house younger than the minimum days cannot be given up. */
	@Test
	public void unpaidYoungHouseBlocksShopsAndGiveUp() {
		synchronized (world) {
			hideout().lastPaid = World.now() - 2 * DAY;
			hideout().creation = World.now() - DAY;
		}
		SafehouseActivity house = enterHideout();
		assertFalse(shown(house, R.id.btnWeapons));
		assertEquals("House not paid", text(house, R.id.btnItems));
		assertFalse(house.findViewById(R.id.btnItems).isClickable());
		assertFalse(house.findViewById(R.id.btnGiveup).isClickable());
	}

	/** H7: the team house; no vault, unpaid does not block the shops, give-up only for the team lead, house shop is the team one. */
	@Test
	public void h7TeamHouse() {
		synchronized (world) {
			World.House base = world.teamHouses.get(0);
			base.creation = World.now() - 5 * DAY;
			base.lastPaid = World.now() - 2 * DAY;
		}
		Intent enter = new Intent().putExtra("name", "Team Base").putExtra("lat", 48.20766).putExtra("lon", 16.3738);
		login("hitman");
		mapPrefs("hitman");
		TeamSafehouseActivity house = open(TeamSafehouseActivity.class, new Intent(enter));
		assertEquals("Team Base", text(house, R.id.nameview));
		assertFalse(shown(house, R.id.vaultbutton));
		assertTrue(shown(house, R.id.btnWeapons));
		assertEquals("Item shop", text(house, R.id.btnItems));
		assertTrue(shown(house, R.id.btnGiveup));
		assertTrue(settleUntil(() -> "2".equals(player("hitman").inTeamhouse)));
		clickHandler(house, "InvShopClick");
		assertEquals("TeamHouseShopActivity", startedScreen());

		login("partner");
		mapPrefs("partner");
		house = open(TeamSafehouseActivity.class, new Intent(enter));
		assertEquals("Team Base", text(house, R.id.nameview));
		assertFalse(shown(house, R.id.btnGiveup));
		assertTrue(settleUntil(() -> "2".equals(player("partner").inTeamhouse)));
	}
}
