/*
 * Stand-in for the app's backend (the /CalderioMET/... and /app/... HTTP API): a small in-memory
 * server on the JDK's com.sun.net.httpserver with Gson. It keeps users (phone number + login code),
 * address books, friendship, visibility flags, positions, posts with their pictures, praises,
 * comments, encounters and feedback while it runs; nothing is written to disk.
 *
 * Start it on its own:  java backend.BackendServer [port]   (127.0.0.1, port 8080 by default)
 * or in-process:        BackendServer server = BackendServer.start(0); server.baseUrl(); server.stop();
 *
 * Wire conventions (shared with the client's net layer):
 * - every request is a POST whose form field (or multipart part) "data" is a JSON text; "version"
 *   and "token" may come along. A token this server did not issue, or one replaced by a later
 *   login of the same phone, is answered with errorCode "060004" (account expired).
 * - every answer is application/json; charset=UTF-8 with a numeric errorCode ("000000" success)
 *   and a msg. Other codes: 060001 bad request or unknown user, 060002 wrong login code,
 *   060003 not friends, 060004 token expired, 060005 no such post or comment, 060006 not allowed.
 * - coordinates: the key "lon" carries the latitude and the key "lat" the longitude (the client
 *   builds LatLng(lon, lat) everywhere); the distance maths here follows the same convention.
 * - pictures are stored in memory and served at GET /CalderioMET/upload/<file>.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    static final String OK = "000000";
    static final String BAD_REQUEST = "060001";
    static final String WRONG_CODE = "060002";
    static final String NOT_FRIENDS = "060003";
    static final String TOKEN_EXPIRED = "060004";
    static final String NOT_FOUND = "060005";
    static final String NOT_ALLOWED = "060006";

    /** Page size of every paged list (offset "number"). */
    static final int PAGE_SIZE = 20;
    /** Two visible friends closer than this meet (an encounter is recorded for both). */
    static final double ENCOUNTER_RADIUS_M = 500;
    /** Friends of one city closer than this to a cluster's first member join that cluster. */
    static final double CLUSTER_RADIUS_M = 1000;

    private static final String[] PREFIXES = {"/CalderioMET/", "/app/"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Object lock = new Object();

    // ---- state, guarded by lock ----
    private final Map<String, User> usersById = new LinkedHashMap<String, User>();
    private final Map<String, User> usersByPhone = new HashMap<String, User>();
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    private final Map<String, String> loginCodes = new HashMap<String, String>();
    private final Map<String, Post> posts = new LinkedHashMap<String, Post>();
    private final Map<String, Remark> remarks = new LinkedHashMap<String, Remark>();
    private final List<Encounter> encounters = new ArrayList<Encounter>();
    private final Set<String> nearPairs = new HashSet<String>();
    private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private int nextUserId = 10001;
    private int nextPostId = 1;
    private int nextRemarkId = 1;
    private int nextEncounterId = 1;
    private int nextUploadId = 1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    sendJson(exchange, 500, envelope("060500", "server error: " + e));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port);
        System.out.println("[backend] listening on " + backend.baseUrl()
                + "  (run the app with -Dmet.server=" + backend.baseUrl() + ")");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** scheme://host:port of this server, the value for the app's met.server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last login code issued for a phone number (what an SMS would carry), or null. */
    public String loginCode(String phonenum) {
        synchronized (lock) {
            return loginCodes.get(phonenum);
        }
    }

    /** The feedback texts received so far, oldest first (each with content, phonenum, u_id, createtime). */
    public List<Map<String, String>> feedbacks() {
        synchronized (lock) {
            return new ArrayList<Map<String, String>>(feedbacks);
        }
    }

    // ------------------------------------------------------------------ routing

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = null;
        for (String prefix : PREFIXES) {
            if (path.startsWith(prefix)) {
                name = path.substring(prefix.length());
            }
        }
        if (name == null) {
            sendJson(exchange, 404, envelope("060404", "no such path: " + path));
            return;
        }
        if (name.startsWith("upload/")) {
            serveUpload(exchange, name.substring("upload/".length()));
            return;
        }
        if ("contract.jsp".equals(name)) {
            sendHtml(exchange, CONTRACT_HTML);
            return;
        }
        if ("share.jsp".equals(name)) {
            sendHtml(exchange, SHARE_HTML);
            return;
        }

        Form form = Form.read(exchange);
        String token = form.fields.get("token");
        JsonObject answer;
        synchronized (lock) {
            boolean openEndpoint = "getVerifyCode".equals(name) || "userLogin".equals(name)
                    || "updateVersion".equals(name);
            if (!openEndpoint && token != null && token.length() > 0 && !usersByToken.containsKey(token)) {
                answer = envelope(TOKEN_EXPIRED, "账号过期,请重新登录");
            } else {
                answer = route(name, form, exchange);
            }
        }
        if (answer == null) {
            sendJson(exchange, 404, envelope("060404", "no such endpoint: " + name));
        } else {
            sendJson(exchange, 200, answer);
        }
    }

    private JsonObject route(String name, Form form, HttpExchange exchange) {
        String host = host(exchange);
        if ("solrFriendModify".equals(name)) {
            JsonArray array = form.dataArray();
            return array == null ? envelope(BAD_REQUEST, "data must be a JSON array") : solrFriendModify(form, array);
        }
        JsonObject data = form.dataObject();
        if (data == null) {
            data = new JsonObject();
        }
        if ("getVerifyCode".equals(name)) return getVerifyCode(data);
        if ("userLogin".equals(name)) return userLogin(data);
        if ("modifySelfInfo".equals(name)) return modifySelfInfo(data);
        if ("userAvator".equals(name)) return userAvator(data, form, host);
        if ("updateLocation".equals(name)) return updateLocation(data);
        if ("userFriendQuery".equals(name)) return userFriendQuery(data);
        if ("smallCityQuery".equals(name)) return smallCityQuery(data);
        if ("queryCityFriend".equals(name)) return queryCityFriend(data);
        if ("solrCityQuery".equals(name)) return solrCityQuery(data);
        if ("friendStateQuery".equals(name)) return friendStateQuery(data);
        if ("searchFriendByKeyWords".equals(name)) return searchFriendByKeyWords(data);
        if ("uploadContacts".equals(name)) return uploadContacts(data);
        if ("postqueryinfosquare".equals(name)) return postqueryinfosquare(data, form);
        if ("postqueryPersonalInfo".equals(name)) return postqueryPersonalInfo(data, form);
        if ("postquerynewinfo".equals(name)) return postquerynewinfo(data, form);
        if ("postInfo".equals(name)) return postInfo(data, form, host);
        if ("deleteInfosquare".equals(name)) return deleteInfosquare(data, form);
        if ("sendMsg".equals(name)) return sendMsg(data);
        if ("delCommentOrPraise".equals(name)) return delCommentOrPraise(data, form);
        if ("solrMetshitQuery".equals(name)) return solrMetshitQuery(data);
        if ("addFeedBack".equals(name)) return addFeedBack(data);
        if ("updateVersion".equals(name)) return updateVersion(data);
        return null;
    }

    // ------------------------------------------------------------------ users and login

    private JsonObject getVerifyCode(JsonObject data) {
        String phone = str(data, "phonenum");
        if (isEmpty(phone)) {
            return envelope(BAD_REQUEST, "请输入手机号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        loginCodes.put(phone, code);
        System.out.println("[backend] login code for " + phone + ": " + code);
        JsonObject answer = envelope(OK, "验证码已发送");
        answer.addProperty("code", code);
        return answer;
    }

    /** Logs in by phone number and login code; an unknown number is registered (state "0"). */
    private JsonObject userLogin(JsonObject data) {
        String phone = str(data, "phonenum");
        String code = str(data, "code");
        if (isEmpty(phone) || isEmpty(code)) {
            return envelope(BAD_REQUEST, "请输入手机号和验证码");
        }
        if (!code.equals(loginCodes.get(phone))) {
            return envelope(WRONG_CODE, "验证码错误");
        }
        User user = usersByPhone.get(phone);
        String state = "1";
        if (user == null) {
            user = new User();
            user.id = String.valueOf(nextUserId++);
            user.phone = phone;
            user.nickname = phone;
            user.createTime = now();
            usersById.put(user.id, user);
            usersByPhone.put(phone, user);
            state = "0";
        }
        if (user.token != null) {
            usersByToken.remove(user.token);
        }
        user.token = UUID.randomUUID().toString();
        usersByToken.put(user.token, user);
        if (!isEmpty(str(data, "pushtoken"))) {
            user.pushtoken = str(data, "pushtoken");
        }
        JsonObject answer = userAnswer(user);
        answer.addProperty("token", user.token);
        answer.addProperty("state", state);
        return answer;
    }

    private JsonObject modifySelfInfo(JsonObject data) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        if (data.has("nickname")) {
            String nickname = str(data, "nickname");
            if (isEmpty(nickname)) {
                return envelope(BAD_REQUEST, "昵称不能为空");
            }
            user.nickname = nickname;
        }
        if (data.has("lbs_state")) {
            user.lbsState = str(data, "lbs_state");
        }
        if (data.has("pushtoken")) {
            user.pushtoken = str(data, "pushtoken");
        }
        return userAnswer(user);
    }

    private JsonObject userAvator(JsonObject data, Form form, String host) {
        User user = usersById.get(str(data, "u_id"));
        byte[] image = form.files.get("avator");
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        if (image == null || image.length == 0) {
            return envelope(BAD_REQUEST, "没有头像图片");
        }
        String url = store(host, "avator", image);
        user.avator = url;
        user.small = url;
        user.thumb = url;
        return userAnswer(user);
    }

    private JsonObject userAnswer(User user) {
        JsonObject answer = envelope(OK, "success");
        answer.addProperty("u_id", user.id);
        answer.addProperty("nickname", user.nickname);
        answer.addProperty("avator", user.avator);
        answer.addProperty("small", user.small);
        answer.addProperty("thumb", user.thumb);
        return answer;
    }

    // ------------------------------------------------------------------ friends

    /** The name a user gives another: the address-book name, else the other's nickname. */
    private String nameFor(User owner, User other) {
        Contact contact = owner.contacts.get(other.phone);
        if (contact != null && !isEmpty(contact.name)) {
            return contact.name;
        }
        return other.nickname;
    }

    /** Two registered users are friends when either has the other's number in his address book. */
    private boolean areFriends(User a, User b) {
        return a != b && (a.contacts.containsKey(b.phone) || b.contacts.containsKey(a.phone));
    }

    private List<User> friendsOf(User user) {
        List<User> friends = new ArrayList<User>();
        for (User other : usersById.values()) {
            if (areFriends(user, other)) {
                friends.add(other);
            }
        }
        return friends;
    }

    /** "1" when friend may see user on the map (user's flag toward friend; default "1"). */
    private static String visibleFlag(User user, User friend) {
        String flag = user.visibleTo.get(friend.id);
        return flag == null ? "1" : flag;
    }

    /** friend is shown on viewer's map: GPS on, a known position, and visible toward viewer. */
    private static boolean showsOnMapFor(User friend, User viewer) {
        return "0".equals(friend.lbsState) && friend.hasPosition() && "1".equals(visibleFlag(friend, viewer));
    }

    /** The rows of a user's friend list: his address book (registered or not) and reverse friends. */
    private List<JsonObject> friendRows(User user) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        Set<String> listed = new HashSet<String>();
        for (Map.Entry<String, Contact> entry : user.contacts.entrySet()) {
            String phone = entry.getKey();
            if (phone.equals(user.phone)) {
                continue;
            }
            Contact contact = entry.getValue();
            User friend = usersByPhone.get(phone);
            JsonObject row = new JsonObject();
            row.addProperty("u_id", user.id);
            row.addProperty("phonenum", phone);
            String name = isEmpty(contact.name) ? (friend != null ? friend.nickname : phone) : contact.name;
            row.addProperty("name", name);
            row.addProperty("pinyin", isEmpty(contact.pinyin) ? pinyinInitials(name) : contact.pinyin);
            if (friend != null) {
                fillFriendRow(row, user, friend);
                listed.add(friend.id);
            }
            rows.add(row);
        }
        for (User friend : friendsOf(user)) {
            if (listed.contains(friend.id)) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("u_id", user.id);
            row.addProperty("phonenum", friend.phone);
            row.addProperty("name", friend.nickname);
            row.addProperty("pinyin", pinyinInitials(friend.nickname));
            fillFriendRow(row, user, friend);
            rows.add(row);
        }
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byPinyin = nonNull(str(a, "pinyin")).compareTo(nonNull(str(b, "pinyin")));
                return byPinyin != 0 ? byPinyin : nonNull(str(a, "name")).compareTo(nonNull(str(b, "name")));
            }
        });
        return rows;
    }

    private void fillFriendRow(JsonObject row, User user, User friend) {
        String flag = visibleFlag(user, friend);
        row.addProperty("friend_id", friend.id);
        row.addProperty("nickname", friend.nickname);
        row.addProperty("avator", friend.avator);
        row.addProperty("small", friend.small);
        row.addProperty("thumb", friend.thumb);
        row.addProperty("lbs_state", friend.lbsState);
        row.addProperty("status", flag);
        row.addProperty("visible", flag);
        if (showsOnMapFor(friend, user)) {
            row.addProperty("lon", friend.lon);
            row.addProperty("lat", friend.lat);
            row.addProperty("city", friend.city);
        }
    }

    private JsonObject friendStateQuery(JsonObject data) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        List<JsonObject> rows = friendRows(user);
        int offset = parseInt(str(data, "number"), 0);
        if (offset > 0 && offset >= rows.size()) {
            return envelope(OK, "没有好友了");// no content: the client takes it as "no more"
        }
        JsonObject answer = envelope(OK, "success");
        answer.add("content", toArray(page(rows, offset)));
        return answer;
    }

    /** A Chinese keyword matches part of the name, any other keyword part of the pinyin initials. */
    private JsonObject searchFriendByKeyWords(JsonObject data) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        String keyword = nonNull(str(data, "name")).trim();
        boolean chinese = containsChinese(keyword);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject row : friendRows(user)) {
            boolean match = chinese ? nonNull(str(row, "name")).contains(keyword)
                    : nonNull(str(row, "pinyin")).toUpperCase().contains(keyword.toUpperCase());
            if (match) {
                found.add(row);
            }
        }
        JsonObject answer = envelope(OK, "success");
        answer.add("content", toArray(found));
        return answer;
    }

    /** Sets whether friend_id may see u_id on the map; "060003" when they are not friends. */
    private JsonObject solrFriendModify(Form form, JsonArray array) {
        List<User[]> pairs = new ArrayList<User[]>();
        List<String> flags = new ArrayList<String>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                return envelope(BAD_REQUEST, "data must hold objects");
            }
            JsonObject item = element.getAsJsonObject();
            User user = usersById.get(str(item, "u_id"));
            User friend = usersById.get(str(item, "friend_id"));
            String visible = str(item, "visible");
            if (user == null) {
                return envelope(BAD_REQUEST, "用户不存在");
            }
            if (friend == null || !areFriends(user, friend)) {
                return envelope(NOT_FRIENDS, "您与该用户并未建立好友关系!");
            }
            if (!"0".equals(visible) && !"1".equals(visible)) {
                return envelope(BAD_REQUEST, "visible must be 0 or 1");
            }
            pairs.add(new User[]{user, friend});
            flags.add(visible);
        }
        for (int i = 0; i < pairs.size(); i++) {
            pairs.get(i)[0].visibleTo.put(pairs.get(i)[1].id, flags.get(i));
        }
        return envelope(OK, "success");
    }

    /** Adds numbers to the user's address book; answers the registered ones with their user id. */
    private JsonObject uploadContacts(JsonObject data) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        JsonArray contacts = data.has("contacts") && data.get("contacts").isJsonArray()
                ? data.getAsJsonArray("contacts") : new JsonArray();
        List<JsonObject> registered = new ArrayList<JsonObject>();
        for (JsonElement element : contacts) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String phone = str(item, "phonenum");
            if (isEmpty(phone) || phone.equals(user.phone)) {
                continue;
            }
            Contact contact = user.contacts.get(phone);
            if (contact == null) {
                contact = new Contact();
                user.contacts.put(phone, contact);
            }
            if (!isEmpty(str(item, "name"))) {
                contact.name = str(item, "name");
            }
            if (!isEmpty(str(item, "pinyin"))) {
                contact.pinyin = str(item, "pinyin");
            } else if (contact.pinyin == null && contact.name != null) {
                contact.pinyin = pinyinInitials(contact.name);
            }
            User friend = usersByPhone.get(phone);
            if (friend != null) {
                JsonObject row = new JsonObject();
                row.addProperty("id", String.valueOf(indexOf(user.contacts, phone) + 1));
                row.addProperty("fid", friend.id);
                row.addProperty("phonenum", phone);
                registered.add(row);
            }
        }
        JsonObject answer = envelope(OK, "success");
        answer.add("content", toArray(registered));
        return answer;
    }

    // ------------------------------------------------------------------ positions

    private JsonObject updateLocation(JsonObject data) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        if (parseDouble(str(data, "lon")) == null || parseDouble(str(data, "lat")) == null) {
            return envelope(BAD_REQUEST, "位置无效");
        }
        user.lon = str(data, "lon");
        user.lat = str(data, "lat");
        user.city = str(data, "city");
        user.district = str(data, "district");
        user.address = str(data, "address");
        user.myLocation = str(data, "myLocation");
        recordEncounters(user);
        return envelope(OK, "success");
    }

    /** Two friends visible to each other, both with GPS on, meet when they come within the radius. */
    private void recordEncounters(User mover) {
        for (User friend : friendsOf(mover)) {
            String pair = pairKey(mover, friend);
            boolean near = showsOnMapFor(friend, mover) && showsOnMapFor(mover, friend)
                    && distanceMeters(mover, friend) <= ENCOUNTER_RADIUS_M;
            if (!near) {
                nearPairs.remove(pair);
            } else if (nearPairs.add(pair)) {
                String place = !isEmpty(mover.myLocation) ? mover.myLocation
                        : !isEmpty(mover.address) ? mover.address : nonNull(mover.city);
                String time = now();
                encounters.add(new Encounter(String.valueOf(nextEncounterId++), mover, friend, place, time));
                encounters.add(new Encounter(String.valueOf(nextEncounterId++), friend, mover, place, time));
            }
        }
    }

    private static String pairKey(User a, User b) {
        return a.id.compareTo(b.id) < 0 ? a.id + ":" + b.id : b.id + ":" + a.id;
    }

    private JsonObject friendModel(User viewer, User friend) {
        JsonObject row = new JsonObject();
        row.addProperty("id", friend.id);
        row.addProperty("u_id", friend.id);
        row.addProperty("friend_id", friend.id);
        row.addProperty("phonenum", friend.phone);
        row.addProperty("nickname", friend.nickname);
        row.addProperty("name", nameFor(viewer, friend));
        row.addProperty("avator", friend.avator);
        row.addProperty("small", friend.small);
        row.addProperty("thumb", friend.thumb);
        row.addProperty("lon", friend.lon);
        row.addProperty("lat", friend.lat);
        row.addProperty("city", friend.city);
        row.addProperty("lbs_state", friend.lbsState);
        row.addProperty("visible", visibleFlag(friend, viewer));
        return row;
    }

    /** Friends within "distance" km of the user's last position, nearest first. */
    private JsonObject userFriendQuery(JsonObject data) {
        final User user = usersById.get(str(data, "u_id"));
        Double km = parseDouble(str(data, "distance"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        if (km == null) {
            return envelope(BAD_REQUEST, "距离无效");
        }
        List<User> near = new ArrayList<User>();
        if (user.hasPosition()) {
            for (User friend : friendsOf(user)) {
                if (showsOnMapFor(friend, user) && distanceMeters(user, friend) <= km * 1000) {
                    near.add(friend);
                }
            }
        }
        Collections.sort(near, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return Double.compare(distanceMeters(user, a), distanceMeters(user, b));
            }
        });
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (User friend : near) {
            rows.add(friendModel(user, friend));
        }
        JsonObject answer = envelope(OK, "success");
        answer.add("content", toArray(rows));
        return answer;
    }

    private List<User> cityFriends(User user, String city) {
        List<User> found = new ArrayList<User>();
        for (User friend : friendsOf(user)) {
            if (showsOnMapFor(friend, user) && sameCity(friend.city, city)) {
                found.add(friend);
            }
        }
        return found;
    }

    private JsonObject queryCityFriend(JsonObject data) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (User friend : cityFriends(user, str(data, "city"))) {
            JsonObject row = friendModel(user, friend);
            row.addProperty("createtime", friend.createTime);
            rows.add(row);
        }
        JsonObject answer = envelope(OK, "success");
        answer.add("content", toArray(rows));
        return answer;
    }

    /** The city's friends in clusters: each joins the first cluster whose first member is near. */
    private JsonObject smallCityQuery(JsonObject data) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        List<List<User>> clusters = new ArrayList<List<User>>();
        for (User friend : cityFriends(user, str(data, "city"))) {
            List<User> home = null;
            for (List<User> cluster : clusters) {
                if (distanceMeters(cluster.get(0), friend) <= CLUSTER_RADIUS_M) {
                    home = cluster;
                    break;
                }
            }
            if (home == null) {
                home = new ArrayList<User>();
                clusters.add(home);
            }
            home.add(friend);
        }
        JsonArray content = new JsonArray();
        for (List<User> cluster : clusters) {
            JsonArray members = new JsonArray();
            for (User friend : cluster) {
                JsonObject row = new JsonObject();
                row.addProperty("u_id", friend.id);
                row.addProperty("friend_id", friend.id);
                row.addProperty("nickname", friend.nickname);
                row.addProperty("name", nameFor(user, friend));
                row.addProperty("phonenum", friend.phone);
                row.addProperty("lon", friend.lon);
                row.addProperty("lat", friend.lat);
                row.addProperty("city", friend.city);
                row.addProperty("avator", friend.avator);
                row.addProperty("small", friend.small);
                row.addProperty("thumb", friend.thumb);
                members.add(row);
            }
            content.add(members);
        }
        JsonObject answer = envelope(OK, "success");
        answer.add("content", content);
        return answer;
    }

    /** The cities where the user's friends are (those he may see on the map). */
    private JsonObject solrCityQuery(JsonObject data) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        List<User> friends = friendsOf(user);
        if (friends.isEmpty()) {
            JsonObject answer = envelope(OK, "该用户没有好友!");
            answer.add("content", new JsonArray());
            return answer;
        }
        Set<String> cities = new LinkedHashSet<String>();
        for (User friend : friends) {
            if (showsOnMapFor(friend, user) && !isEmpty(friend.city)) {
                cities.add(friend.city);
            }
        }
        JsonArray content = new JsonArray();
        for (String city : cities) {
            content.add(city);
        }
        JsonObject answer = envelope(OK, "success");
        answer.add("content", content);
        return answer;
    }

    // ------------------------------------------------------------------ posts

    /** Who is asking: the holder of the token, else the data's u_id. */
    private User requester(Form form, JsonObject data) {
        String token = form.fields.get("token");
        if (!isEmpty(token) && usersByToken.containsKey(token)) {
            return usersByToken.get(token);
        }
        return usersById.get(str(data, "u_id"));
    }

    private List<Post> newestFirst(List<Post> list) {
        Collections.sort(list, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                int byTime = Long.compare(b.posttime, a.posttime);
                return byTime != 0 ? byTime : Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id));
            }
        });
        return list;
    }

    /** posttime set and not "0": every post newer than it; otherwise the page at offset "number". */
    private JsonObject feed(List<Post> list, JsonObject data, User viewer) {
        newestFirst(list);
        List<Post> chosen;
        Long since = parseLong(str(data, "posttime"));
        if (since != null && since != 0) {
            chosen = new ArrayList<Post>();
            for (Post post : list) {
                if (post.posttime > since) {
                    chosen.add(post);
                }
            }
        } else {
            chosen = page(list, parseInt(str(data, "number"), 0));
        }
        JsonArray content = new JsonArray();
        for (Post post : chosen) {
            content.add(postJson(post, viewer));
        }
        JsonObject answer = envelope(OK, "success");
        answer.addProperty("sum", String.valueOf(list.size()));
        answer.add("content", content);
        return answer;
    }

    /** The square: the user's own posts and his friends'. */
    private JsonObject postqueryinfosquare(JsonObject data, Form form) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        List<Post> list = new ArrayList<Post>();
        for (Post post : posts.values()) {
            if (post.author == user || areFriends(user, post.author)) {
                list.add(post);
            }
        }
        return feed(list, data, user);
    }

    /** One author's posts (u_id = the author). */
    private JsonObject postqueryPersonalInfo(JsonObject data, Form form) {
        User author = usersById.get(str(data, "u_id"));
        if (author == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        List<Post> list = new ArrayList<Post>();
        for (Post post : posts.values()) {
            if (post.author == author) {
                list.add(post);
            }
        }
        return feed(list, data, requester(form, data));
    }

    /** The author's newest post; "content": {} when he has none. */
    private JsonObject postquerynewinfo(JsonObject data, Form form) {
        User author = usersById.get(str(data, "u_id"));
        if (author == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        List<Post> list = new ArrayList<Post>();
        for (Post post : posts.values()) {
            if (post.author == author) {
                list.add(post);
            }
        }
        JsonObject answer = envelope(OK, "success");
        answer.addProperty("sum", String.valueOf(list.size()));
        if (list.isEmpty()) {
            answer.add("content", new JsonObject());
        } else {
            answer.add("content", postJson(newestFirst(list).get(0), requester(form, data)));
        }
        return answer;
    }

    /** One post in the shape every feed reads (a superset of what each screen needs). */
    private JsonObject postJson(Post post, User viewer) {
        User author = post.author;
        boolean own = viewer == null || viewer == author;
        JsonObject json = new JsonObject();
        json.addProperty("is_id", post.id);
        json.addProperty("u_id", author.id);
        if (!own) {
            json.addProperty("fid", author.id);
            json.addProperty("friend_id", author.id);
            json.addProperty("phonenum", author.phone);
        }
        json.addProperty("phoneNum", author.phone);
        json.addProperty("nickname", author.nickname);
        json.addProperty("small", author.small);
        json.addProperty("thumb", author.thumb);
        json.addProperty("content", post.content);
        json.addProperty("posttime", String.valueOf(post.posttime));
        json.addProperty("createtime", post.createtime);
        json.addProperty("staytime", post.staytime);
        json.addProperty("location", post.location);
        json.addProperty("lon", post.lon);
        json.addProperty("lat", post.lat);
        json.addProperty("UUID", post.uuid);
        JsonArray images = new JsonArray();
        for (int i = 0; i < post.images.size(); i++) {
            String url = post.images.get(i);
            String suffix = i == 0 ? "" : String.valueOf(i);
            json.addProperty("image" + suffix, url);
            json.addProperty("thumbUrl" + suffix, url);
            json.addProperty("smallUrl" + suffix, url);
            JsonObject image = new JsonObject();
            image.addProperty("image", url);
            image.addProperty("thumbUrl", url);
            image.addProperty("smallUrl", url);
            images.add(image);
        }
        json.add("images", images);
        JsonArray remarkArray = new JsonArray();
        List<Remark> praises = new ArrayList<Remark>();
        List<Remark> comments = new ArrayList<Remark>();
        for (Remark remark : remarks.values()) {
            if (remark.post == post) {
                (remark.duid != null ? praises : comments).add(remark);
            }
        }
        for (Remark remark : praises) {
            remarkArray.add(remarkJson(remark));
        }
        for (Remark remark : comments) {
            remarkArray.add(remarkJson(remark));
        }
        json.add("content1", remarkArray);
        return json;
    }

    private JsonObject remarkJson(Remark remark) {
        JsonObject json = new JsonObject();
        json.addProperty("pid", remark.id);
        json.addProperty("is_id", remark.post.id);
        json.addProperty("createTime", remark.createTime);
        if (remark.duid != null) {
            json.addProperty("duid", remark.duid.id);
            json.addProperty("thumb", remark.duid.thumb);
        } else if (remark.huid != null) {
            json.addProperty("puid", remark.puid.id);
            json.addProperty("huid", remark.huid.id);
            json.addProperty("nickname", remark.puid.nickname);
            json.addProperty("hnickname", remark.huid.nickname);
            json.addProperty("hcontent", remark.text);
        } else {
            json.addProperty("puid", remark.puid.id);
            json.addProperty("nickname", remark.puid.nickname);
            json.addProperty("content", remark.text);
        }
        return json;
    }

    /** A new post with up to nine pictures (parts image, image1..image8); a repeated UUID returns the first. */
    private JsonObject postInfo(JsonObject data, Form form, String host) {
        User author = usersById.get(str(data, "u_id"));
        if (author == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        String uuid = str(data, "UUID");
        Post post = null;
        if (!isEmpty(uuid)) {
            for (Post existing : posts.values()) {
                if (existing.author == author && uuid.equals(existing.uuid)) {
                    post = existing;
                }
            }
        }
        if (post == null) {
            List<byte[]> pictures = new ArrayList<byte[]>();
            for (int i = 0; i < 9; i++) {
                byte[] bytes = form.files.get(i == 0 ? "image" : "image" + i);
                if (bytes != null && bytes.length > 0) {
                    pictures.add(bytes);
                }
            }
            String content = nonNull(str(data, "content"));
            if (content.length() == 0 && pictures.isEmpty() && isEmpty(str(data, "location"))) {
                return envelope(BAD_REQUEST, "内容不能为空");
            }
            post = new Post();
            post.id = String.valueOf(nextPostId++);
            post.author = author;
            post.content = content;
            Long posttime = parseLong(str(data, "posttime"));
            post.posttime = posttime != null ? posttime : System.currentTimeMillis();
            post.createtime = now();
            post.location = str(data, "location");
            post.staytime = str(data, "staytime");
            post.lon = str(data, "lon");
            post.lat = str(data, "lat");
            post.city = str(data, "city");
            post.uuid = uuid;
            for (byte[] picture : pictures) {
                post.images.add(store(host, "post", picture));
            }
            posts.put(post.id, post);
        }
        JsonObject answer = envelope(OK, "success");
        answer.add("content", postJson(post, author));
        return answer;
    }

    /** Deletes a post with its praises, comments and pictures; only its author may. */
    private JsonObject deleteInfosquare(JsonObject data, Form form) {
        Post post = posts.get(str(data, "is_id"));
        if (post == null) {
            return envelope(OK, "已删除");
        }
        if (requester(form, data) != post.author) {
            return envelope(NOT_ALLOWED, "只能删除自己的动态");
        }
        posts.remove(post.id);
        for (Iterator<Remark> it = remarks.values().iterator(); it.hasNext(); ) {
            if (it.next().post == post) {
                it.remove();
            }
        }
        for (String url : post.images) {
            uploads.remove(url.substring(url.lastIndexOf('/') + 1));
        }
        return envelope(OK, "success");
    }

    /** A praise {is_id, duid} (one per user: a repeat returns the first), comment {is_id, puid, content} or reply {is_id, puid, huid, hcontent}. */
    private JsonObject sendMsg(JsonObject data) {
        Post post = posts.get(str(data, "is_id"));
        if (post == null) {
            return envelope(NOT_FOUND, "动态不存在");
        }
        Remark remark = new Remark();
        remark.post = post;
        if (data.has("duid")) {
            User duid = usersById.get(str(data, "duid"));
            if (duid == null) {
                return envelope(BAD_REQUEST, "用户不存在");
            }
            for (Remark existing : remarks.values()) {
                if (existing.post == post && existing.duid == duid) {
                    return remarkAnswer(existing);
                }
            }
            remark.duid = duid;
        } else if (data.has("huid")) {
            remark.puid = usersById.get(str(data, "puid"));
            remark.huid = usersById.get(str(data, "huid"));
            remark.text = str(data, "hcontent");
            if (remark.puid == null || remark.huid == null) {
                return envelope(BAD_REQUEST, "用户不存在");
            }
            if (isEmpty(remark.text)) {
                return envelope(BAD_REQUEST, "回复不能为空");
            }
        } else {
            remark.puid = usersById.get(str(data, "puid"));
            remark.text = str(data, "content");
            if (remark.puid == null) {
                return envelope(BAD_REQUEST, "用户不存在");
            }
            if (isEmpty(remark.text)) {
                return envelope(BAD_REQUEST, "评论不能为空");
            }
        }
        remark.id = String.valueOf(nextRemarkId++);
        remark.createTime = now();
        remarks.put(remark.id, remark);
        return remarkAnswer(remark);
    }

    private JsonObject remarkAnswer(Remark remark) {
        JsonObject answer = envelope(OK, "success");
        answer.addProperty("pid", remark.id);
        answer.addProperty("createTime", remark.createTime);
        return answer;
    }

    /** Removes a praise, comment or reply; only the users it names or the post's author may. */
    private JsonObject delCommentOrPraise(JsonObject data, Form form) {
        String pid = str(data, "pid");
        Remark remark = remarks.get(pid);
        JsonObject answer;
        if (remark == null) {
            answer = envelope(OK, "已删除");
        } else {
            User user = requester(form, data);
            boolean allowed = user != null && (user == remark.duid || user == remark.puid
                    || user == remark.huid || user == remark.post.author);
            if (!allowed) {
                return envelope(NOT_ALLOWED, "不能删除别人的评论");
            }
            remarks.remove(pid);
            answer = envelope(OK, "success");
        }
        answer.addProperty("pid", pid);
        return answer;
    }

    // ------------------------------------------------------------------ encounters, feedback, version

    private JsonObject solrMetshitQuery(JsonObject data) {
        User user = usersById.get(str(data, "u_id"));
        if (user == null) {
            return envelope(BAD_REQUEST, "用户不存在");
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (int i = encounters.size() - 1; i >= 0; i--) {
            Encounter encounter = encounters.get(i);
            if (encounter.owner != user) {
                continue;
            }
            User other = encounter.other;
            String name = nameFor(user, other);
            JsonObject row = new JsonObject();
            row.addProperty("m_id", encounter.id);
            row.addProperty("u_id", user.id);
            row.addProperty("fid", other.id);
            row.addProperty("friend_id", other.id);
            row.addProperty("name", name);
            row.addProperty("phonenum", other.phone);
            row.addProperty("thumb", other.thumb);
            row.addProperty("content", "你和" + name + "在" + encounter.place + "附近偶遇了");
            row.addProperty("meettime", encounter.time);
            row.addProperty("createtime", encounter.time);
            rows.add(row);
        }
        JsonObject answer = envelope(OK, "success");
        answer.add("content", toArray(page(rows, parseInt(str(data, "number"), 0))));
        return answer;
    }

    private JsonObject addFeedBack(JsonObject data) {
        String content = str(data, "content");
        if (isEmpty(content) || content.trim().length() == 0) {
            return envelope(BAD_REQUEST, "反馈内容不能为空");
        }
        Map<String, String> feedback = new LinkedHashMap<String, String>();
        feedback.put("content", content);
        feedback.put("phonenum", str(data, "phonenum"));
        feedback.put("u_id", str(data, "u_id"));
        feedback.put("createtime", now());
        feedbacks.add(feedback);
        System.out.println("[backend] feedback from " + str(data, "phonenum") + ": " + content);
        return envelope(OK, "success");
    }

    /** No newer build is published here: the answer names the client's own version. */
    private JsonObject updateVersion(JsonObject data) {
        JsonObject content = new JsonObject();
        String versionCode = str(data, "versionCode");
        content.addProperty("vid", "1");
        content.addProperty("versionCode", isEmpty(versionCode) ? "1" : versionCode);
        content.addProperty("content", "已是最新版本");
        content.addProperty("channel", str(data, "channel"));
        content.addProperty("createTime", now());
        content.addProperty("state", "0");
        JsonObject answer = envelope(OK, "已是最新版本");
        answer.add("content", content);
        return answer;
    }

    // ------------------------------------------------------------------ uploads

    private String store(String host, String kind, byte[] bytes) {
        String name = kind + "_" + (nextUploadId++) + (isPng(bytes) ? ".png" : ".jpg");
        uploads.put(name, bytes);
        return "http://" + host + "/CalderioMET/upload/" + name;
    }

    private void serveUpload(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        synchronized (lock) {
            bytes = uploads.get(name);
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", isPng(bytes) ? "image/png" : "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static boolean isPng(byte[] bytes) {
        return bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    }

    private String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return isEmpty(host) ? "127.0.0.1:" + port() : host;
    }

    // ------------------------------------------------------------------ answers

    private static JsonObject envelope(String errorCode, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("errorCode", errorCode);
        json.addProperty("msg", msg);
        return json;
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", gson.toJson(json));
    }

    private void sendHtml(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=UTF-8", html);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ------------------------------------------------------------------ helpers

    private static JsonArray toArray(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) {
            array.add(row);
        }
        return array;
    }

    private static <T> List<T> page(List<T> list, int offset) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    private static int indexOf(Map<String, ?> map, String key) {
        int i = 0;
        for (String k : map.keySet()) {
            if (k.equals(key)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** Great-circle distance; latitude is in "lon" and longitude in "lat" (the client's convention). */
    static double distanceMeters(User a, User b) {
        double lat1 = Math.toRadians(Double.parseDouble(a.lon));
        double lat2 = Math.toRadians(Double.parseDouble(b.lon));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(b.lat) - Double.parseDouble(a.lat));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** City names match without a trailing 市 ("北京" and "北京市" are one city). */
    private static boolean sameCity(String a, String b) {
        if (isEmpty(a) || isEmpty(b)) {
            return false;
        }
        return stripCity(a).equals(stripCity(b));
    }

    private static String stripCity(String city) {
        city = city.trim();
        return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
    }

    /** Uppercase initials of each character's pinyin; characters without pinyin are kept. */
    static String pinyinInitials(String name) {
        if (isEmpty(name)) {
            return "#";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c);
            } catch (RuntimeException e) {
                readings = null;
            }
            if (readings != null && readings.length > 0 && readings[0].length() > 0) {
                sb.append(readings[0].charAt(0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString().toUpperCase();
    }

    private static boolean containsChinese(String text) {
        for (char c : text.toCharArray()) {
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }

    static String str(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return null;
        }
        JsonElement element = json.get(key);
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Long parseLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double parseDouble(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    // ------------------------------------------------------------------ records

    static class User {
        String id;
        String phone;
        String nickname;
        String token;
        String pushtoken;
        String lbsState = "0";
        String avator;
        String small;
        String thumb;
        String lon;
        String lat;
        String city;
        String district;
        String address;
        String myLocation;
        String createTime;
        /** This user's address book: phone number to name and pinyin initials. */
        final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        /** friend id to "1"/"0": whether that friend may see this user on the map. */
        final Map<String, String> visibleTo = new HashMap<String, String>();

        boolean hasPosition() {
            return lon != null && lat != null;
        }
    }

    static class Contact {
        String name;
        String pinyin;
    }

    static class Post {
        String id;
        User author;
        String content;
        long posttime;
        String createtime;
        String location;
        String staytime;
        String lon;
        String lat;
        String city;
        String uuid;
        final List<String> images = new ArrayList<String>();
    }

    /** A praise (duid), comment (puid, text) or reply (puid replied to, huid replier, text). */
    static class Remark {
        String id;
        Post post;
        User duid;
        User puid;
        User huid;
        String text;
        String createTime;
    }

    static class Encounter {
        final String id;
        final User owner;
        final User other;
        final String place;
        final String time;

        Encounter(String id, User owner, User other, String place, String time) {
            this.id = id;
            this.owner = owner;
            this.other = other;
            this.place = place;
            this.time = time;
        }
    }

    // ------------------------------------------------------------------ request bodies

    /** Form fields and file parts of a request (query string, url-encoded or multipart body). */
    static class Form {
        final Map<String, String> fields = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        static Form read(HttpExchange exchange) throws IOException {
            Form form = new Form();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                form.parseUrlEncoded(query);
            }
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                form.parseMultipart(body, boundaryOf(type));
            } else if (body.length > 0) {
                form.parseUrlEncoded(new String(body, "UTF-8"));
            }
            return form;
        }

        JsonObject dataObject() {
            JsonElement element = data();
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        }

        JsonArray dataArray() {
            JsonElement element = data();
            return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
        }

        private JsonElement data() {
            String data = fields.get("data");
            if (data == null) {
                return null;
            }
            try {
                return new JsonParser().parse(data);
            } catch (RuntimeException e) {
                return null;
            }
        }

        private void parseUrlEncoded(String text) throws UnsupportedEncodingException {
            for (String pair : text.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                fields.put(key, value);
            }
        }

        private static String boundaryOf(String contentType) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.startsWith("boundary=")) {
                    String boundary = param.substring("boundary=".length());
                    if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                        boundary = boundary.substring(1, boundary.length() - 1);
                    }
                    return boundary;
                }
            }
            return null;
        }

        private void parseMultipart(byte[] body, String boundary) throws UnsupportedEncodingException {
            if (boundary == null) {
                return;
            }
            byte[] delimiter = ("--" + boundary).getBytes("UTF-8");
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int partStart = pos + delimiter.length;
                if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                    break;// closing delimiter
                }
                partStart += 2;// CRLF after the delimiter
                int next = indexOf(body, delimiter, partStart);
                if (next < 0) {
                    break;
                }
                int partEnd = next - 2;// CRLF before the next delimiter
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), partStart);
                if (headerEnd >= 0 && headerEnd < partEnd) {
                    String headers = new String(body, partStart, headerEnd - partStart, "UTF-8");
                    byte[] content = new byte[Math.max(0, partEnd - (headerEnd + 4))];
                    System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                    String name = headerParam(headers, "name");
                    if (name != null) {
                        if (headerParam(headers, "filename") != null) {
                            files.put(name, content);
                        } else {
                            fields.put(name, new String(content, "UTF-8"));
                        }
                    }
                }
                pos = next;
            }
        }

        private static String headerParam(String headers, String param) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) {
                    continue;
                }
                for (String piece : line.split(";")) {
                    piece = piece.trim();
                    if (piece.startsWith(param + "=")) {
                        String value = piece.substring(param.length() + 1);
                        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                            value = value.substring(1, value.length() - 1);
                        }
                        return value;
                    }
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    // ------------------------------------------------------------------ pages

    private static final String CONTRACT_HTML = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>服务条款</title></head>\n"
            + "<body><h2>服务条款</h2>\n"
            + "<p>1. 本应用通过手机号和验证码登录，新号码登录即完成注册。</p>\n"
            + "<p>2. 通讯录中的号码会上传到服务器，用于找到同样在使用本应用的好友。</p>\n"
            + "<p>3. 开启定位后，你的位置只对你设为可见的好友显示；你可以随时对任一好友隐藏自己。</p>\n"
            + "<p>4. 你发表的动态、图片、评论和点赞对你的好友可见，你可以删除自己的动态和评论。</p>\n"
            + "<p>5. 请勿发表违法或侵犯他人权益的内容。</p>\n"
            + "</body></html>\n";

    private static final String SHARE_HTML = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>偶遇</title></head>\n"
            + "<body><h2>在地图上看到身边的好友</h2>\n"
            + "<p>用手机号登录，和通讯录里的好友分享位置、动态和偶遇。</p>\n"
            + "</body></html>\n";
}
