// Test side: a small working replacement for the chat server (thanks.lobi.co) that the chat SDK's
// client calls. It keeps users (tokens, external ids, friends, unlocked stamps), groups (members,
// leader, chats and each member's read mark) and the public category tree in memory, seeded from
// stubs/chat-server.json, and answers each call from that state and the request. Paths and JSON are
// those the client's classes document (CoreAPI, APISync, NakamapApi); errors are
// {"error": [reason]} with 400 (bad request), 401 (bad token), 403 (not allowed), 404 (unknown).
// /images/<id> serves the image uploaded under that id, or else the icon placeholder stubs/chat-icon.png.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChatServer {
    public static final String HOST = "thanks.lobi.co";
    private static final int TREE_PAGE = 10;

    /** Requests answered since the last reset. */
    public static final AtomicInteger requests = new AtomicInteger();

    public static final class User {
        public final String uid, exId, name, token;
        public final Set<String> friends = new LinkedHashSet<>();
        public final Set<String> stamps = new LinkedHashSet<>();

        User(String uid, String exId, String name, String token) {
            this.uid = uid;
            this.exId = exId;
            this.name = name;
            this.token = token;
        }
    }

    public static final class Chat {
        public final String id, user, message, image;
        final long createdAt;

        Chat(String id, String user, String message, String image, long createdAt) {
            this.id = id;
            this.user = user;
            this.message = message;
            this.image = image;
            this.createdAt = createdAt;
        }
    }

    public static final class Group {
        public final String uid, exId, category, inviteToken;
        public String name, description, leader;
        public final boolean isPublic, authorized;
        public final Set<String> members = new LinkedHashSet<>();
        public final List<Chat> chats = new ArrayList<>();
        /** Per member uid: how many of the chats it has read. */
        final Map<String, Integer> read = new HashMap<>();
        final long createdAt = System.currentTimeMillis();

        Group(String uid, String exId, String name, String description, boolean isPublic, String category,
                String leader, String inviteToken, boolean authorized) {
            this.uid = uid;
            this.exId = exId;
            this.name = name;
            this.description = description;
            this.isPublic = isPublic;
            this.category = category;
            this.leader = leader;
            this.inviteToken = inviteToken;
            this.authorized = authorized;
        }

        int unread(String user) {
            return chats.size() - read.getOrDefault(user, 0);
        }
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Group> groups = new LinkedHashMap<>();
    private static final Map<String, JSONObject> categories = new LinkedHashMap<>();
    private static final Set<String> stampIds = new LinkedHashSet<>();
    private static final Map<String, byte[]> images = new HashMap<>();
    private static JSONObject seed;
    private static int serial;

    private ChatServer() {}

    /** Registers for the chat host (once) and resets the state to the seed. */
    public static synchronized void start() {
        reset();
        StubServer.register(ChatServer::handle, HOST);
    }

    public static synchronized void reset() {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/chat-server.json")),
                    StandardCharsets.UTF_8));
            users.clear();
            groups.clear();
            categories.clear();
            stampIds.clear();
            images.clear();
            requests.set(0);
            serial = 0;
            JSONArray list = seed.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject u = list.getJSONObject(i);
                String uid = "u" + ++serial;
                users.put(uid, new User(uid, u.getString("ex_id"), u.getString("name"), u.getString("token")));
            }
            list = seed.getJSONArray("stamps");
            for (int i = 0; i < list.length(); i++) stampIds.add(list.getString(i));
            list = seed.getJSONArray("categories");
            for (int i = 0; i < list.length(); i++) categories.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            list = seed.getJSONArray("groups");
            for (int i = 0; i < list.length(); i++) {
                JSONObject g = list.getJSONObject(i);
                Group group = new Group("g" + ++serial, g.getString("ex_id"), g.getString("name"),
                        g.getString("description"), g.getBoolean("public"), g.optString("category", null),
                        userByExId(g.getString("leader")).uid, g.optString("invite_token", null),
                        g.optBoolean("authorized"));
                JSONArray members = g.getJSONArray("members");
                for (int m = 0; m < members.length(); m++) group.members.add(userByExId(members.getString(m)).uid);
                groups.put(group.uid, group);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("chat server seed", e);
        }
    }

    public static synchronized User user(String exId) {
        return userByExId(exId);
    }

    /** The group with that external id, or null. */
    public static synchronized Group group(String exId) {
        for (Group g : groups.values()) if (exId.equals(g.exId)) return g;
        return null;
    }

    private static User userByExId(String exId) {
        for (User u : users.values()) if (exId.equals(u.exId)) return u;
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json";
        byte[] body;
        int status = 200;
        synchronized (ChatServer.class) {
            requests.incrementAndGet();
            try {
                if (path.startsWith("/images/")) {
                    body = images.get(path.substring("/images/".length()));
                    if (body == null) body = Files.readAllBytes(Paths.get("stubs/chat-icon.png"));
                    type = "application/octet-stream";
                } else {
                    body = answer(exchange.getRequestMethod(), path, request(exchange)).toString()
                            .getBytes(StandardCharsets.UTF_8);
                }
            } catch (Fail | JSONException f) {
                status = f instanceof Fail ? ((Fail) f).status : 500;
                body = ("{\"error\":[" + JSONObject.quote(f.getMessage()) + "]}").getBytes(StandardCharsets.UTF_8);
            }
        }
        StubServer.send(exchange, status, type, body);
    }

    /** The query and the form (urlencoded or multipart; a file part is kept under "file:" + name). */
    private static Map<String, Object> request(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, part.length() - 2);
                String name = headers.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=")) params.put("file:" + name, bytes);
                else params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, Object> params) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String param(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value == null || value.toString().isEmpty()) throw new Fail(400, key + " is required");
        return value.toString();
    }

    private static int intParam(Map<String, Object> params, String key, int otherwise) {
        Object value = params.get(key);
        try {
            return value == null ? otherwise : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            throw new Fail(400, key + " is not a number");
        }
    }

    private static User otherUser(String exId) {
        User user = userByExId(exId);
        if (user == null) throw new Fail(404, "no user " + exId);
        return user;
    }

    private static Group groupByExId(Map<String, Object> params) {
        Group group = group(param(params, "group_ex_id"));
        if (group == null) throw new Fail(404, "no group " + params.get("group_ex_id"));
        return group;
    }

    private static Group member(Group group, User me) {
        if (!group.members.contains(me.uid)) throw new Fail(403, "not a member of " + group.name);
        return group;
    }

    private static Group leader(Group group, User me) {
        if (!me.uid.equals(group.leader)) throw new Fail(403, "not the leader of " + group.name);
        return group;
    }

    private static void join(Group group, User me) {
        if (group.members.add(me.uid)) group.read.put(me.uid, group.chats.size());
    }

    private static JSONObject answer(String method, String path, Map<String, Object> p) throws JSONException {
        String call = method + " " + path;
        if (call.equals("POST /oauth/access_token")) return signUp();
        User me = null;
        for (User u : users.values()) if (u.token.equals(p.get("token"))) me = u;
        if (me == null) throw new Fail(401, "invalid token");
        switch (call) {
            case "GET /3/groups": return myGroups(me, intParam(p, "count", 20), intParam(p, "page", 1));
            case "GET /2/group": return wrap(visible(groups.get(param(p, "uid")), me), me, p);
            case "GET /1/group": {
                Group group = visible(groups.get(param(p, "uid")), me);
                if (group.members.contains(me.uid)) group.read.put(me.uid, group.chats.size());
                return wrap(group, me, p);
            }
            case "GET /2/group_ex": return wrap(visible(groupByExId(p), me), me, p);
            case "GET /1/public_groups/tree": return tree(p);
            case "GET /1/public_groups/search": return search(p, me);
            case "POST /1/group_ex/join": return joinByExId(p, me);
            case "POST /2/group/join": {
                Group group = groups.get(param(p, "uid"));
                if (group == null) throw new Fail(404, "no group " + p.get("uid"));
                if (!group.isPublic) member(group, me);
                join(group, me);
                return wrap(group, me, p);
            }
            case "GET /1/me/friends": {
                JSONArray list = new JSONArray();
                for (String exId : param(p, "target_user_ex_ids").split(",")) {
                    User user = userByExId(exId.trim());
                    if (user != null) list.put(userJson(user));
                }
                return new JSONObject().put("users", list);
            }
            case "POST /1/group_ex/chat": return postChat(member(groupByExId(p), me), me, p);
            case "POST /1/group_ex/update": {
                Group group = leader(groupByExId(p), me);
                if (p.get("name") != null) group.name = param(p, "name");
                if (p.get("description") != null) group.description = p.get("description").toString();
                return wrap(group, me, p);
            }
            case "POST /1/group_ex/part": {
                Group group = member(groupByExId(p), me);
                group.members.remove(me.uid);
                group.read.remove(me.uid);
                if (me.uid.equals(group.leader)) group.leader = group.members.isEmpty() ? null : group.members.iterator().next();
                return new JSONObject().put("success", true);
            }
            case "GET /1/group_ex/unread": {
                Group group = member(groupByExId(p), me);
                return new JSONObject().put("group_ex_id", group.exId).put("count", group.unread(me.uid));
            }
            case "GET /1/me/unread": {
                int count = 0;
                for (Group g : groups.values()) if (g.members.contains(me.uid) && g.unread(me.uid) > 0) count++;
                return new JSONObject().put("count", count);
            }
            case "POST /1/group_ex/join_by_invite": {
                Group group = groupByExId(p);
                if (!group.isPublic && !param(p, "invite_token").equals(group.inviteToken)) throw new Fail(403, "wrong invite token");
                join(group, me);
                return wrap(group, me, p);
            }
            case "POST /1/group_ex/members/add": {
                Group group = member(groupByExId(p), me);
                List<User> added = new ArrayList<>();
                for (String exId : param(p, "user_ex_ids").split(",")) added.add(otherUser(exId.trim()));
                for (User user : added) join(group, user);
                return wrap(group, me, p);
            }
            case "POST /1/group_ex/leader": {
                Group group = leader(groupByExId(p), me);
                User next = otherUser(param(p, "user_ex_id"));
                if (!group.members.contains(next.uid)) throw new Fail(400, next.name + " is not a member");
                group.leader = next.uid;
                return wrap(group, me, p);
            }
            case "POST /1/group_ex/members/kick": {
                Group group = leader(groupByExId(p), me);
                User user = otherUser(param(p, "user_ex_id"));
                if (user == me) throw new Fail(400, "the leader cannot kick itself");
                if (!group.members.remove(user.uid)) throw new Fail(404, user.name + " is not a member");
                return wrap(group, me, p);
            }
            case "POST /1/group_ex/delete":
                groups.remove(leader(groupByExId(p), me).uid);
                return new JSONObject().put("success", true);
            case "POST /1/me/friends/add": {
                List<User> added = new ArrayList<>();
                for (String exId : param(p, "user_ex_ids").split(",")) added.add(otherUser(exId.trim()));
                for (User user : added) if (user != me) me.friends.add(user.uid);
                return friends(me);
            }
            case "POST /1/me/friends/remove":
                if (!me.friends.remove(otherUser(param(p, "user_ex_id")).uid)) throw new Fail(404, "not a friend");
                return friends(me);
            case "GET /1/stamp":
            case "POST /1/stamp/unlock": {
                String stamp = param(p, "stamp_ex_id");
                if (!stampIds.contains(stamp)) throw new Fail(404, "no stamp " + stamp);
                if (method.equals("POST")) me.stamps.add(stamp);
                return new JSONObject().put("stamp_ex_id", stamp).put("unlocked", me.stamps.contains(stamp));
            }
            case "POST /1/user_ex/1on1": return oneOnOne(me, otherUser(param(p, "user_ex_id")));
            default: throw new Fail(404, "no such call: " + call);
        }
    }

    private static JSONObject signUp() throws JSONException {
        String uid = "u" + ++serial;
        User user = new User(uid, null, "Player " + uid, UUID.randomUUID().toString());
        users.put(uid, user);
        return new JSONObject().put("user", userJson(user).put("token", user.token).put("is_default", true))
                .put("startup_config", new JSONObject().put("game", seed.getJSONObject("game")));
    }

    private static Group visible(Group group, User me) {
        if (group == null) throw new Fail(404, "no such group");
        return group.isPublic ? group : member(group, me);
    }

    private static JSONObject joinByExId(Map<String, Object> p, User me) throws JSONException {
        String exId = param(p, "group_ex_id");
        Group group = group(exId);
        if (group == null) {
            Object name = p.get("name");
            if (name == null || name.toString().isEmpty()) throw new Fail(400, "no group " + exId + " and no name to make it");
            group = new Group("g" + ++serial, exId, name.toString(), "", false, null, me.uid,
                    UUID.randomUUID().toString(), false);
            groups.put(group.uid, group);
        } else if (!group.isPublic) {
            member(group, me);
        }
        join(group, me);
        return wrap(group, me, p);
    }

    private static JSONObject postChat(Group group, User me, Map<String, Object> p) throws JSONException {
        Object message = p.get("message");
        byte[] image = (byte[]) p.get("file:image");
        if ((message == null || message.toString().isEmpty()) && image == null) throw new Fail(400, "empty chat");
        String id = "c" + ++serial;
        String url = null;
        if (image != null) {
            images.put(id, image);
            url = "https://" + HOST + "/images/" + id;
        }
        Chat chat = new Chat(id, me.uid, message == null ? "" : message.toString(), url, System.currentTimeMillis());
        group.chats.add(chat);
        group.read.put(me.uid, group.chats.size());
        return new JSONObject().put("chat", chatJson(chat));
    }

    private static JSONObject oneOnOne(User me, User other) throws JSONException {
        if (other == me) throw new Fail(400, "a 1on1 group needs another user");
        String exId = "1on1:" + (me.uid.compareTo(other.uid) < 0 ? me.uid + ":" + other.uid : other.uid + ":" + me.uid);
        Group group = group(exId);
        if (group == null) {
            group = new Group("g" + ++serial, exId, me.name + " & " + other.name, "", false, null, me.uid, null, false);
            groups.put(group.uid, group);
            join(group, me);
            join(group, other);
        }
        return groupJson(group, me, Integer.MAX_VALUE, 0);
    }

    private static JSONObject myGroups(User me, int count, int page) throws JSONException {
        JSONArray result = new JSONArray();
        for (boolean isPublic : new boolean[] { false, true }) {
            List<Group> mine = new ArrayList<>();
            for (Group g : groups.values()) if (g.isPublic == isPublic && g.members.contains(me.uid)) mine.add(g);
            mine.sort((a, b) -> Long.compare(lastChatAt(b), lastChatAt(a)));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * count; i >= 0 && i < Math.min(mine.size(), page * count); i++) {
                list.put(groupJson(mine.get(i), me, 0, 0));
            }
            result.put(new JSONObject().put("type", isPublic ? "public" : "private").put("groups", list));
        }
        return new JSONObject().put("categories", result);
    }

    private static JSONObject tree(Map<String, Object> p) throws JSONException {
        return new JSONObject().put("category", category(categoryId(p), intParam(p, "page", 0), true));
    }

    /** The asked category; none, or the game's uid (the game's community), is the root. */
    private static String categoryId(Map<String, Object> p) throws JSONException {
        Object id = p.get("category");
        return id == null || id.equals(seed.getJSONObject("game").getString("uid")) ? "root" : id.toString();
    }

    /** Whether a group's category is the given one or lies below it. */
    private static boolean within(String category, String id) throws JSONException {
        for (String c = category; c != null; c = categories.containsKey(c) ? categories.get(c).getString("parent") : null) {
            if (c.equals(id)) return true;
        }
        return false;
    }

    /** A category with one page of its items; child categories come with their first page. */
    private static JSONObject category(String id, int page, boolean withChildren) throws JSONException {
        JSONObject seeded = "root".equals(id) ? new JSONObject().put("title", "Community") : categories.get(id);
        if (seeded == null) throw new Fail(404, "no category " + id);
        JSONArray items = new JSONArray();
        for (JSONObject c : categories.values()) {
            if (id.equals(c.getString("parent"))) {
                items.put(new JSONObject().put("kind", "category")
                        .put("value", withChildren ? category(c.getString("id"), 0, false) : new JSONObject()));
            }
        }
        List<Group> listed = new ArrayList<>();
        for (Group g : groups.values()) if (g.isPublic && id.equals(g.category)) listed.add(g);
        int from = page * TREE_PAGE;
        for (int i = from; i < Math.min(listed.size(), from + TREE_PAGE); i++) {
            items.put(new JSONObject().put("kind", "group").put("value", groupJson(listed.get(i), null, 0, 0)));
        }
        boolean groupsOnly = items.length() == 0 || listed.size() > 0;
        JSONObject category = new JSONObject().put("id", id).put("title", seeded.getString("title"))
                .put("description", seeded.optString("description")).put("icon", "https://" + HOST + "/images/" + id)
                .put("type", "root".equals(id) ? "root" : groupsOnly ? "group" : "category")
                .put("parent", "root".equals(id) ? "-1" : seeded.getString("parent"))
                .put("next_page", from + TREE_PAGE < listed.size() ? String.valueOf(page + 1) : "-1")
                .put("has_prize", seeded.optBoolean("has_prize"))
                .put("is_authorized_root", seeded.optBoolean("is_authorized_root"))
                .put("related_ad", new JSONObject()).put("items", items);
        if ("root".equals(id)) {
            JSONArray topics = new JSONArray();
            JSONArray seededTopics = seed.getJSONArray("topics");
            for (int i = 0; i < seededTopics.length(); i++) {
                JSONObject topic = new JSONObject(seededTopics.getJSONObject(i).toString());
                JSONArray list = new JSONArray();
                JSONArray exIds = topic.getJSONArray("groups");
                for (int g = 0; g < exIds.length(); g++) {
                    Group group = group(exIds.getString(g));
                    if (group != null) list.put(groupJson(group, null, 0, 0));
                }
                topics.put(topic.put("groups", list));
            }
            category.put("topics", topics);
        }
        return category;
    }

    private static JSONObject search(Map<String, Object> p, User me) throws JSONException {
        String q = param(p, "q").toLowerCase(Locale.ROOT);
        String category = categoryId(p);
        JSONArray list = new JSONArray();
        for (Group g : groups.values()) {
            if (g.isPublic && within(g.category, category)
                    && (g.name + "\n" + g.description).toLowerCase(Locale.ROOT).contains(q)) {
                list.put(groupJson(g, me, 0, 0));
            }
        }
        return new JSONObject().put("groups", list);
    }

    private static JSONObject friends(User me) throws JSONException {
        JSONArray list = new JSONArray();
        for (String uid : me.friends) list.put(userJson(users.get(uid)));
        return new JSONObject().put("users", list);
    }

    private static JSONObject wrap(Group group, User me, Map<String, Object> p) throws JSONException {
        return new JSONObject().put("group", groupJson(group, me, intParam(p, "members_count", Integer.MAX_VALUE), intParam(p, "count", 20)));
    }

    private static long lastChatAt(Group group) {
        return group.chats.isEmpty() ? group.createdAt : group.chats.get(group.chats.size() - 1).createdAt;
    }

    private static JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("uid", user.uid).put("ex_id", user.exId).put("name", user.name)
                .put("icon", "https://" + HOST + "/images/" + user.uid);
    }

    private static JSONObject chatJson(Chat chat) throws JSONException {
        return new JSONObject().put("id", chat.id).put("user", userJson(users.get(chat.user)))
                .put("message", chat.message).put("image", chat.image).put("created_at", chat.createdAt);
    }

    /** A group as `me` (null: anyone) sees it, with up to membersCount members and chatCount chats. */
    private static JSONObject groupJson(Group group, User me, int membersCount, int chatCount) throws JSONException {
        JSONArray members = new JSONArray();
        for (String uid : group.members) if (members.length() < membersCount) members.put(userJson(users.get(uid)));
        JSONArray chats = new JSONArray();
        for (Chat chat : group.chats.subList(Math.max(0, group.chats.size() - chatCount), group.chats.size())) chats.put(chatJson(chat));
        boolean member = me != null && group.members.contains(me.uid);
        return new JSONObject().put("uid", group.uid).put("ex_id", group.exId).put("name", group.name)
                .put("description", group.description).put("icon", "https://" + HOST + "/images/" + group.uid)
                .put("type", group.isPublic ? "public" : "private")
                .put("leader", group.leader == null ? null : userJson(users.get(group.leader)))
                .put("members", members).put("total_users", group.members.size()).put("online_users", 0)
                .put("is_online", false).put("stream_host", HOST).put("last_chat_at", lastChatAt(group))
                .put("is_authorized", group.authorized)
                .put("join_conditions", new JSONObject().put("type", group.isPublic ? "free" : "invite"))
                .put("invite_token", member ? group.inviteToken : null)
                .put("unread", member ? group.unread(me.uid) : 0).put("chats", chats);
    }
}
