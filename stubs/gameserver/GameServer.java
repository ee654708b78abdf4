// Stand-in for the game's server: a small in-memory server on the JDK's com.sun.net.httpserver that answers every
// endpoint the app calls (shared/reference/server-api.md), computed from the request and the World (World.java),
// seeded from stubs/gameserver/world.txt. HTTP on localhost:80, HTTPS on localhost:443 (same handlers); /Assassin/
// calls, which carry credentials, are refused over plain HTTP.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import gameserver.World.Drop;
import gameserver.World.House;
import gameserver.World.Item;
import gameserver.World.Message;
import gameserver.World.Player;
import gameserver.World.Slot;
import gameserver.World.Target;

public class GameServer implements HttpHandler {

	/** Radius (m) for nearby agents, drops and burglary targets. */
	public static double RANGE_M = 1000;

	/** The world; handlers and tests lock this object. Reloaded in place by every start(). */
	public final World world = new World();

	private static GameServer instance;

	/**
	 * Binds the ports once (HTTP 80, HTTPS 443 on 127.0.0.1 and, if possible, ::1) and (re)loads the world from the
	 * seed file ({@code -Dgameserver.seed}, default stubs/gameserver/world.txt).
	 */
	public static synchronized GameServer start() {
		if (instance == null) instance = new GameServer();
		try {
			instance.world.load(System.getProperty("gameserver.seed", "stubs/gameserver/world.txt"));
		} catch (IOException e) {
			throw new UncheckedIOException("game server seed", e);
		}
		instance.bind();
		return instance;
	}

	public static void main(String[] args) throws InterruptedException {
		GameServer gs = start();
		System.out.println("game server stand-in: http://localhost:80" + (gs.sslContext != null ? ", https://localhost:443" : ""));
		Object forever = new Object();
		synchronized (forever) {
			while (true) forever.wait();
		}
	}

	/** Closes the ports; a later start() binds them again. */
	public void stop() {
		for (HttpServer s : servers) s.stop(0);
		servers.clear();
	}

	private static final List<HttpServer> servers = new ArrayList<>();

	private void bind() {
		if (!servers.isEmpty()) return;
		final Throwable[] failure = new Throwable[1];
		// Started from a daemon thread so that the servers' own threads are daemons and never keep a JVM alive.
		Thread t = new Thread(() -> {
			try {
				servers.add(server(false, "127.0.0.1"));
				SSLContext ssl = ssl();
				if (ssl != null) servers.add(server(true, "127.0.0.1"));
				try {
					servers.add(server(false, "::1"));
					if (ssl != null) servers.add(server(true, "::1"));
				} catch (IOException ignored) { // no IPv6 loopback: IPv4 is enough
				}
			} catch (Throwable e) {
				failure[0] = e;
			}
		}, "gameserver-start");
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			stop();
			throw new IllegalStateException("game server stand-in cannot bind", failure[0]);
		}
	}

	private SSLContext sslContext;

	private HttpServer server(boolean https, String host) throws IOException {
		InetSocketAddress addr = new InetSocketAddress(host, https ? 443 : 80);
		HttpServer s;
		if (https) {
			HttpsServer hs = HttpsServer.create(addr, 50);
			hs.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			s = hs;
		} else {
			s = HttpServer.create(addr, 50);
		}
		s.createContext("/", this);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "gameserver");
			t.setDaemon(true);
			return t;
		}));
		s.start();
		return s;
	}

	/** TLS from the keystore made by the build ({@code -Dgameserver.keystore}, storepass "localhost"); null if none. */
	private SSLContext ssl() {
		String path = System.getProperty("gameserver.keystore", "target/localhost.jks");
		char[] pass = "localhost".toCharArray();
		for (String type : new String[] {KeyStore.getDefaultType(), "JKS", "PKCS12"}) {
			try (InputStream in = new FileInputStream(path)) {
				KeyStore ks = KeyStore.getInstance(type);
				ks.load(in, pass);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pass);
				// The JVM's first TLS provider: under Robolectric that is Conscrypt, and the JDK's own (SunJSSE) then fails
				// its first handshake, as its elliptic-curve setup then runs against Conscrypt's parameters.
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), null, null);
				try { // one ClientHello now, so that the provider's classes are set up before anything else comes first
					SSLEngine e = ctx.createSSLEngine("localhost", 443);
					e.setUseClientMode(true);
					e.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(e.getSession().getPacketBufferSize()));
				} catch (Throwable ignored) {
				}
				return sslContext = ctx;
			} catch (Exception e) {
				if (type.equals("PKCS12"))
					System.err.println("game server stand-in: no HTTPS, cannot use keystore " + path + ": " + e);
			}
		}
		return null;
	}

	// ---- HTTP ----

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
	}

	private static Reply text(Object s) {
		return new Reply(200, "text/plain; charset=utf-8", String.valueOf(s).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			q.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1)));
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/Assassin/") && !(ex instanceof HttpsExchange))
				r = new Reply(403, "text/plain; charset=utf-8", "HTTPS only".getBytes(StandardCharsets.UTF_8));
			else synchronized (world) {
				r = route(path, q);
			}
			if (Boolean.getBoolean("gameserver.log"))
				System.err.println("gameserver: " + ex.getRequestMethod() + " " + path + " " + q + " -> " + r.status + " "
						+ (r.type.startsWith("image") ? "(png)" : new String(r.body, StandardCharsets.UTF_8)));
		} catch (Throwable e) {
			r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** application/x-www-form-urlencoded, percent-escapes read as ISO-8859-1 (as the app sends them). */
	private static Map<String, String> form(String s) throws UnsupportedEncodingException {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, "ISO-8859-1"), URLDecoder.decode(v, "ISO-8859-1"));
		}
		return m;
	}

	private Reply route(String path, Map<String, String> q) throws Exception {
		if (path.startsWith("/Assassin/API/") && path.endsWith(".php")) {
			Reply r = api(path.substring("/Assassin/API/".length(), path.length() - 4), q);
			return r != null ? r : new Reply(404, "text/plain; charset=utf-8", "unknown endpoint".getBytes(StandardCharsets.UTF_8));
		}
		switch (path) {
			case "/Assassin": case "/Assassin/":
				return text("online");
			case "/get_avatar.php":
				return new Reply(200, "image/png", png(colour("user" + q.get("userid"))));
			case "/get_grouplogo.php":
				return new Reply(200, "image/png", png(colour("team" + q.get("teamid"))));
			case "/": case "/index.html":
				return new Reply(200, "text/html; charset=utf-8",
						"<html><body>Game server stand-in</body></html>".getBytes(StandardCharsets.UTF_8));
			default:
				return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- JSON (every value a JSON string, null as null; non-ASCII escaped so any reader charset works) ----

	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Reply json(List<Map<String, Object>> rows) {
		StringBuilder b = new StringBuilder("[");
		for (Map<String, Object> r : rows) {
			if (b.length() > 1) b.append(',');
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : r.entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, e.getKey()).append(':');
				if (e.getValue() == null) b.append("null"); else quote(b, String.valueOf(e.getValue()));
			}
			b.append('}');
		}
		return new Reply(200, "application/json; charset=utf-8", b.append(']').toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply json(Map<String, Object> one) {
		List<Map<String, Object>> l = new ArrayList<>();
		if (one != null) l.add(one);
		return json(l);
	}

	private static StringBuilder quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"');
	}

	private static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static String flag(boolean b) { return b ? "1" : "0"; }

	private static String nullable(Integer i) { return i == null ? "NULL" : String.valueOf(i); }

	private static double dbl(String s) {
		try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return Double.NaN; }
	}

	private static int integer(String s, int dflt) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
	}

	private static boolean same(double a, double b) { return Math.abs(a - b) < 1e-6; }

	// ---- the endpoints ----

	private Reply api(String name, Map<String, String> q) throws Exception {
		World w = world;
		long now = World.now();
		Player p = w.byId(String.valueOf(q.get("userid")));
		List<Map<String, Object>> rows = new ArrayList<>();
		switch (name) {
			// start, login, player
			case "check_login": {
				Player u = w.player(String.valueOf(q.get("playername")));
				if (u == null || !u.active || !u.pwmd5.equalsIgnoreCase(String.valueOf(q.get("password")))) return text("NOK");
				u.lastLogin = now;
				return text("OK");
			}
			case "get_minreqversion":
				return text(w.minVersion);
			case "setGCMreg":
				if (p == null) return text("NOK");
				p.regid = String.valueOf(q.get("registrar"));
				return text("OK");
			case "get_userdata": {
				Player u = w.player(String.valueOf(q.get("username")));
				return json(u == null ? null : row("nick", u.nick, "id", u.id, "email", u.email, "credits", u.credits,
						"health", u.health, "experience", u.experience, "kills", u.kills, "death", u.death, "level", u.level,
						"alive", flag(u.alive), "last_death", World.date(u.lastDeath), "last_login", World.date(u.lastLogin),
						"in_safehouse", u.inSafehouse, "in_teamhouse", u.inTeamhouse, "maxrange", u.maxrange,
						"visible", flag(u.visible), "teamid", u.teamid, "teamlead", u.teamlead));
			}
			case "get_userid": {
				Player u = w.player(String.valueOf(q.get("username")));
				return text(u == null ? "0" : u.id);
			}
			case "get_relevantconfigs":
				for (Map.Entry<String, String> e : w.config.entrySet()) rows.add(row("confkey", e.getKey(), "value", e.getValue()));
				return json(rows);
			case "get_myitems":
				if (p != null)
					for (int i = 1; i <= 4; i++)
						if (p.slots[i] != null)
							rows.add(row("name", p.slots[i].name, "slot", i, "cur", nullable(p.slots[i].cur), "max", nullable(p.slots[i].max)));
				return json(rows);
			case "get_userdetails": {
				Player u = w.player(String.valueOf(q.get("username")));
				return json(u == null ? null : row("kills", u.kills, "death", u.death, "level", u.level, "health", u.health, "id", u.id));
			}
			case "get_unreadmessages": {
				int n = 0;
				for (Message m : w.messages) if (!m.read && m.to.equals(q.get("userid"))) n++;
				return text(n);
			}

			// map contents. Positions: JSON "lat" = LONGITUDE, "lon" = LATITUDE; mylat = LONGITUDE, mylon = LATITUDE.
			case "set_currentposition": {
				Player u = w.byId(String.valueOf(q.get("hitman")));
				if (u == null) return text("NOK");
				double lat = dbl(String.valueOf(q.get("lat"))), lon = dbl(String.valueOf(q.get("lon")));
				if (!Double.isNaN(lat) && !Double.isNaN(lon) && !(lat == 0 && lon == 0)) { // 0,0 = "in a house": keep the last fix
					u.lat = lat;
					u.lon = lon;
				}
				u.visible = !"0".equals(q.get("visible"));
				return text("OK");
			}
			case "get_nearbyagents": {
				double lat = dbl(String.valueOf(q.get("mylon"))), lon = dbl(String.valueOf(q.get("mylat")));
				for (Player u : w.players)
					if (u != p && World.distance(lat, lon, u.lat, u.lon) <= RANGE_M)
						rows.add(row("visible", flag(u.visible && u.alive), "name", u.nick, "lon", u.lat, "lat", u.lon, "teamid", u.teamid));
				return json(rows);
			}
			case "get_droppeditems": {
				double lat = dbl(String.valueOf(q.get("mylon"))), lon = dbl(String.valueOf(q.get("mylat")));
				for (Drop d : w.drops)
					if (World.distance(lat, lon, d.lat, d.lon) <= RANGE_M)
						rows.add(row("value", d.value, "type", d.type, "isweapon", d.isweapon, "lon", d.lat, "lat", d.lon, "id", d.id));
				return json(rows);
			}
			case "get_nearbyburglars": {
				double lat = dbl(String.valueOf(q.get("mylon"))), lon = dbl(String.valueOf(q.get("mylat")));
				for (Target t : w.targets)
					if (World.distance(lat, lon, t.lat, t.lon) <= RANGE_M)
						rows.add(row("visible", flag(t.visible), "id", t.id, "lon", t.lat, "lat", t.lon));
				return json(rows);
			}
			case "get_safehouses":
				for (House h : w.houses)
					if (p != null && p.id.equals(h.owner) && rows.size() < 3)
						rows.add(row("name", h.name, "lon", h.lon, "lat", h.lat, "id", h.id));
				return json(rows);
			case "get_team_safehouses":
				for (House h : w.teamHouses)
					if (h.teamid.equals(q.get("teamid")))
						rows.add(row("name", h.name, "lon", h.lon, "lat", h.lat, "id", h.id));
				return json(rows);

			// combat, items
			case "get_validweapons": {
				double distance = dbl(String.valueOf(q.get("distance")));
				if (Double.isNaN(distance)) distance = 0;
				List<Map<String, Object>> unusable = new ArrayList<>();
				if (p != null)
					for (int i = 1; i <= 4; i++) {
						Slot s = p.slots[i];
						Item it = s == null ? null : w.item("weapon", s.name);
						if (it == null || it.rangeM < distance) continue;
						boolean usable = !it.usesAmmo() || (s.cur != null && s.cur > 0);
						String ammo = it.usesAmmo() ? String.valueOf(s.cur == null ? 0 : s.cur) : "1";
						(usable ? rows : unusable).add(row("name", it.name, "range_m", it.rangeM, "hasammo", ammo, "uses_ammo", flag(it.usesAmmo())));
					}
				rows.addAll(unusable);
				return json(rows.size() > 4 ? rows.subList(0, 4) : rows);
			}
			case "get_attackslasthour":
				return text(attacksLastHour(String.valueOf(q.get("attacker")), String.valueOf(q.get("victim")), now));
			case "attack":
				return json(attack(w.byId(String.valueOf(q.get("attacker"))), w.byId(String.valueOf(q.get("victim"))),
						String.valueOf(q.get("weapon")), now));
			case "get_burglarcount":
				return text(burglaryCount(String.valueOf(q.get("attacker")), now));
			case "burglary":
				return text(burglary(w.byId(String.valueOf(q.get("attacker"))), now));
			case "aquireitem": {
				Drop d = drop(q.get("itemid"));
				if (p == null || d == null || d.isweapon != 0 || d.type != 0) return text("ERROR");
				if (p.id.equals(d.owner)) return text("NOOWNMONEY");
				p.credits += d.value;
				w.drops.remove(d);
				return text("OK");
			}
			case "pickupitem": {
				Drop d = drop(q.get("item"));
				int slot = integer(String.valueOf(q.get("nextslot")), 0);
				Item it = d == null ? null : w.item(d.isweapon != 0 ? "weapon" : "item", d.type);
				if (p == null || it == null || (d.isweapon == 0 && d.type == 0) || slot < 1 || slot > 4 || p.slots[slot] != null)
					return text("ERROR");
				p.slots[slot] = it.usesAmmo() ? new Slot(it.name, (int) Math.min(d.value, it.clipSize), it.clipSize) : new Slot(it.name, null, null);
				w.drops.remove(d);
				return text("OK");
			}
			case "drop_item": {
				int i = slotOf(p, String.valueOf(q.get("item")));
				if (i == 0) return text("NOK");
				Slot s = p.slots[i];
				Item it = w.item(null, s.name);
				p.slots[i] = null;
				if (it != null && !it.kind.equals("house")) {
					Drop d = new Drop();
					d.id = Integer.parseInt(w.newId());
					d.type = it.id;
					d.isweapon = it.kind.equals("weapon") ? 1 : 0;
					d.value = it.usesAmmo() && s.cur != null ? s.cur : 1;
					d.lat = p.lat;
					d.lon = p.lon;
					d.owner = p.id;
					w.drops.add(d);
				}
				return text("OK");
			}

			// houses and vaults (house lat/lon stored as received)
			case "set_safehouse": {
				if (p == null) return text("NOK");
				int owned = 0;
				for (House h : w.houses) if (p.id.equals(h.owner)) owned++;
				if (owned >= 3) return text("MAXREACHED");
				return text(newHouse(p, null, q, now));
			}
			case "set_team_safehouse": {
				String team = String.valueOf(q.get("teamid"));
				Player lead = null;
				for (Player u : w.players) if (u.teamid.equals(team) && !team.equals("NULL")) lead = w.byId(u.teamlead);
				if (lead == null) return text("NOTEAM");
				for (House h : w.teamHouses) if (h.teamid.equals(team)) return text("MAXREACHED");
				return text(newHouse(lead, team, q, now));
			}
			case "get_safehouse_det":
			case "get_team_safehouse_det": {
				boolean team = name.startsWith("get_team");
				House h = findHouse(team, team ? String.valueOf(q.get("teamid")) : (p == null ? "" : p.id), q, p);
				return json(h == null ? null : row("name", h.name, "lon", h.lon, "lat", h.lat, "id", h.id,
						"creation", World.date(h.creation), "curdate", World.date(now), "last_paid", World.date(h.lastPaid)));
			}
			case "get_safehouse_inventory":
			case "get_team_safehouse_inventory": {
				House h = house(name.startsWith("get_team") ? w.teamHouses : w.houses, q.get("houseid"));
				return json(h == null || h.vault == null ? row("vaultid", "0", "vaultvalue", "0")
						: row("vaultid", h.vault.id, "vaultvalue", h.vault.value));
			}
			case "set_currentsafehouse":
			case "set_current_team_safehouse": {
				boolean team = name.equals("set_current_team_safehouse");
				String id = String.valueOf(q.get("houseid"));
				House h = house(team ? w.teamHouses : w.houses, id);
				if (p == null || !(id.equals("0") || (h != null && (team ? h.teamid.equals(p.teamid) : p.id.equals(h.owner)))))
					return text("NOK");
				if (team) p.inTeamhouse = id; else p.inSafehouse = id;
				return text("OK");
			}
			case "del_safehouse":
			case "del_team_safehouse": {
				boolean team = name.equals("del_team_safehouse");
				String who = team ? String.valueOf(q.get("teamid")) : (p == null ? "" : p.id);
				double lat = dbl(String.valueOf(q.get("lat"))), lon = dbl(String.valueOf(q.get("lon")));
				for (Iterator<House> it = (team ? w.teamHouses : w.houses).iterator(); it.hasNext(); ) {
					House h = it.next();
					if (!who.equals(team ? h.teamid : h.owner)) continue;
					if (!(same(h.lat, lat) && same(h.lon, lon)) && !(team && h.id.equals(q.get("houseid")))) continue;
					it.remove();
					for (Player u : w.players) {
						if (!team && u.inSafehouse.equals(h.id)) u.inSafehouse = "0";
						if (team && u.inTeamhouse.equals(h.id)) u.inTeamhouse = "0";
					}
				}
				return text("OK");
			}
			case "vault_transfer":
			case "vault_transfer_team": {
				boolean team = name.equals("vault_transfer_team");
				House h = null;
				for (House x : team ? w.teamHouses : w.houses)
					if (x.vault != null && x.vault.id.equals(q.get("vaultid"))) h = x;
				if (p == null || h == null || !(team ? h.teamid.equals(p.teamid) : p.id.equals(h.owner))) return text("Unknown vault");
				int amount = integer(String.valueOf(q.get("amount")).replace("+", ""), Integer.MIN_VALUE);
				if (amount == Integer.MIN_VALUE) return text("Invalid amount");
				if (amount > h.vault.value) return text("Not enough credits in the vault");
				if (-amount > p.credits) return text("Not enough credits");
				h.vault.value -= amount;
				p.credits += amount;
				return text("OK");
			}

			// shops
			case "get_weapons":
			case "get_items":
			case "get_houseitems": {
				String kind = name.equals("get_weapons") ? "weapon" : name.equals("get_items") ? "item" : "house";
				int level = integer(String.valueOf(q.get("level")), 1);
				for (Item it : w.catalog)
					if (it.kind.equals(kind) && it.level <= level) rows.add(row("id", it.id, "name", it.name, "price", it.price));
				return json(rows);
			}
			case "get_selectedweapon": {
				Item it = w.item("weapon", integer(String.valueOf(q.get("dbid")), -1));
				return json(it == null ? null : row("damage", it.damage, "price", it.price, "clip_size", it.clipSize, "range_m", it.rangeM, "name", it.name));
			}
			case "get_selecteditem": {
				Item it = w.item("item", integer(String.valueOf(q.get("dbid")), -1));
				return json(it == null ? null : row("protection", it.protection, "price", it.price, "holds_hits", it.holdsHits,
						"health_refill", it.healthRefill, "name", it.name));
			}
			case "purchaseitem": {
				Item it = w.item("weapons".equals(q.get("shoptype")) ? "weapon" : "item", integer(String.valueOf(q.get("dbid")), -1));
				int slot = integer(String.valueOf(q.get("nextslot")), 0);
				String result = "NOK";
				if (p != null && it != null && it.refills == null && slot >= 1 && slot <= 4 && p.slots[slot] == null && p.credits >= it.price) {
					p.slots[slot] = it.usesAmmo() ? new Slot(it.name, it.clipSize, it.clipSize) : new Slot(it.name, null, null);
					p.credits -= it.price;
					result = "OK";
				}
				return json(row("result", result));
			}
			case "purchaseammo": {
				Item ammo = w.item("item", String.valueOf(q.get("ammotype")));
				int i = ammo == null || ammo.refills == null ? 0 : slotOf(p, ammo.refills);
				String result = "NOK";
				if (i > 0 && p.credits >= ammo.price && p.slots[i].max != null) {
					p.slots[i].cur = p.slots[i].max;
					p.credits -= ammo.price;
					result = "OK";
				}
				return json(row("result", result));
			}
			case "purchasehouseitem":
			case "purchaseteamhouseitem": {
				boolean team = name.equals("purchaseteamhouseitem");
				Item it = w.item("house", integer(String.valueOf(q.get("dbid")), -1));
				House h = house(team ? w.teamHouses : w.houses, q.get("houseid"));
				String result = "NOK";
				if (p != null && it != null && h != null && h.vault == null && p.credits >= it.price
						&& (team ? h.teamid.equals(p.teamid) : p.id.equals(h.owner))) {
					h.vault = new World.Vault(w.newId(), 0);
					p.credits -= it.price;
					result = "OK";
				}
				return json(row("result", result));
			}

			// death
			case "get_lastkiller": {
				Player k = p == null ? null : w.byId(p.lastKiller);
				return text(k == null ? "unknown" : k.nick);
			}
			case "get_revitalizers":
				if (p != null)
					for (int i = 1; i <= 4; i++) {
						Item it = p.slots[i] == null ? null : w.item("item", p.slots[i].name);
						if (it != null && it.healthRefill > 0) rows.add(row("name", it.name, "health_refill", it.healthRefill, "id", i));
					}
				return json(rows);
			case "revitalize": {
				int i = integer(String.valueOf(q.get("healitem")), 0);
				Item it = p == null || i < 1 || i > 4 || p.slots[i] == null ? null : w.item("item", p.slots[i].name);
				if (p == null || p.alive || it == null || it.healthRefill <= 0) return json(row("result", "NOK"));
				p.slots[i] = null;
				p.alive = true;
				p.health = Math.min(it.healthRefill, maxHealth(p));
				return json(row("result", "OK"));
			}
			case "full_respawn":
				if (p == null || p.alive || p.lastDeath + w.cfg("respawn_hrs", 2) * 3600000L > now) return json(row("result", "NOK"));
				p.alive = true;
				p.health = maxHealth(p);
				return json(row("result", "OK"));

			// leaderboard, messages
			case "get_leaderboard": {
				final String field = String.valueOf(q.get("orderfield"));
				final int sign = "ASC".equalsIgnoreCase(q.get("order")) ? 1 : -1;
				List<Player> l = new ArrayList<>(w.players);
				l.sort(Comparator.comparingLong((Player u) -> sign * stat(u, field)).thenComparing(u -> u.nick));
				int amount = integer(String.valueOf(q.get("amount")), 50);
				for (Player u : l.subList(0, Math.max(0, Math.min(amount, l.size()))))
					rows.add(row("id", u.id, "nick", u.nick, "level", u.level, "experience", u.experience, "kills", u.kills, "death", u.death));
				return json(rows);
			}
			case "set_message": {
				Player from = w.byId(String.valueOf(q.get("from"))), to = w.byId(String.valueOf(q.get("to")));
				if (from == null || to == null) return text("NOK");
				Message m = new Message();
				m.id = Integer.parseInt(w.newId());
				m.from = from.id;
				m.to = to.id;
				m.subject = q.containsKey("subject") ? q.get("subject") : "";
				m.msg = q.containsKey("msg") ? q.get("msg") : "";
				m.time = now;
				w.messages.add(m);
				return text("OK");
			}
			case "get_message_new": {
				Message m = message(q.get("dbid"));
				if (m == null || !(m.to.equals(q.get("userid")) || m.from.equals(q.get("userid")))) return json(rows);
				if (m.to.equals(q.get("userid"))) m.read = true;
				Player from = w.byId(m.from);
				return json(row("timestamp", World.date(m.time), "sender", from == null ? null : from.nick, "msg_from", m.from,
						"subject", enc(m.subject), "msg", enc(m.msg), "id", m.id));
			}
			case "change_message": {
				Message m = message(q.get("dbid"));
				if (m == null) return text("OK"); // already deleted
				if ("set_unread".equals(q.get("action"))) m.read = false;
				else if ("delete".equals(q.get("action"))) w.messages.remove(m);
				else return text("NOK");
				return text("OK");
			}
			case "get_mymessages_new": {
				List<Message> l = new ArrayList<>();
				for (Message m : w.messages) if (m.to.equals(q.get("userid"))) l.add(m);
				l.sort(Comparator.comparingLong((Message m) -> -m.time).thenComparingInt(m -> -m.id));
				for (Message m : l) {
					Player from = w.byId(m.from);
					rows.add(row("id", m.id, "timestamp", World.date(m.time), "sender", from == null ? null : from.nick,
							"subject", enc(m.subject), "read", flag(m.read)));
				}
				return json(rows);
			}

			// sign-up (HTTPS)
			case "inject_signup": {
				String nick = String.valueOf(q.get("username")).trim(), mail = String.valueOf(q.get("email")).trim();
				String pw = q.containsKey("password") ? q.get("password") : "";
				if (!q.containsKey("username") || nick.isEmpty() || !q.containsKey("email") || mail.isEmpty() || pw.isEmpty())
					return text("ERRINJECTING");
				Player u = w.player(nick);
				if (u != null) return text(u.active ? "ALREADYACTIVE" : "ALREADYREGISTERED");
				for (Player x : w.players)
					if (x.email.equalsIgnoreCase(mail)) return text(x.active ? "MAILALREADYACTIVE" : "MAILALREADYREGISTERED");
				u = new Player();
				u.id = w.newId();
				u.nick = nick;
				u.email = mail;
				u.pwmd5 = World.md5(pw);
				u.credits = 2000;
				u.health = w.cfg("l1_health", 100);
				u.lastLogin = now;
				w.players.add(u);
				return text("OK");
			}
			default:
				return null;
		}
	}

	private int maxHealth(Player p) { return world.cfg("l" + p.level + "_health", 100); }

	private static long stat(Player u, String field) {
		switch (field) {
			case "kills": return u.kills;
			case "death": return u.death;
			case "level": return u.level;
			case "credits": return u.credits;
			default: return u.experience;
		}
	}

	/** Slot number (1-4) holding an item of that name, 0 if none. */
	private static int slotOf(Player p, String item) {
		if (p != null)
			for (int i = 1; i <= 4; i++) if (p.slots[i] != null && p.slots[i].name.equals(item)) return i;
		return 0;
	}

	private Drop drop(String id) {
		for (Drop d : world.drops) if (String.valueOf(d.id).equals(id)) return d;
		return null;
	}

	private Message message(String id) {
		for (Message m : world.messages) if (String.valueOf(m.id).equals(id)) return m;
		return null;
	}

	private static House house(List<House> list, String id) {
		for (House h : list) if (h.id.equals(id)) return h;
		return null;
	}

	/** Creates a house paid by {@code payer} (rent safehouse_rent); team house if teamid is given. */
	private String newHouse(Player payer, String teamid, Map<String, String> q, long now) {
		double lat = dbl(String.valueOf(q.get("lat"))), lon = dbl(String.valueOf(q.get("lon")));
		if (Double.isNaN(lat) || Double.isNaN(lon)) return "NOK";
		int rent = world.cfg("safehouse_rent", 0);
		if (payer.credits < rent) return "NOCREDITS";
		payer.credits -= rent;
		House h = new House();
		h.id = world.newId();
		h.owner = teamid == null ? payer.id : null;
		h.teamid = teamid;
		h.name = q.containsKey("name") ? q.get("name") : "";
		h.lat = lat;
		h.lon = lon;
		h.creation = h.lastPaid = now;
		(teamid == null ? world.houses : world.teamHouses).add(h);
		return "OK";
	}

	/** By houseid when it names a house of that owner/team, else by coordinates, else the one the player is in. */
	private House findHouse(boolean team, String who, Map<String, String> q, Player p) {
		List<House> mine = new ArrayList<>();
		for (House h : team ? world.teamHouses : world.houses) if (who.equals(team ? h.teamid : h.owner)) mine.add(h);
		House h = house(mine, q.get("houseid"));
		double lat = dbl(String.valueOf(q.get("lat"))), lon = dbl(String.valueOf(q.get("lon")));
		for (House x : mine) if (h == null && same(x.lat, lat) && same(x.lon, lon)) h = x;
		if (h == null && p != null) h = house(mine, team ? p.inTeamhouse : p.inSafehouse);
		return h;
	}

	private int attacksLastHour(String attacker, String victim, long now) {
		int n = 0;
		for (World.Attack a : world.attacks)
			if (a.attacker.equals(attacker) && a.victim.equals(victim) && a.time > now - 3600000L) n++;
		return n;
	}

	/** One hit: the weapon's damage; a kill adds 50 XP and a tenth of the victim's credits. */
	private Map<String, Object> attack(Player a, Player v, String weapon, long now) {
		long xp = 0, credits = 0;
		int i = slotOf(a, weapon);
		Item it = i == 0 ? null : world.item("weapon", weapon);
		if (a != null && v != null && a != v && a.alive && v.alive && it != null
				&& (!it.usesAmmo() || (a.slots[i].cur != null && a.slots[i].cur > 0))
				&& attacksLastHour(a.id, v.id, now) < world.cfg("maxattacksperhour", 4)) {
			if (it.usesAmmo()) a.slots[i].cur--;
			World.Attack log = new World.Attack();
			log.attacker = a.id;
			log.victim = v.id;
			log.weapon = weapon;
			log.time = now;
			world.attacks.add(log);
			v.health = Math.max(0, v.health - it.damage);
			xp = it.damage;
			if (v.health == 0) {
				v.alive = false;
				v.lastDeath = now;
				v.death++;
				v.lastKiller = a.id;
				a.kills++;
				xp += 50;
				credits = v.credits / 10;
				v.credits -= credits;
				a.credits += credits;
			}
			a.experience += xp;
			a.level = Math.max(a.level, world.levelFor(a.experience));
		}
		return row("xp", xp, "credits", credits);
	}

	private int burglaryCount(String attacker, long now) {
		int n = 0;
		for (World.Burglary b : world.burglaries)
			if (b.attacker.equals(attacker) && b.time > now - world.cfg("MIN_H_BTW_BURGLAR", 6) * 3600000L) n++;
		return n;
	}

	/** Nearest visible target within MAX_DISTANCE_FOR_BURGLAR of the player: its loot; else "0" and the crowbar breaks. */
	private String burglary(Player p, long now) {
		if (p == null) return "0";
		int crowbar = slotOf(p, "Crowbar");
		Target best = null;
		double bestDistance = world.cfg("MAX_DISTANCE_FOR_BURGLAR", 100);
		for (Target t : world.targets) {
			double d = World.distance(p.lat, p.lon, t.lat, t.lon);
			if (t.visible && d <= bestDistance) {
				best = t;
				bestDistance = d;
			}
		}
		if (best == null || crowbar == 0 || world.cfg("BURGLARY_ENABLED", 1) != 1 || burglaryCount(p.id, now) > 0) {
			if (crowbar > 0) p.slots[crowbar] = null;
			return "0";
		}
		World.Burglary b = new World.Burglary();
		b.attacker = p.id;
		b.target = best.id;
		b.time = now;
		b.credits = best.loot;
		world.burglaries.add(b);
		p.credits += best.loot;
		return String.valueOf(best.loot);
	}

	// ---- images: a 16x16 PNG of one colour ----

	private static int colour(String key) {
		int h = key.hashCode() * 0x9E3779B1;
		return (h & 0x7f7f7f) | 0x404040;
	}

	private static byte[] png(int rgb) throws IOException {
		int size = 16;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < size; y++) {
				z.write(0);
				for (int x = 0; x < size; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, data.length);
		out.write(t);
		out.write(data);
		int32(out, crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, long v) {
		out.write((int) (v >> 24));
		out.write((int) (v >> 16));
		out.write((int) (v >> 8));
		out.write((int) v);
	}
}
