// Stand-in for the game's server (with GameServer.java): the world it keeps in memory, seeded from world.txt.
// Public fields so tests can look at it and change it; lock the World object (synchronized (world) {...}) to do so.
package gameserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class World {

	/** An account. {@code lat}/{@code lon} are the true position as set_currentposition sent it. */
	public static class Player {
		public String id, nick, pwmd5 = "", email = "", regid = "";
		public long credits;
		public int health, experience, kills, death, level = 1, maxrange = 200;
		public boolean alive = true, visible = true, active = true;
		public long lastDeath, lastLogin;           // epoch ms, 0 = never (sent as NULL)
		public String inSafehouse = "0", inTeamhouse = "0";
		public String teamid = "NULL", teamlead = "NULL"; // "NULL" = no team; teamlead = the lead's user id
		public double lat, lon;
		public String lastKiller = "";              // user id of whoever killed this player last
		public final Slot[] slots = new Slot[5];    // slots[1..4]; null = empty
	}

	/** What sits in an inventory slot. cur/max null = NULL (items and weapons without ammo). */
	public static class Slot {
		public String name;
		public Integer cur, max;
		public Slot(String name, Integer cur, Integer max) { this.name = name; this.cur = cur; this.max = max; }
	}

	/** A catalog entry: kind "weapon", "item" (ammo is an item whose {@code refills} names a weapon) or "house". */
	public static class Item {
		public String kind, name, refills;
		public int id, level = 1, damage, clipSize, rangeM, protection, holdsHits, healthRefill;
		public long price;
		public boolean usesAmmo() { return "weapon".equals(kind) && clipSize > 0; }
	}

	/** Something lying on the map; {@code type} 0 with isweapon 0 = coins (value = amount), else a catalog id. */
	public static class Drop {
		public int id, type, isweapon;
		public long value;
		public double lat, lon;       // true position
		public String owner = "";     // user id of whoever dropped it ("" = nobody)
	}

	/**
	 * A private house ({@code owner} = user id) or a team house ({@code teamid}). {@code lat}/{@code lon} are stored as
	 * the client sends them to set_safehouse: lat = LONGITUDE, lon = LATITUDE, and echoed under the same names.
	 */
	public static class House {
		public String id, owner, teamid, name = "";
		public double lat, lon;
		public long creation, lastPaid;              // epoch ms; lastPaid 0 = NULL
		public Vault vault;                          // null = no vault
		public double trueLat() { return lon; }
		public double trueLon() { return lat; }
	}

	public static class Vault {
		public String id;
		public long value;
		public Vault(String id, long value) { this.id = id; this.value = value; }
	}

	/** A house that can be burgled; true position; {@code loot} = credits a burglary yields. */
	public static class Target {
		public String id;
		public double lat, lon;
		public boolean visible = true;
		public long loot;
	}

	public static class Message {
		public int id;
		public String from, to, subject = "", msg = "";  // plain text; URL-encoded only when sent
		public long time;
		public boolean read;
	}

	public static class Attack {
		public String attacker, victim, weapon;
		public long time;
	}

	public static class Burglary {
		public String attacker, target;
		public long time, credits;
	}

	public final List<Player> players = new ArrayList<>();
	public final Map<String, String> config = new LinkedHashMap<>();
	public final List<Item> catalog = new ArrayList<>();
	public final List<Drop> drops = new ArrayList<>();
	public final List<House> houses = new ArrayList<>();
	public final List<House> teamHouses = new ArrayList<>();
	public final List<Target> targets = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<Attack> attacks = new ArrayList<>();
	public final List<Burglary> burglaries = new ArrayList<>();
	public String minVersion = "1.0.0 beta";
	public int nextId = 100;   // source of new ids (players, drops, houses, vaults, messages)

	/** Wall-clock time. (Not System.currentTimeMillis(): Robolectric rewrites that call to its fake clock.) */
	public static long now() { return new Date().getTime(); }

	public synchronized String newId() { return String.valueOf(nextId++); }

	public synchronized Player player(String nick) {
		for (Player p : players) if (p.nick.equalsIgnoreCase(nick)) return p;
		return null;
	}

	public synchronized Player byId(String id) {
		for (Player p : players) if (p.id.equals(id)) return p;
		return null;
	}

	public synchronized Item item(String kind, String name) {
		for (Item i : catalog) if ((kind == null || i.kind.equals(kind)) && i.name.equals(name)) return i;
		return null;
	}

	public synchronized Item item(String kind, int id) {
		for (Item i : catalog) if (i.kind.equals(kind) && i.id == id) return i;
		return null;
	}

	public synchronized int cfg(String key, int dflt) {
		try { return Integer.parseInt(config.get(key).trim()); } catch (RuntimeException e) { return dflt; }
	}

	/** Level for an amount of XP: the highest n with l<n>_exp <= xp that also has l<n>_health. */
	public synchronized int levelFor(int xp) {
		int level = 1;
		for (int n = 2; config.containsKey("l" + n + "_exp"); n++)
			if (cfg("l" + n + "_exp", Integer.MAX_VALUE) <= xp && config.containsKey("l" + n + "_health")) level = n;
		return level;
	}

	public static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	public static String date(long ms) {
		return ms == 0 ? "NULL" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	/** Great-circle distance in metres between two true positions. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	// ---- seed file ----

	/** Empties the world and fills it from the seed file (format: see world.txt). */
	public synchronized void load(String path) throws IOException {
		players.clear(); config.clear(); catalog.clear(); drops.clear(); houses.clear(); teamHouses.clear();
		targets.clear(); messages.clear(); attacks.clear(); burglaries.clear();
		nextId = 100;
		long now = now();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			String line;
			int n = 0;
			while ((line = r.readLine()) != null) {
				n++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] parts = line.split("\\|");
				String kind = parts[0].trim();
				Map<String, String> f = new LinkedHashMap<>();
				for (int i = 1; i < parts.length; i++) {
					String p = parts[i].trim();
					int eq = p.indexOf('=');
					if (eq < 0) f.put(p, ""); else f.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
				}
				try {
					record(kind, f, now);
				} catch (RuntimeException e) {
					throw new IOException(path + ":" + n + ": " + e.getMessage(), e);
				}
			}
		}
	}

	private void record(String kind, Map<String, String> f, long now) {
		switch (kind) {
			case "version":
				minVersion = f.keySet().iterator().next();
				break;
			case "config":
				config.putAll(f);
				break;
			case "weapon": case "item": case "house": {
				Item i = new Item();
				i.kind = kind;
				i.id = num(f, "id", 0);
				i.name = req(f, "name");
				i.price = num(f, "price", 0);
				i.level = num(f, "level", 1);
				i.damage = num(f, "damage", 0);
				i.clipSize = num(f, "clip", 0);
				i.rangeM = num(f, "range", 0);
				i.protection = num(f, "protection", 0);
				i.holdsHits = num(f, "holds_hits", 0);
				i.healthRefill = num(f, "health_refill", 0);
				i.refills = f.get("refills");
				catalog.add(i);
				break;
			}
			case "player": {
				Player p = new Player();
				p.id = req(f, "id");
				p.nick = req(f, "nick");
				p.email = f.containsKey("email") ? f.get("email") : "";
				p.pwmd5 = f.containsKey("md5") ? f.get("md5") : md5(f.containsKey("password") ? f.get("password") : "");
				p.teamid = f.containsKey("team") ? f.get("team") : "NULL";
				p.teamlead = f.containsKey("teamlead") ? f.get("teamlead") : "NULL";
				p.level = num(f, "level", 1);
				p.health = num(f, "health", 100);
				p.credits = num(f, "credits", 0);
				p.experience = num(f, "experience", 0);
				p.kills = num(f, "kills", 0);
				p.death = num(f, "death", 0);
				p.maxrange = num(f, "maxrange", 200);
				p.alive = num(f, "alive", 1) == 1;
				p.visible = num(f, "visible", 1) == 1;
				p.lastDeath = ago(f, "last_death", now);
				p.lastLogin = ago(f, "last_login", now);
				p.lastKiller = f.containsKey("killer") ? f.get("killer") : "";
				double[] pos = pos(f);
				p.lat = pos[0];
				p.lon = pos[1];
				players.add(p);
				break;
			}
			case "slot": {
				Player p = byId(req(f, "player"));
				Item i = item(null, req(f, "item"));
				if (p == null || i == null) throw new IllegalArgumentException("unknown player or item");
				Integer max = i.usesAmmo() ? i.clipSize : null;
				Integer cur = f.containsKey("cur") ? Integer.valueOf(num(f, "cur", 0)) : max;
				p.slots[num(f, "slot", 0)] = new Slot(i.name, cur, max);
				break;
			}
			case "drop": {
				Drop d = new Drop();
				d.id = num(f, "id", 0);
				d.type = num(f, "type", 0);
				d.isweapon = num(f, "isweapon", 0);
				d.value = num(f, "value", 1);
				d.owner = f.containsKey("owner") ? f.get("owner") : "";
				double[] pos = pos(f);
				d.lat = pos[0];
				d.lon = pos[1];
				drops.add(d);
				break;
			}
			case "safehouse": case "teamhouse": {
				House h = new House();
				h.id = req(f, "id");
				h.name = f.containsKey("name") ? f.get("name") : "";
				if (kind.equals("safehouse")) h.owner = req(f, "owner"); else h.teamid = req(f, "team");
				double[] pos = pos(f);
				h.lat = pos[1];   // stored the client's way: lat = LONGITUDE
				h.lon = pos[0];   //                          lon = LATITUDE
				h.creation = ago(f, "created", now);
				h.lastPaid = ago(f, "paid", now);
				if (f.containsKey("vault")) h.vault = new Vault(f.get("vault"), num(f, "vaultvalue", 0));
				(kind.equals("safehouse") ? houses : teamHouses).add(h);
				break;
			}
			case "target": {
				Target t = new Target();
				t.id = req(f, "id");
				t.loot = num(f, "loot", 100);
				t.visible = num(f, "visible", 1) == 1;
				double[] pos = pos(f);
				t.lat = pos[0];
				t.lon = pos[1];
				targets.add(t);
				break;
			}
			case "message": {
				Message m = new Message();
				m.id = num(f, "id", 0);
				m.from = req(f, "from");
				m.to = req(f, "to");
				m.time = ago(f, "ago", now);
				m.read = num(f, "read", 0) == 1;
				m.subject = f.containsKey("subject") ? f.get("subject") : "";
				m.msg = f.containsKey("msg") ? f.get("msg") : "";
				messages.add(m);
				break;
			}
			default:
				throw new IllegalArgumentException("unknown record " + kind);
		}
		for (String k : new String[] {"id", "vault"})
			if (f.containsKey(k) && f.get(k).matches("\\d+")) nextId = Math.max(nextId, Integer.parseInt(f.get(k)) + 1);
	}

	private static String req(Map<String, String> f, String k) {
		String v = f.get(k);
		if (v == null) throw new IllegalArgumentException("missing " + k);
		return v;
	}

	private static int num(Map<String, String> f, String k, int dflt) {
		return f.containsKey(k) ? Integer.parseInt(f.get(k)) : dflt;
	}

	private static double[] pos(Map<String, String> f) {
		String[] ll = req(f, "pos").split(",");
		return new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
	}

	/** "3h", "5d", "90m" before now; absent = 0 (never). */
	private static long ago(Map<String, String> f, String k, long now) {
		String v = f.get(k);
		if (v == null || v.isEmpty()) return 0;
		long n = Long.parseLong(v.substring(0, v.length() - 1));
		switch (v.charAt(v.length() - 1)) {
			case 'm': return now - n * 60000L;
			case 'h': return now - n * 3600000L;
			case 'd': return now - n * 86400000L;
			default: throw new IllegalArgumentException("bad time " + v);
		}
	}
}
