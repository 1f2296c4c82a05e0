// Stand-in for the app's tracking server: plain Java on the JDK's HttpServer, bound to 127.0.0.1,
// state in memory. Tests start it in-process (new TrackingServer(0).start()); runs start it with
// main(port). NetworkService reaches it through AppConfig.serverAddress = "http://127.0.0.1:<port>/".
package server;

/*
 * Protocol. Every request is POST <base>/<action>.php, form-urlencoded. Common params on every
 * request: username, password (checked on every action except register, initaddress and news;
 * a wrong pair answers "not_authenticated"), clientId, appversion. Structured bodies go in the
 * param data (JSON text). Every reply is a JSON object with resultCode ("ok" or an error code),
 * loggedIn (the credentials were accepted) and, on errors, error; plus the keys listed here.
 *
 * initaddress                      -> serverAddress (this server's base URL)
 * register   confirm, acceptTerms, acceptPrivacy -> registeredId
 *            (invalid_username, invalid_parameter: confirm differs, accept_tac_required,
 *             accept_privacy_policy_required, username_not_available)
 * checkaccount acceptTerms, acceptPrivacy -> userId, initaddress (invalid_username_or_password)
 * updatepersonaldata email         -> -
 * updateicon icon (base64 PNG)     -> hasIcon, iconWidth, iconHeight, iconAnchorX, iconAnchorY
 * deleteicon                       -> -
 * loadfriendicons ?id= (query)     -> hasIcon, iconVersion, iconraw, iconframed (base64), iconWidth,
 *                                     iconHeight, iconAnchorX, iconAnchorY (missing_user_permission)
 * friends                          -> friends[{userId, username, nickname, ownUserRequestedAuthorization,
 *                                     ownUserAuthRequestGranted, friendRequestedAuthorization,
 *                                     friendAuthRequestGranted, disabled_by_friend}]
 * addfriend  friend (username)     -> maxFriendsReached, maxAllowedFriends (user_not_found,
 *                                     add_self_as_friend_denied, friend_request_already_sent)
 * replyfriend friendId, accepted, denied: accepted grants the friend's request to see me; denied
 *            ends my request to see the friend; neither revokes the friend's permission -> -
 * setfriendvisible friendId, hidden: hides me from (or shows me to) the friend -> -
 * sync       data{locations[point], errors[text], battery{..}, doze{..}, commandResults[{id, result,
 *            resultcode (0 done, else failed), executionStart, executionEnd}]}; each position is
 *            checked against the geofences that track the sender: entering or leaving a circle
 *            sends the owner a message when the event's notify_tracker is set and records a
 *            notification for each of its recipients (notifications)
 *            -> serverTime, own (profile), friends[profile] (friends who granted me and do not
 *               hide), messages[{username, nickname, userId, clienttime, servertime, message,
 *               clientId}] (the undelivered ones, then cleared), viewerInfo{viewerCount,
 *               serverTime, lastAddedVisitor, lastRemovedVisitor}, privileges{salt, privilegesCode,
 *               privilegesCodeSig} (only once granted by grantPrivilege),
 *               remoteCommands[{id, command (commandKey), arguments}] (the waiting ones queued for
 *               me, then running; commandResults set them done or failed with their result),
 *               videoInfos[{telririaId, url, mimetype}] (the media links; only a test's
 *               addMediaReference adds one)
 *            profile = {id, displayName, status, active, notify, verified, lastFixTime, point}; a
 *            friend's profile holds the last point outside the friend's private regions
 *            point = {latitude, longitude, altitude, timestamp, speed, bearing, accuracy}
 * postmessage data (message: userId = receiver, clienttime, message, clientId) -> serverTime
 *            (user_not_found, missing_message_permission: no granted friendship either way); with
 *            userId null the message goes to every user who granted the sender
 * loadtrack  userId, start, end (ms) -> profile, points[point] (missing_user_permission); a
 *            friend's points inside the friend's private regions are left out, and the points are
 *            limited by the asker's track display config (OWN_* for the own track unless
 *            OWN_AUTOTRACK_IGNORE_LIMIT_SELF_VIEWING, FRIEND_* for a friend's): not before MIN_DATE,
 *            MAX_OFFSET_NOW before now, MAX_OFFSET_END before the last point (-1: no limit)
 * matchingdates data{swLat, swLon, neLat, neLon, inverse} -> matchingDates[ms]: the starts of the
 *            days (server time zone), newest first, with an own point inside (outside if inverse)
 * geofences                        -> geoFenceData[geofence], all_timezones[id]
 * updategeofence data (geofence, id 0 = new) -> id (invalid_request: unknown or foreign id)
 * deletegeofence id                -> - (invalid_request)
 * viewers                          -> serverTime, viewerInfo, viewers[{viewerId, username, userId,
 *                                     startTime, ipInfo{ipAddress, city, ...}}]
 * kickoutviewer viewerId           -> as viewers
 * permissionconfig                 -> permissionConfig{mapViewLevel, ..., guestPassword}
 * updatepermissionconfig data      -> permissionConfig
 * sendguestlink recipients, subject, header, message, sms -> -
 * privateregions                   -> privateregions[{swLat, swLon, neLat, neLon, inverse}]
 *            (inverse: the region is everything outside the rectangle)
 * setprivateregions data (array)   -> -
 * trackdisplayconfig               -> trackdisplayconfig{OWN_/FRIEND_AUTOTRACK_*} (also in errors)
 * savetrackdisplayconfig data      -> -
 * remoteusers                      -> userStates[{userId, nickname, remoteCommandsAllowed}]
 * remotecommands userId, definitions -> remoteCommands[{id, status, commandKey, parameters, result}],
 *                                     commandDefinitions[{commandKey, parameters}] (if definitions)
 * deleteremotecommand id, userId   -> - (invalid_request)
 * addremotecommand userId, data (command) -> id (missing_user_permission unless the friend lets
 *                                     the sender see them)
 * grantreward amount                -> invalid_request: a reward the client reports is not verified
 * privileges                       -> privileges[] (granted ones only: active, remainingAmount 1,
 *                                     expiring in 30 days), maxAllowedRewardedAdCredits (the ads
 *                                     offered, shown as remaining; only a test's offerRewardedAds
 *                                     sets it), rewardedAdCredits (REWARDED_ADS_PER_DAY while ads are
 *                                     offered, else 0)
 * privilegeschedule privilege      -> result{remainingAmount 0, countable, privilegeSchedule[{from,
 *                                     availableItems 0}], availableProducts[{product, privilegeId,
 *                                     amount 1, durationValue 30, durationUnit, caption,
 *                                     requiredGenericCredits, requiredRewardedAdsCredits}]}
 * checkbuypermission product, privilege, amount, durationValue, durationUnit, countable,
 *            creditSource -> result{activeAmount 0, maxAdditionalAmount, purchaseSku, serverPayload}
 * purchasewithcredits (same params) -> not_enough_credits, requiredCredits (the product's price in
 *                                     that source's credits), availableCredits 0
 * checkrewardedad                  -> timeToWaitSeconds 0, timeUntilOk 0
 * verifypurchase data, signature   -> invalid_request (no purchase is ever verified)
 * registergcm regId, gcmping     -> -
 * installreferrer data             -> - (taken without an account: it is sent at the first start)
 * news                             -> id, message
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public class TrackingServer {

	static class User {
		long id;
		String username, password, email, gcmId, salt;
		int privilegesCode, rewardedAdsOffered;
		byte[] icon;
		int iconWidth = -1, iconHeight = -1, iconVersion;
		JsonObject permissionConfig = new JsonObject(), trackDisplayConfig = defaultTrackDisplayConfig(), battery, doze;
		JsonArray privateRegions = new JsonArray();
		final List<JsonObject> points = new ArrayList<>(), inbox = new ArrayList<>(), viewers = new ArrayList<>();
		final List<String> errors = new ArrayList<>(), sentGuestLinks = new ArrayList<>();
		JsonObject lastAddedViewer, lastRemovedViewer;
	}

	/** A user's request to see another one: requested by the first, granted and hidden by the second. */
	static class Permission {
		boolean granted, hidden;
	}

	private final HttpServer http;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<Long, User> usersById = new HashMap<>();
	private final Map<String, Permission> permissions = new HashMap<>();
	private final Map<Long, JsonObject> geofences = new LinkedHashMap<>();
	private final List<JsonObject> remoteCommands = new ArrayList<>();
	/** Geofence id + ":" + user id of the tracked users now inside the geofence. */
	private final java.util.Set<String> insideGeofences = new java.util.HashSet<>();
	/** The geofence notifications sent to recipients: "contact: text". */
	public final List<String> notifications = new ArrayList<>();
	private final JsonArray mediaReferences = new JsonArray();
	/** The install referrers reported, with or without an account. */
	private final List<String> referrers = new ArrayList<>();
	private long nextId = 1;
	private int newsId = -100;
	private String newsMessage = null;

	public TrackingServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Tracking server stand-in on " + server.getBaseUrl());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** For tests only: gives the user the privileges of mask, signed as the app checks them. */
	public synchronized void grantPrivilege(String username, int mask) {
		User u = users.get(username.toLowerCase());
		u.privilegesCode |= mask;
		u.salt = Long.toHexString(System.nanoTime());
	}

	/** For tests only: the number of rewarded ads the privileges reply offers the user, below REWARDED_ADS_PER_DAY (none otherwise). */
	public synchronized void offerRewardedAds(String username, int count) {
		users.get(username.toLowerCase()).rewardedAdsOffered = count;
	}

	/** For tests only: the news that news requests answer from now on. */
	public synchronized void setNews(int id, String message) {
		newsId = id;
		newsMessage = message;
	}

	/** For tests only: a media link (help video or page) that every sync hands the app from now on. */
	public synchronized void addMediaReference(String telririaId, String url) {
		JsonObject o = new JsonObject();
		o.addProperty("telririaId", telririaId);
		o.addProperty("url", url);
		o.addProperty("mimetype", "text/html");
		mediaReferences.add(o);
	}

	/** For tests only: the texts of the messages that wait for the user's next sync. */
	public synchronized List<String> waitingMessages(String username) {
		List<String> texts = new ArrayList<>();
		for (JsonObject m : users.get(username.toLowerCase()).inbox) texts.add(m.get("message").getAsString());
		return texts;
	}

	/** For tests only: a guest from city starts watching the user's live position. */
	public synchronized void addViewer(String username, String viewerId, String city) {
		User u = users.get(username.toLowerCase());
		JsonObject v = new JsonObject(), ip = new JsonObject();
		ip.addProperty("city", city);
		v.addProperty("viewerId", viewerId);
		v.addProperty("startTime", System.currentTimeMillis());
		v.add("ipInfo", ip);
		u.viewers.add(v);
		u.lastAddedViewer = v;
	}

	/** For tests only: the guest links the user sent, each as "recipients: message". */
	public synchronized List<String> sentGuestLinks(String username) {
		return new ArrayList<>(users.get(username.toLowerCase()).sentGuestLinks);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		JsonObject r;
		synchronized (this) {
			try {
				r = dispatch(action, p);
			} catch (RuntimeException e) {
				r = reply("invalid_request", false);
			}
		}
		byte[] body = r.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private JsonObject dispatch(String action, Map<String, String> p) {
		String username = p.getOrDefault("username", "").toLowerCase();
		switch (action) {
		case "initaddress": {
			JsonObject r = reply("ok", false);
			r.addProperty("serverAddress", getBaseUrl());
			return r;
		}
		case "register": {
			String code = username.isEmpty() ? "invalid_username"
					: !p.getOrDefault("password", "").equals(p.get("confirm")) || p.get("password").isEmpty() ? "invalid_parameter"
					: !"true".equals(p.get("acceptTerms")) ? "accept_tac_required"
					: !"true".equals(p.get("acceptPrivacy")) ? "accept_privacy_policy_required"
					: users.containsKey(username) ? "username_not_available" : "ok";
			JsonObject r = reply(code, false);
			if (code.equals("ok")) {
				User u = new User();
				u.id = nextId++;
				u.username = username;
				u.password = p.get("password");
				users.put(username, u);
				usersById.put(u.id, u);
				r.addProperty("registeredId", u.id);
			}
			return r;
		}
		case "news": {
			JsonObject r = reply("ok", false);
			r.addProperty("id", newsId);
			r.addProperty("message", newsMessage);
			return r;
		}
		case "installreferrer":
			referrers.add(p.get("data"));
			return reply("ok", false);
		}
		User me = users.get(username);
		if (me == null || !me.password.equals(p.get("password"))) {
			return reply(action.equals("checkaccount") ? "invalid_username_or_password" : "not_authenticated", false);
		}
		JsonObject r = reply("ok", true);
		switch (action) {
		case "checkaccount":
			r.addProperty("userId", me.id);
			r.addProperty("initaddress", false);
			return r;
		case "updatepersonaldata":
			me.email = p.get("email");
			return r;
		case "updateicon":
			setIcon(me, Base64.getDecoder().decode(p.get("icon")));
			addIconInfo(r, me);
			return r;
		case "deleteicon":
			setIcon(me, null);
			return r;
		case "loadfriendicons": {
			User u = usersById.get(Long.parseLong(p.get("id")));
			if (u == null || !canSee(me, u)) return reply("missing_user_permission", true);
			addIconInfo(r, u);
			r.addProperty("iconVersion", u.iconVersion);
			if (u.icon != null) {
				r.addProperty("iconraw", Base64.getEncoder().encodeToString(u.icon));
				r.addProperty("iconframed", Base64.getEncoder().encodeToString(u.icon));
			}
			return r;
		}
		case "friends":
			r.add("friends", friends(me));
			return r;
		case "addfriend": {
			User u = users.get(p.getOrDefault("friend", "").toLowerCase());
			if (u == null) return reply("user_not_found", true);
			if (u == me) return reply("add_self_as_friend_denied", true);
			if (permissions.containsKey(key(me, u))) return reply("friend_request_already_sent", true);
			permissions.put(key(me, u), new Permission());
			r.addProperty("maxFriendsReached", false);
			return r;
		}
		case "replyfriend": {
			User u = userParam(p, "friendId");
			if ("true".equals(p.get("accepted"))) {
				Permission perm = permissions.get(key(u, me));
				if (perm == null) return reply("invalid_request", true);
				perm.granted = true;
			} else if ("true".equals(p.get("denied"))) {
				permissions.remove(key(me, u));
			} else {
				permissions.remove(key(u, me));
			}
			return r;
		}
		case "setfriendvisible": {
			Permission perm = permissions.get(key(userParam(p, "friendId"), me));
			if (perm == null) return reply("invalid_request", true);
			perm.hidden = "true".equals(p.get("hidden"));
			return r;
		}
		case "sync":
			return sync(me, data(p).getAsJsonObject(), r);
		case "postmessage": {
			JsonObject m = data(p).getAsJsonObject();
			List<User> receivers = new ArrayList<>();
			if (m.get("userId").isJsonNull()) {
				for (User u : usersById.values()) {
					if (u != me && canSee(me, u)) receivers.add(u);
				}
			} else {
				User to = usersById.get(m.get("userId").getAsLong());
				if (to == null) return reply("user_not_found", true);
				if (!canSee(me, to) && !canSee(to, me)) return reply("missing_message_permission", true);
				receivers.add(to);
			}
			long now = System.currentTimeMillis();
			JsonObject d = new JsonObject();
			d.addProperty("username", me.username);
			d.addProperty("nickname", me.username);
			d.addProperty("userId", me.id);
			d.add("clienttime", m.get("clienttime"));
			d.addProperty("servertime", now);
			d.add("message", m.get("message"));
			d.add("clientId", m.get("clientId"));
			for (User to : receivers) to.inbox.add(d);
			r.addProperty("serverTime", now);
			return r;
		}
		case "loadtrack": {
			User u = userParam(p, "userId");
			if (u != me && !canSee(me, u)) return reply("missing_user_permission", true);
			long start = Long.parseLong(p.get("start")), end = Long.parseLong(p.get("end"));
			List<JsonObject> visible = u == me ? u.points : visiblePoints(u);
			String who = u == me ? "OWN" : "FRIEND";
			JsonObject c = me.trackDisplayConfig;
			boolean limited = u != me || !c.has("OWN_AUTOTRACK_IGNORE_LIMIT_SELF_VIEWING") || !c.get("OWN_AUTOTRACK_IGNORE_LIMIT_SELF_VIEWING").getAsString().equals("true");
			long minDate = limited ? limit(c, who + "_AUTOTRACK_MIN_DATE") : -1, offsetNow = limited ? limit(c, who + "_AUTOTRACK_MAX_OFFSET_NOW") : -1;
			long offsetEnd = limited ? limit(c, who + "_AUTOTRACK_MAX_OFFSET_END") : -1;
			long from = Math.max(start, Math.max(minDate, offsetNow < 0 ? -1 : System.currentTimeMillis() - offsetNow));
			if (offsetEnd >= 0 && !visible.isEmpty()) from = Math.max(from, visible.get(visible.size() - 1).get("timestamp").getAsLong() - offsetEnd);
			JsonArray points = new JsonArray();
			for (JsonObject pt : visible) {
				long t = pt.get("timestamp").getAsLong();
				if (t >= from && t <= end) points.add(pt);
			}
			r.add("profile", u == me ? profile(u) : friendProfile(u));
			r.add("points", points);
			return r;
		}
		case "geofences": {
			JsonArray list = new JsonArray();
			for (JsonObject g : geofences.values()) {
				if (g.get("owner_user_id").getAsLong() == me.id) list.add(g);
			}
			r.add("geoFenceData", list);
			r.add("all_timezones", new Gson().toJsonTree(TimeZone.getAvailableIDs()));
			return r;
		}
		case "updategeofence": {
			JsonObject g = data(p).getAsJsonObject();
			long id = g.has("id") ? g.get("id").getAsLong() : 0;
			if (id != 0 && !ownGeofence(me, id)) return reply("invalid_request", true);
			if (id == 0) id = nextId++;
			g.addProperty("id", id);
			g.addProperty("owner_user_id", me.id);
			geofences.put(id, g);
			r.addProperty("id", id);
			return r;
		}
		case "deletegeofence": {
			long id = Long.parseLong(p.get("id"));
			if (!ownGeofence(me, id)) return reply("invalid_request", true);
			geofences.remove(id);
			return r;
		}
		case "kickoutviewer":
			for (Iterator<JsonObject> it = me.viewers.iterator(); it.hasNext();) {
				JsonObject v = it.next();
				if (v.get("viewerId").getAsString().equals(p.get("viewerId"))) {
					it.remove();
					me.lastRemovedViewer = v;
				}
			}
			// falls through: the reply is the remaining viewers
		case "viewers": {
			JsonArray list = new JsonArray();
			for (JsonObject v : me.viewers) list.add(v);
			r.addProperty("serverTime", System.currentTimeMillis());
			r.add("viewerInfo", viewerInfo(me));
			r.add("viewers", list);
			return r;
		}
		case "updatepermissionconfig":
			me.permissionConfig = data(p).getAsJsonObject();
			// falls through
		case "permissionconfig":
			r.add("permissionConfig", me.permissionConfig);
			return r;
		case "sendguestlink":
			me.sentGuestLinks.add(p.get("recipients") + ": " + p.get("message"));
			return r;
		case "matchingdates": {
			JsonObject b = data(p).getAsJsonObject();
			java.util.TreeSet<Long> days = new java.util.TreeSet<>(java.util.Collections.reverseOrder());
			for (JsonObject pt : me.points) {
				if (!inRegion(b, pt)) continue;
				java.util.Calendar day = java.util.Calendar.getInstance();
				day.setTimeInMillis(pt.get("timestamp").getAsLong());
				day.set(java.util.Calendar.HOUR_OF_DAY, 0);
				day.set(java.util.Calendar.MINUTE, 0);
				day.set(java.util.Calendar.SECOND, 0);
				day.set(java.util.Calendar.MILLISECOND, 0);
				days.add(day.getTimeInMillis());
			}
			r.add("matchingDates", new Gson().toJsonTree(days));
			return r;
		}
		case "privateregions":
			r.add("privateregions", me.privateRegions);
			return r;
		case "setprivateregions":
			me.privateRegions = data(p).getAsJsonArray();
			return r;
		case "trackdisplayconfig":
			r.add("trackdisplayconfig", me.trackDisplayConfig);
			return r;
		case "savetrackdisplayconfig":
			me.trackDisplayConfig = data(p).getAsJsonObject();
			return r;
		case "remoteusers": {
			JsonArray list = new JsonArray();
			for (User u : usersById.values()) {
				if (u == me || !permissions.containsKey(key(me, u))) continue;
				JsonObject o = new JsonObject();
				o.addProperty("userId", u.id);
				o.addProperty("nickname", u.username);
				o.addProperty("remoteCommandsAllowed", canSee(me, u));
				list.add(o);
			}
			r.add("userStates", list);
			return r;
		}
		case "remotecommands": {
			User u = userParam(p, "userId");
			JsonArray list = new JsonArray();
			for (JsonObject c : remoteCommands) {
				if (c.get("targetId").getAsLong() == u.id && c.get("senderId").getAsLong() == me.id) list.add(c);
			}
			r.add("remoteCommands", list);
			if ("true".equals(p.get("definitions"))) r.add("commandDefinitions", commandDefinitions());
			return r;
		}
		case "deleteremotecommand": {
			long id = Long.parseLong(p.get("id"));
			boolean removed = remoteCommands.removeIf(c -> c.get("id").getAsLong() == id && c.get("senderId").getAsLong() == me.id);
			return removed ? r : reply("invalid_request", true);
		}
		case "addremotecommand": {
			User u = userParam(p, "userId");
			if (u == null || !canSee(me, u)) return reply("missing_user_permission", true);
			JsonObject c = data(p).getAsJsonObject();
			c.addProperty("id", nextId++);
			c.addProperty("status", 0);
			c.addProperty("targetId", u.id);
			c.addProperty("senderId", me.id);
			remoteCommands.add(c);
			r.addProperty("id", c.get("id").getAsLong());
			return r;
		}
		case "grantreward":
			return reply("invalid_request", true);
		case "privileges": {
			JsonArray list = new JsonArray();
			for (int bit = 1; bit != 0 && bit <= me.privilegesCode; bit <<= 1) {
				if ((me.privilegesCode & bit) == 0) continue;
				JsonObject o = new JsonObject();
				o.addProperty("privilege", bit);
				o.addProperty("remainingAmount", 1);
				o.addProperty("timeNextChange", 0);
				o.addProperty("timeExpiry", System.currentTimeMillis() + 30 * 86400000L);
				o.addProperty("countable", false);
				list.add(o);
			}
			r.add("privileges", list);
			r.addProperty("rewardedAdCredits", me.rewardedAdsOffered > 0 ? REWARDED_ADS_PER_DAY : 0);
			r.addProperty("maxAllowedRewardedAdCredits", me.rewardedAdsOffered);
			return r;
		}
		case "privilegeschedule": {
			JsonObject o = new JsonObject();
			o.addProperty("remainingAmount", 0);
			o.addProperty("countable", false);
			JsonArray schedule = new JsonArray(), products = new JsonArray();
			JsonObject item = new JsonObject(), product = new JsonObject();
			item.addProperty("from", System.currentTimeMillis());
			item.addProperty("availableItems", 0);
			schedule.add(item);
			product.addProperty("product", "privilege_" + p.get("privilege") + "_30d");
			product.addProperty("privilegeId", Integer.parseInt(p.get("privilege")));
			product.addProperty("amount", 1);
			product.addProperty("durationValue", 30);
			product.addProperty("durationUnit", "day");
			product.addProperty("caption", "30 days");
			product.addProperty("requiredGenericCredits", creditPrice("2"));
			product.addProperty("requiredRewardedAdsCredits", creditPrice("3"));
			products.add(product);
			o.add("privilegeSchedule", schedule);
			o.add("availableProducts", products);
			r.add("result", o);
			return r;
		}
		case "checkbuypermission": {
			JsonObject o = new JsonObject();
			o.addProperty("activeAmount", 0);
			o.addProperty("maxAdditionalAmount", Integer.parseInt(p.getOrDefault("amount", "0")));
			o.addProperty("purchaseSku", p.get("product"));
			o.addProperty("serverPayload", me.id + ":" + p.get("product"));
			r.add("result", o);
			return r;
		}
		case "purchasewithcredits": {
			JsonObject o = reply("not_enough_credits", true);
			o.addProperty("requiredCredits", Integer.parseInt(p.getOrDefault("amount", "0")) * creditPrice(p.get("creditSource")));
			o.addProperty("availableCredits", 0);
			return o;
		}
		case "checkrewardedad":
			r.addProperty("timeToWaitSeconds", 0);
			r.addProperty("timeUntilOk", 0);
			return r;
		case "verifypurchase":
			return reply("invalid_request", true);
		case "registergcm":
			me.gcmId = p.get("regId");
			return r;
		case "gcmping":
			return r;
		default:
			return reply("invalid_request", true);
		}
	}

	private JsonObject sync(User me, JsonObject data, JsonObject r) {
		if (data.has("locations")) {
			for (JsonElement e : data.getAsJsonArray("locations")) {
				me.points.add(e.getAsJsonObject());
				checkGeofences(me, e.getAsJsonObject());
			}
		}
		if (data.has("errors")) {
			for (JsonElement e : data.getAsJsonArray("errors")) me.errors.add(e.getAsString());
		}
		if (data.has("battery")) me.battery = data.getAsJsonObject("battery");
		if (data.has("doze")) me.doze = data.getAsJsonObject("doze");
		if (data.has("commandResults")) {
			for (JsonElement e : data.getAsJsonArray("commandResults")) {
				JsonObject res = e.getAsJsonObject();
				for (JsonObject c : remoteCommands) {
					if (c.get("id").getAsLong() != res.get("id").getAsLong() || c.get("targetId").getAsLong() != me.id) continue;
					c.addProperty("status", res.get("resultcode").getAsInt() == 0 ? 2 : 3);
					c.add("result", res.get("result"));
				}
			}
		}
		r.addProperty("serverTime", System.currentTimeMillis());
		r.add("own", profile(me));
		JsonArray friends = new JsonArray();
		for (User u : usersById.values()) {
			if (u != me && canSee(me, u)) friends.add(friendProfile(u));
		}
		r.add("friends", friends);
		JsonArray messages = new JsonArray();
		for (JsonObject m : me.inbox) messages.add(m);
		me.inbox.clear();
		r.add("messages", messages);
		r.add("viewerInfo", viewerInfo(me));
		JsonArray commands = new JsonArray();
		for (JsonObject c : remoteCommands) {
			if (c.get("targetId").getAsLong() != me.id || c.get("status").getAsInt() != 0) continue;
			c.addProperty("status", 1);
			JsonObject o = new JsonObject();
			o.add("id", c.get("id"));
			o.add("command", c.get("commandKey"));
			o.addProperty("arguments", c.get("parameters").toString());
			commands.add(o);
		}
		r.add("remoteCommands", commands);
		r.add("videoInfos", mediaReferences);
		if (me.privilegesCode != 0) {
			JsonObject o = new JsonObject();
			o.addProperty("salt", me.salt);
			o.addProperty("privilegesCode", me.privilegesCode);
			o.addProperty("privilegesCodeSig", md5("PRIVILEGES_SALT_PREFIX" + me.username + me.salt + me.privilegesCode + "PRIVILEGES_SALT_SUFFIX"));
			r.add("privileges", o);
		}
		return r;
	}

	/** The most rewarded ads a user may watch in a day; the app offers an ad while fewer remain. */
	private static final int REWARDED_ADS_PER_DAY = 10;

	/** The credits one unit of a product costs: generic credits (source 2) or rewarded-ad credits. */
	private static int creditPrice(String creditSource) {
		return "2".equals(creditSource) ? 50 : 5;
	}

	/** True if viewer asked to see u, u granted it and does not hide. */
	private boolean canSee(User viewer, User u) {
		Permission perm = permissions.get(key(viewer, u));
		return perm != null && perm.granted && !perm.hidden;
	}

	private JsonArray friends(User me) {
		JsonArray list = new JsonArray();
		for (User u : usersById.values()) {
			Permission mine = permissions.get(key(me, u)), theirs = permissions.get(key(u, me));
			if (u == me || (mine == null && theirs == null)) continue;
			JsonObject o = new JsonObject();
			o.addProperty("userId", u.id);
			o.addProperty("username", u.username);
			o.addProperty("nickname", u.username);
			o.addProperty("ownUserRequestedAuthorization", mine != null);
			o.addProperty("ownUserAuthRequestGranted", mine != null && mine.granted);
			o.addProperty("friendRequestedAuthorization", theirs != null);
			o.addProperty("friendAuthRequestGranted", theirs != null && theirs.granted);
			o.addProperty("disabled_by_friend", mine != null && mine.hidden);
			list.add(o);
		}
		return list;
	}

	private JsonObject profile(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("displayName", u.username);
		o.addProperty("status", u.username);
		o.addProperty("active", true);
		if (!u.points.isEmpty()) {
			JsonObject last = u.points.get(u.points.size() - 1);
			o.add("point", last);
			o.add("lastFixTime", last.get("timestamp"));
		}
		return o;
	}

	private JsonObject viewerInfo(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("viewerCount", u.viewers.size());
		o.addProperty("serverTime", System.currentTimeMillis());
		o.add("lastAddedVisitor", u.lastAddedViewer);
		o.add("lastRemovedVisitor", u.lastRemovedViewer);
		return o;
	}

	private static JsonArray commandDefinitions() {
		JsonArray list = new JsonArray();
		for (String key : new String[] { "startservice", "stopservice", "startgps", "stopgps", "trackonce" }) {
			JsonObject o = new JsonObject();
			o.addProperty("commandKey", key);
			o.add("parameters", new JsonArray());
			list.add(o);
		}
		return list;
	}

	private static JsonObject defaultTrackDisplayConfig() {
		JsonObject o = new JsonObject();
		for (String who : new String[] { "OWN", "FRIEND" }) {
			o.addProperty(who + "_AUTOTRACK_MIN_DATE", -1);
			o.addProperty(who + "_AUTOTRACK_MAX_OFFSET_END", -1);
			o.addProperty(who + "_AUTOTRACK_MAX_OFFSET_NOW", -1);
		}
		o.addProperty("FRIEND_AUTOTRACK_IGNORE_LIMIT_OWN_TRACK", "false");
		o.addProperty("OWN_AUTOTRACK_IGNORE_LIMIT_SELF_VIEWING", "false");
		return o;
	}

	private void setIcon(User u, byte[] png) {
		u.icon = png;
		u.iconVersion++;
		u.iconWidth = u.iconHeight = -1;
		if (png == null) return;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
			if (img != null) {
				u.iconWidth = img.getWidth();
				u.iconHeight = img.getHeight();
			}
		} catch (IOException e) {
			// not an image: kept without a size
		}
	}

	private static void addIconInfo(JsonObject r, User u) {
		r.addProperty("hasIcon", u.icon != null);
		r.addProperty("iconWidth", u.iconWidth);
		r.addProperty("iconHeight", u.iconHeight);
		r.addProperty("iconAnchorX", u.iconWidth / 2);
		r.addProperty("iconAnchorY", u.iconHeight);
	}

	/** Entering or leaving a geofence that tracks u notifies the owner and the event's recipients. */
	private void checkGeofences(User u, JsonObject point) {
		for (JsonObject g : new ArrayList<>(geofences.values())) {
			if (!g.has("region") || !g.has("tracked_users") || !g.has("options")) continue;
			boolean tracked = false;
			for (JsonElement t : g.getAsJsonArray("tracked_users")) {
				JsonObject o = t.getAsJsonObject();
				tracked |= o.has("tracked_user_real_username") && u.username.equalsIgnoreCase(o.get("tracked_user_real_username").getAsString());
			}
			if (!tracked) continue;
			JsonObject region = g.getAsJsonObject("region");
			boolean inside = distance(region.get("center_lat").getAsDouble(), region.get("center_lon").getAsDouble(),
					point.get("latitude").getAsDouble(), point.get("longitude").getAsDouble()) <= region.get("radius").getAsDouble();
			String key = g.get("id").getAsLong() + ":" + u.id;
			if (inside == insideGeofences.contains(key)) continue;
			if (inside) insideGeofences.add(key);
			else insideGeofences.remove(key);
			String event = inside ? "enter" : "leave";
			JsonElement data = g.getAsJsonObject("options").get("notification_data_event_" + event);
			if (data == null || !data.isJsonObject()) continue;
			String text = "Geofence " + g.get("name").getAsString() + ": " + u.username + (inside ? " entered" : " left");
			JsonObject d = data.getAsJsonObject();
			if (d.has("notify_tracker") && d.get("notify_tracker").getAsBoolean()) {
				User owner = usersById.get(g.get("owner_user_id").getAsLong());
				JsonObject m = new JsonObject();
				m.addProperty("username", u.username);
				m.addProperty("nickname", u.username);
				m.addProperty("userId", u.id);
				m.addProperty("clienttime", point.get("timestamp").getAsLong());
				m.addProperty("servertime", System.currentTimeMillis());
				m.addProperty("message", text);
				m.addProperty("clientId", "geofence");
				owner.inbox.add(m);
			}
			if (d.has("messageConfigurations")) {
				for (JsonElement mc : d.getAsJsonArray("messageConfigurations")) {
					if (!mc.getAsJsonObject().has("recipientDetails")) continue;
					for (JsonElement rd : mc.getAsJsonObject().getAsJsonArray("recipientDetails")) {
						notifications.add(rd.getAsJsonObject().get("contact").getAsString() + ": " + text);
					}
				}
			}
		}
	}

	/** u's profile as friends see it: its point is the last one outside u's private regions. */
	private JsonObject friendProfile(User u) {
		JsonObject o = profile(u);
		List<JsonObject> visible = visiblePoints(u);
		o.remove("point");
		o.remove("lastFixTime");
		if (!visible.isEmpty()) {
			JsonObject last = visible.get(visible.size() - 1);
			o.add("point", last);
			o.add("lastFixTime", last.get("timestamp"));
		}
		return o;
	}

	/** u's points that friends may see: those outside u's private regions. */
	private static List<JsonObject> visiblePoints(User u) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject pt : u.points) {
			boolean hidden = false;
			for (JsonElement b : u.privateRegions) hidden |= inRegion(b.getAsJsonObject(), pt);
			if (!hidden) list.add(pt);
		}
		return list;
	}

	/** True if pt lies inside the rectangle b, or outside it when b is inverse. */
	private static boolean inRegion(JsonObject b, JsonObject pt) {
		double lat = pt.get("latitude").getAsDouble(), lon = pt.get("longitude").getAsDouble();
		double s = b.get("swLat").getAsDouble(), n = b.get("neLat").getAsDouble(), w = b.get("swLon").getAsDouble(), e = b.get("neLon").getAsDouble();
		boolean inside = lat >= Math.min(s, n) && lat <= Math.max(s, n) && lon >= Math.min(w, e) && lon <= Math.max(w, e);
		return inside != (b.has("inverse") && b.get("inverse").getAsBoolean());
	}

	/** Metres between two positions (haversine). */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static long limit(JsonObject config, String key) {
		return config.has(key) && !config.get(key).isJsonNull() ? config.get(key).getAsLong() : -1;
	}

	private boolean ownGeofence(User me, long id) {
		JsonObject g = geofences.get(id);
		return g != null && g.get("owner_user_id").getAsLong() == me.id;
	}

	private User userParam(Map<String, String> p, String name) {
		User u = usersById.get(Long.parseLong(p.get(name)));
		if (u == null) throw new IllegalArgumentException(name);
		return u;
	}

	private static JsonElement data(Map<String, String> p) {
		return JsonParser.parseString(p.get("data"));
	}

	private static String key(User from, User to) {
		return from.id + ":" + to.id;
	}

	private static JsonObject reply(String resultCode, boolean loggedIn) {
		JsonObject r = new JsonObject();
		r.addProperty("resultCode", resultCode);
		r.addProperty("loggedIn", loggedIn);
		if (!"ok".equals(resultCode)) r.addProperty("error", resultCode);
		return r;
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
