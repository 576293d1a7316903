/*
 * Stand-in part of the app's server (see StubServer): the /api/... paths the app calls through
 * com.brirenix.net.RequestUtil and the OkHttp events, with users, babies, relations, photos,
 * timelines, comments, diaries, growth, reminders and messages kept in memory, and the business
 * side of the Qiniu uploads (what a finished upload creates). Replies are flat JSON objects with
 * "rescode" (0 = success) as the app's parsers read them.
 */
package stubserver;

import static stubserver.Json.obj;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

final class Api {

    private static final Logger LOG = Logger.getLogger("stubserver");
    private static final int PAGE = 20;
    private static final int MAX_BABIES = 10;
    private static final long CODE_GAP = 60000L, CODE_LIFE = 10 * 60000L, INVITE_LIFE = 30 * 60000L;
    // counters per (user, baby) as /api/remind/getm reports them
    private static final int TC = 0, PC = 1, RC = 2, BI = 3, DC = 4, BC = 5;

    /** One call: merged query/form parameters and the caller. */
    static final class Req {
        Map<String, String> p;
        int uid;
        String token;
        long now;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        long l(String k) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(s(k).trim());
                } catch (NumberFormatException e2) {
                    return 0;
                }
            }
        }

        int i(String k) {
            return (int) l(k);
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    interface H {
        Object run(Req r);
    }

    private final StubServer srv;
    private final Map<String, H> table = new HashMap<String, H>();
    private final Set<String> open = new LinkedHashSet<String>();
    private final SecureRandom rnd = new SecureRandom();
    /** Ids are never reused in one JVM, even by a later server (the app keeps per-id caches). */
    private static final AtomicInteger seq = new AtomicInteger(1000);

    private final List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<String, Object[]> codes = new HashMap<String, Object[]>(); // key -> {code, time}
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final Map<Integer, Map<String, Object>> babies = new LinkedHashMap<Integer, Map<String, Object>>();
    private final List<Map<String, Object>> relations = new ArrayList<Map<String, Object>>();
    private final Map<String, Map<String, Object>> invites = new HashMap<String, Map<String, Object>>();
    private final Map<Long, Map<String, Object>> photos = new LinkedHashMap<Long, Map<String, Object>>();
    private final Map<Long, Map<String, Object>> media = new HashMap<Long, Map<String, Object>>();
    private final Map<Long, Map<String, Object>> timelines = new LinkedHashMap<Long, Map<String, Object>>();
    private final Map<Long, Map<String, Object>> diaries = new LinkedHashMap<Long, Map<String, Object>>();
    private final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
    private final Map<Long, Set<Integer>> tlLikes = new HashMap<Long, Set<Integer>>();
    private final Map<Long, Set<Integer>> photoLikes = new HashMap<Long, Set<Integer>>();
    private final Map<Long, Map<String, Object>> memos = new HashMap<Long, Map<String, Object>>();
    private final Map<Long, Map<String, Object>> choices = new LinkedHashMap<Long, Map<String, Object>>();
    private final Map<Long, Integer> views = new HashMap<Long, Integer>();
    private final Map<String, Map<String, Object>> growth = new LinkedHashMap<String, Map<String, Object>>();
    private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    private final Map<String, int[]> counters = new HashMap<String, int[]>();
    final List<Map<String, Object>> deviceTokens = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> logs = new ArrayList<Map<String, Object>>();
    final Map<Integer, String> letters = new HashMap<Integer, String>();
    private final Map<Integer, Map<String, Object>> letterStories = new HashMap<Integer, Map<String, Object>>();
    int versionCode;
    String versionName = "1.0";
    boolean versionForce;

    Api(StubServer srv) {
        this.srv = srv;
        account();
        family();
        album();
        diary();
        misc();
    }

    synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    /** Runs the handler of a path; null when the path is unknown. */
    synchronized Object call(String path, Map<String, String> p, String uidHeader, String tokenHeader) {
        H h = table.get(path);
        if (h == null) {
            return null;
        }
        Req r = new Req();
        r.p = p;
        r.now = System.currentTimeMillis();
        if (!open.contains(path)) {
            if (tokenHeader == null || tokenHeader.isEmpty()) {
                return err(10002);
            }
            Integer uid = tokens.get(tokenHeader);
            if (uid == null || !String.valueOf(uid).equals(uidHeader == null ? "" : uidHeader.trim())) {
                return err(10001);
            }
            r.uid = uid;
            r.token = tokenHeader;
        }
        return h.run(r);
    }

    // ---------------------------------------------------------------- helpers

    private void on(String path, H h) {
        table.put(path, h);
    }

    private void openOn(String path, H h) {
        open.add(path);
        table.put(path, h);
    }

    /** A path whose babyId must be a baby the caller is a (not deleted) relative of; else 10003. */
    private void baby(String path, H h) {
        table.put(path, r -> live(rel(r.i("babyId"), r.uid)) ? h.run(r) : err(10003));
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("rescode", 0);
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> err(int code) {
        return obj("rescode", code);
    }

    private int id() {
        return seq.incrementAndGet();
    }

    private static int n(Object o) {
        return o == null ? 0 : ((Number) o).intValue();
    }

    private static long ln(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static String country(String c) {
        String d = c == null ? "" : c.replaceAll("[^0-9]", "");
        return d.isEmpty() ? "86" : d;
    }

    private Map<String, Object> user(int id) {
        for (Map<String, Object> u : users) {
            if (n(u.get("id")) == id) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> userByMobile(String country, String mobile) {
        for (Map<String, Object> u : users) {
            if (mobile.equals(u.get("mobile")) && country.equals(u.get("_country"))) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> newUser(String country, String mobile, String platform, String openId) {
        Map<String, Object> u = obj("id", id(), "nick", "", "platform", platform, "mobile", mobile,
                "_country", country, "_openId", openId, "_registered", false);
        users.add(u);
        return u;
    }

    private String login(Map<String, Object> u) {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        tokens.put(sb.toString(), n(u.get("id")));
        return sb.toString();
    }

    private Map<String, Object> rel(int babyId, int uid) {
        for (Map<String, Object> r : relations) {
            if (n(r.get("babyId")) == babyId && n(r.get("userId")) == uid) {
                return r;
            }
        }
        return null;
    }

    private static boolean live(Map<String, Object> rel) {
        return rel != null && n(rel.get("status")) != 3;
    }

    private List<Map<String, Object>> liveRels(int babyId) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : relations) {
            if (n(r.get("babyId")) == babyId && live(r)) {
                l.add(r);
            }
        }
        return l;
    }

    private int liveBabies(int uid) {
        int c = 0;
        for (Map<String, Object> r : relations) {
            if (n(r.get("userId")) == uid && live(r)) {
                c++;
            }
        }
        return c;
    }

    private Map<String, Object> addRel(int babyId, int uid, int type, int status, int invitor, String remark, long now) {
        Map<String, Object> r = rel(babyId, uid);
        if (r == null) {
            r = obj("babyId", babyId, "userId", uid);
            relations.add(r);
        }
        r.putAll(obj("relationType", type, "status", status, "invitor", invitor, "remark", remark,
                "createTime", now, "deletor", 0, "lastOnlineTime", 0L));
        return r;
    }

    /** Whether uid may change the baby and its relations: a parent or the creator. */
    private boolean manager(int babyId, int uid) {
        Map<String, Object> r = rel(babyId, uid);
        Map<String, Object> b = babies.get(babyId);
        return live(r) && (n(r.get("relationType")) <= 1 || (b != null && n(b.get("creator")) == uid));
    }

    private int[] cnt(int uid, int babyId) {
        String k = uid + ":" + babyId;
        int[] c = counters.get(k);
        if (c == null) {
            c = new int[6];
            counters.put(k, c);
        }
        return c;
    }

    /** Raises a counter for every live relative of the baby but one. */
    private void bump(int babyId, int except, int idx) {
        for (Map<String, Object> r : liveRels(babyId)) {
            if (n(r.get("userId")) != except) {
                cnt(n(r.get("userId")), babyId)[idx]++;
            }
        }
    }

    private void message(int to, int from, int babyId, int type, Object... kv) {
        if (to == from || to == 0) {
            return;
        }
        Map<String, Object> m = obj("id", String.valueOf(id()), "userId", from, "babyId", babyId, "type", type,
                "imgUrl", "", "createTime", System.currentTimeMillis(), "text", "", "photoId", 0L, "pType", 0,
                "timelineId", 0L, "cmtId", 0L, "replyUser", 0, "_to", to, "_read", false);
        m.putAll(obj(kv));
        messages.add(m);
    }

    private static List<Long> longs(Object o) {
        List<Long> l = new ArrayList<Long>();
        if (o instanceof List) {
            for (Object x : (List<?>) o) {
                if (x instanceof Number) {
                    l.add(((Number) x).longValue());
                } else if (x != null) {
                    try {
                        l.add(Long.parseLong(x.toString().trim()));
                    } catch (NumberFormatException e) {
                        // not an id
                    }
                }
            }
        }
        return l;
    }

    private static List<Long> idList(String s) {
        List<Long> l = new ArrayList<Long>();
        for (String x : s.split(",")) {
            try {
                l.add(Long.parseLong(x.trim()));
            } catch (NumberFormatException e) {
                // empty item
            }
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    // ---------------------------------------------------------------- account

    private Object makeCode(Req r, String key, String mobile) {
        Object[] c = codes.get(key);
        if (c != null && r.now - (Long) c[1] < CODE_GAP) {
            return err(10005);
        }
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(key, new Object[] {code, r.now});
        lastCodes.put(mobile, code);
        LOG.info("SMS to +" + key + ": code " + code);
        return ok();
    }

    /** 10021 when the number is the caller's own, 10022 when another account has it, else 0. */
    private static int bindConflict(Map<String, Object> me, Map<String, Object> other) {
        if (other == me) {
            return 10021;
        }
        return other != null && (Boolean) other.get("_registered") ? 10022 : 0;
    }

    /** 0 when the code matches (and is consumed), else 10006/10007/10008. */
    private int checkCode(Req r, String key) {
        Object[] c = codes.get(key);
        if (c == null) {
            return 10006;
        }
        if (r.now - (Long) c[1] > CODE_LIFE) {
            return 10007;
        }
        if (!c[0].equals(r.s("code").trim())) {
            return 10008;
        }
        codes.remove(key);
        return 0;
    }

    private void account() {
        openOn("/api/user/verifyMobile", r -> makeCode(r, country(r.s("country")) + " " + r.s("mobile"), r.s("mobile")));
        openOn("/api/user/login", r -> {
            String c = country(r.s("country"));
            int e = checkCode(r, c + " " + r.s("mobile"));
            if (e != 0) {
                return err(e);
            }
            Map<String, Object> u = userByMobile(c, r.s("mobile"));
            if (u == null) {
                u = newUser(c, r.s("mobile"), "", "");
            }
            boolean fresh = !(Boolean) u.get("_registered");
            u.put("_registered", true);
            int joined = 0;
            for (Map<String, Object> rel : relations) {
                if (n(rel.get("userId")) == n(u.get("id")) && n(rel.get("status")) == 1) {
                    joined = joined == 0 ? n(rel.get("babyId")) : joined;
                }
            }
            return ok("uid", u.get("id"), "token", login(u), "newUser", fresh, "newJoinBabyId", joined);
        });
        openOn("/api/user/openLogin", r -> {
            String pf = r.s("platform");
            if (!pf.equals("qq") && !pf.equals("sina") && !pf.equals("wechat")) {
                return err(30001);
            }
            if (r.s("accessToken").isEmpty() || r.s("openId").isEmpty()) {
                return err(30002);
            }
            Map<String, Object> u = null;
            for (Map<String, Object> x : users) {
                if (pf.equals(x.get("platform")) && r.s("openId").equals(x.get("_openId"))) {
                    u = x;
                }
            }
            boolean fresh = u == null;
            if (u == null) {
                u = newUser("", "", pf, r.s("openId"));
                u.put("_registered", true);
            }
            return ok("uid", u.get("id"), "token", login(u), "newUser", fresh);
        });
        on("/api/user/verifyNewMobile", r -> {
            String c = country(r.s("country"));
            int conflict = bindConflict(user(r.uid), userByMobile(c, r.s("mobile")));
            return conflict != 0 ? err(conflict) : makeCode(r, "bind " + c + " " + r.s("mobile"), r.s("mobile"));
        });
        on("/api/user/bindMobile", r -> {
            String c = country(r.s("country"));
            Map<String, Object> me = user(r.uid), other = userByMobile(c, r.s("mobile"));
            int conflict = bindConflict(me, other);
            if (conflict != 0) {
                return err(conflict);
            }
            int e = checkCode(r, "bind " + c + " " + r.s("mobile"));
            if (e != 0) {
                return err(e);
            }
            if (other != null) { // pre-registered by an invitation: its relations come along
                for (Map<String, Object> rel : relations) {
                    if (n(rel.get("userId")) == n(other.get("id")) && rel(n(rel.get("babyId")), r.uid) == null) {
                        rel.put("userId", r.uid);
                    }
                }
                users.remove(other);
            }
            me.put("mobile", r.s("mobile"));
            me.put("_country", c);
            return ok();
        });
        on("/api/user/logout", r -> {
            tokens.remove(r.token);
            return ok();
        });
        openOn("/api/user/reportToken", r -> {
            deviceTokens.add(obj("uid", 0, "deviceToken", r.s("deviceToken"), "deviceType", r.i("deviceType")));
            return ok();
        });
        on("/api/user/deviceToken", r -> {
            deviceTokens.add(obj("uid", r.uid, "deviceToken", r.s("deviceToken"), "deviceType", r.i("deviceType")));
            return ok();
        });
    }

    // ---------------------------------------------------------------- babies and relations

    private Map<String, Object> relative(Map<String, Object> rel) {
        Map<String, Object> o = new LinkedHashMap<String, Object>(rel);
        Map<String, Object> u = user(n(rel.get("userId")));
        o.put("userInfo", u == null ? obj() : obj("id", u.get("id"), "nick", u.get("nick"), "platform",
                u.get("platform"), "mobile", u.get("mobile")));
        return o;
    }

    private Map<String, Object> userRelation(Map<String, Object> rel) {
        Map<String, Object> o = new LinkedHashMap<String, Object>(rel);
        o.remove("lastOnlineTime");
        return o;
    }

    /** 0, or why the remark cannot be used for the baby (10406 taken, 10407 too long). */
    private int remarkError(int babyId, int uid, String remark) {
        if (remark.length() > 10) {
            return 10407;
        }
        for (Map<String, Object> r : liveRels(babyId)) {
            if (!remark.isEmpty() && remark.equals(r.get("remark")) && n(r.get("userId")) != uid) {
                return 10406;
            }
        }
        return 0;
    }

    private void removeRel(Map<String, Object> rel, int by) {
        rel.put("status", 3);
        rel.put("deletor", by);
        int babyId = n(rel.get("babyId")), uid = n(rel.get("userId"));
        cnt(uid, babyId)[BC] = -1;
        bump(babyId, by, RC);
    }

    private void family() {
        on("/api/user/babiesV2", r -> {
            List<Object> l = new ArrayList<Object>();
            for (Map<String, Object> rel : relations) {
                int b = n(rel.get("babyId"));
                if (n(rel.get("userId")) == r.uid && babies.containsKey(b)) {
                    l.add(obj("baby", babies.get(b), "userRelation", userRelation(rel)));
                    cnt(r.uid, b)[BC] = 0;
                }
            }
            return ok("serverTime", r.now, "babies", l);
        });
        baby("/api/user/babyInfo", r -> ok("serverTime", r.now, "babies", List.of(babies.get(r.i("babyId")))));
        baby("/api/baby/babyDetailV2", r -> {
            int b = r.i("babyId");
            List<Object> l = new ArrayList<Object>();
            for (Map<String, Object> rel : relations) {
                if (n(rel.get("babyId")) == b) {
                    if (n(rel.get("userId")) == r.uid) {
                        rel.put("lastOnlineTime", r.now);
                        if (n(rel.get("status")) == 1) { // the invitee has opened the baby: no longer an invitation
                            rel.put("status", 0);
                            bump(b, r.uid, RC);
                        }
                    }
                    l.add(relative(rel));
                }
            }
            int[] c = cnt(r.uid, b);
            c[RC] = 0;
            c[BI] = 0;
            String link = srv.page("invite_" + b + ".html", "邀请你加入" + babies.get(b).get("name") + "的相册");
            return ok("serverTime", r.now, "baby", babies.get(b), "relations", l, "shortLink", link, "updateLink", link);
        });
        on("/api/user/createBaby", r -> {
            if (liveBabies(r.uid) >= MAX_BABIES) {
                return err(10401);
            }
            int b = id();
            int no = 100000 + babies.size() + 1;
            babies.put(b, obj("id", b, "babyno", no, "name", r.s("name"), "birthday", r.l("birthday"), "gender",
                    r.i("gender"), "creator", r.uid, "createTime", r.now, "albumCoverKey", "", "albumCover", ""));
            addRel(b, r.uid, r.i("relation"), 0, 0, "", r.now).put("lastOnlineTime", r.now);
            return ok("babyId", b, "babyNo", no, "serverTime", r.now, "createTime", r.now);
        });
        baby("/api/user/modifyBaby", r -> {
            Map<String, Object> b = babies.get(r.i("babyId"));
            if (r.p.containsKey("name")) {
                b.put("name", r.s("name"));
            }
            if (r.p.containsKey("birthday")) {
                b.put("birthday", r.l("birthday"));
            }
            if (r.p.containsKey("gender")) {
                b.put("gender", r.i("gender"));
            }
            bump(r.i("babyId"), r.uid, BI);
            return ok();
        });
        baby("/api/baby/delBaby", r -> {
            int b = r.i("babyId");
            if (n(babies.get(b).get("creator")) != r.uid) {
                return err(10410);
            }
            if (liveRels(b).size() > 1) {
                return err(10411);
            }
            if (liveBabies(r.uid) <= 1) {
                return err(10412);
            }
            removeRel(rel(b, r.uid), r.uid);
            return ok();
        });
        baby("/api/user/exitBaby", r -> {
            int b = r.i("babyId");
            if (n(babies.get(b).get("creator")) == r.uid) {
                return err(10408);
            }
            removeRel(rel(b, r.uid), r.uid);
            return ok();
        });
        baby("/api/user/delRelation", r -> {
            Map<String, Object> dest = rel(r.i("babyId"), r.i("destUser"));
            if (!manager(r.i("babyId"), r.uid) || !live(dest) || r.i("destUser") == r.uid) {
                return err(10408);
            }
            removeRel(dest, r.uid);
            return ok();
        });
        baby("/api/user/modifyRelation", r -> {
            Map<String, Object> dest = rel(r.i("babyId"), r.i("destUser"));
            if (!live(dest)) {
                return err(10403);
            }
            int e = remarkError(r.i("babyId"), r.i("destUser"), r.s("remark"));
            if (e != 0) {
                return err(e);
            }
            dest.put("remark", r.s("remark"));
            bump(r.i("babyId"), r.uid, RC);
            return ok();
        });
        baby("/api/user/addFullRel", r -> {
            int b = r.i("babyId");
            Map<String, Object> resp = new LinkedHashMap<String, Object>();
            Object data = Json.parse(r.s("relData"));
            for (Object o : data instanceof List ? (List<?>) data : List.of()) {
                Map<String, Object> it = map(o);
                String mobile = str(it.get("mobile")), c = country(str(it.get("country")));
                Map<String, Object> u = userByMobile(c, mobile);
                boolean fresh = u == null;
                int code = 0;
                if (u == null) {
                    u = newUser(c, mobile, "", "");
                }
                int uid = n(u.get("id"));
                Map<String, Object> old = rel(b, uid);
                if (live(old)) {
                    code = n(old.get("status")) == 1 ? 10402 : 10409;
                } else if (remarkError(b, uid, str(it.get("remark"))) == 10407) {
                    code = 10407;
                } else {
                    addRel(b, uid, n(it.get("relation")), (Boolean) u.get("_registered") ? 0 : 1, r.uid,
                            str(it.get("remark")), r.now);
                    if ((Boolean) u.get("_registered")) {
                        cnt(uid, b)[BC] = 1;
                    }
                    bump(b, r.uid, RC);
                }
                resp.put(mobile, obj("rescode", code, "userId", uid, "newUser", fresh, "serverTime", r.now));
            }
            return ok("respMap", resp);
        });
        baby("/api/user/linkRel", r -> {
            int b = r.i("babyId"), src = r.i("srcUser");
            Map<String, Object> srcRel = rel(r.i("srcBaby"), src), old = rel(b, src);
            if (!live(srcRel) || user(src) == null) {
                return err(10403);
            }
            if (live(old)) {
                return err(n(old.get("status")) == 1 ? 10402 : 10409);
            }
            int e = remarkError(b, src, r.s("remark"));
            if (e != 0) {
                return err(e);
            }
            addRel(b, src, n(srcRel.get("relationType")), 0, r.uid, r.s("remark"), r.now);
            cnt(src, b)[BC] = 1;
            bump(b, r.uid, RC);
            return ok();
        });
        baby("/api/user/invite", r -> {
            String code;
            do {
                code = String.format("%06d", rnd.nextInt(1000000));
            } while (invites.containsKey(code));
            invites.put(code, obj("babyId", r.i("babyId"), "relation", r.i("relation"), "remark", r.s("remark"),
                    "mobile", r.s("mobile"), "invitor", r.uid, "expireTime", r.now + INVITE_LIFE));
            return ok("code", code, "serverTime", r.now, "expireTime", r.now + INVITE_LIFE);
        });
        on("/api/user/joinBaby", r -> {
            Map<String, Object> inv = invites.get(r.s("code").trim());
            if (inv == null) {
                return err(20001);
            }
            if (r.now > ln(inv.get("expireTime"))) {
                return err(20002);
            }
            int b = n(inv.get("babyId"));
            if (live(rel(b, r.uid))) {
                return err(10402);
            }
            if (liveBabies(r.uid) >= MAX_BABIES) {
                return err(10401);
            }
            String remark = r.s("remark").isEmpty() ? str(inv.get("remark")) : r.s("remark");
            addRel(b, r.uid, n(inv.get("relation")), 0, n(inv.get("invitor")), remark, r.now);
            bump(b, r.uid, RC);
            return ok("babyId", b);
        });
        baby("/api/action/miss", r -> {
            for (Map<String, Object> rel : liveRels(r.i("babyId"))) {
                message(n(rel.get("userId")), r.uid, r.i("babyId"), 2);
            }
            return ok();
        });
    }

    // ---------------------------------------------------------------- photos and timelines

    private Map<String, Object> photoOut(Map<String, Object> p) {
        Map<String, Object> o = new LinkedHashMap<String, Object>(p);
        Map<String, Object> c = choices.get(ln(p.get("id")));
        o.put("isChoice", c != null && n(c.get("status")) == 1);
        return o;
    }

    private List<Object> photoList(List<Map<String, Object>> l) {
        List<Object> o = new ArrayList<Object>();
        for (Map<String, Object> p : l) {
            o.add(photoOut(p));
        }
        return o;
    }

    private List<Map<String, Object>> livePhotos(Map<String, Object> t) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (long id : longs(t.get("_photoIds"))) {
            Map<String, Object> p = photos.get(id);
            if (p != null && n(p.get("status")) != 3) {
                l.add(p);
            }
        }
        return l;
    }

    private List<Object> liveDiaries(Map<String, Object> t) {
        List<Object> l = new ArrayList<Object>();
        for (long id : longs(t.get("_diaryIds"))) {
            Map<String, Object> d = diaries.get(id);
            if (d != null && n(d.get("status")) != 3) {
                l.add(d);
            }
        }
        return l;
    }

    private boolean liveTimeline(Map<String, Object> t) {
        return t != null && n(t.get("status")) != 3 && (!livePhotos(t).isEmpty() || !liveDiaries(t).isEmpty());
    }

    private List<Object> commentsOf(long tid) {
        List<Object> l = new ArrayList<Object>();
        for (Map<String, Object> c : comments) {
            if (ln(c.get("timelineId")) == tid && !(Boolean) c.get("_deleted")) {
                l.add(c);
            }
        }
        return l;
    }

    private List<Integer> likes(Map<Long, Set<Integer>> m, long id) {
        Set<Integer> s = m.get(id);
        return s == null ? new ArrayList<Integer>() : new ArrayList<Integer>(s);
    }

    private Map<String, Object> timelineOut(Map<String, Object> t) {
        long id = ln(t.get("id"));
        Map<String, Object> o = new LinkedHashMap<String, Object>(t);
        o.put("likeUsers", likes(tlLikes, id));
        o.put("photoes", photoList(livePhotos(t)));
        o.put("diaries", liveDiaries(t));
        o.put("comments", commentsOf(id));
        return o;
    }

    /** Live timelines of a baby, newest first. */
    private List<Map<String, Object>> timelinesOf(int babyId) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> t : timelines.values()) {
            if (n(t.get("babyId")) == babyId && liveTimeline(t)) {
                l.add(0, t);
            }
        }
        return l;
    }

    private Map<String, Object> newTimeline(int babyId, int type, String text, int uid, long now, List<Long> pids, List<Long> dids) {
        long id = id();
        Map<String, Object> t = obj("id", id, "babyId", babyId, "type", type, "text", text, "status", 0,
                "createUser", uid, "createTime", now, "_photoIds", pids, "_diaryIds", dids);
        timelines.put(id, t);
        bump(babyId, uid, TC);
        return t;
    }

    /** Marks a timeline deleted once nothing of it remains. */
    private void dropEmpty(long tid) {
        Map<String, Object> t = timelines.get(tid);
        if (t != null && !liveTimeline(t)) {
            t.put("status", 3);
        }
    }

    private List<Object> deletedPhotos(int babyId, long since) {
        List<Object> l = new ArrayList<Object>();
        for (Map<String, Object> p : photos.values()) {
            if (n(p.get("babyId")) == babyId && n(p.get("status")) == 3 && ln(p.get("_modifyTime")) > since) {
                l.add(obj("photoId", p.get("id"), "babyId", babyId, "timelineId", p.get("timelineId"),
                        "modifyTime", p.get("_modifyTime")));
            }
        }
        return l;
    }

    /** Status-1 photos added (which) or only changed (!which) after the time. */
    private List<Map<String, Object>> photosSince(int babyId, long since, boolean added) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : photos.values()) {
            if (n(p.get("babyId")) == babyId && n(p.get("status")) == 1 && ln(p.get("_modifyTime")) > since
                    && (ln(p.get("_addTime")) > since) == added) {
                l.add(p);
            }
        }
        return l;
    }

    private List<Object> diaryChanges(int babyId, long since, int kind) { // 0 new, 1 modified, 2 deleted
        List<Object> l = new ArrayList<Object>();
        for (Map<String, Object> d : diaries.values()) {
            if (n(d.get("babyId")) != babyId || ln(d.get("modifyTime")) <= since) {
                continue;
            }
            boolean del = n(d.get("status")) == 3, fresh = ln(d.get("_createTime")) > since;
            if (kind == 2 && del) {
                l.add(obj("id", d.get("id"), "babyId", babyId, "timelineId", d.get("timelineId"), "modifyTime", d.get("modifyTime")));
            } else if (!del && (kind == 0) == fresh && kind != 2) {
                l.add(d);
            }
        }
        return l;
    }

    private Map<String, Object> timelinePage(Req r, List<Map<String, Object>> l, boolean more) {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> t : l) {
            out.add(timelineOut(t));
        }
        int b = r.i("babyId");
        cnt(r.uid, b)[TC] = 0;
        return ok("serverTime", r.now, "pageSize", PAGE, "haveMore", more, "maxExceeded", false, "timelines", out,
                "deletedPhotoes", new ArrayList<Object>(), "modifiedPhotoes", new ArrayList<Object>(),
                "modifiedDiaries", new ArrayList<Object>(), "deletedDiaries", new ArrayList<Object>());
    }

    /** The photo of the baby a photo call names, or the error reply. */
    private Object photoFor(Req r, boolean modify) {
        Map<String, Object> p = photos.get(r.l("photoId"));
        if (p == null || n(p.get("babyId")) != r.i("babyId") || n(p.get("status")) == 3) {
            return err(10301);
        }
        if (modify && n(p.get("uploadUser")) != r.uid && !manager(r.i("babyId"), r.uid)) {
            return err(10010);
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    private Object choice(Req r, int status) {
        Object o = photoFor(r, false);
        if (((Map<String, Object>) o).containsKey("rescode")) {
            return o;
        }
        choices.put(r.l("photoId"), obj("photoId", r.l("photoId"), "status", status, "_babyId", r.i("babyId"), "_time", r.now));
        return ok();
    }

    @SuppressWarnings("unchecked")
    private void album() {
        baby("/api/timeline/recentV2", r -> {
            List<Map<String, Object>> l = timelinesOf(r.i("babyId"));
            return timelinePage(r, l.subList(0, Math.min(PAGE, l.size())), l.size() > PAGE);
        });
        baby("/api/timeline/historyV3", r -> {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> t : timelinesOf(r.i("babyId"))) {
                if (ln(t.get("id")) < r.l("endId")) {
                    l.add(t);
                }
            }
            return timelinePage(r, l.subList(0, Math.min(PAGE, l.size())), l.size() > PAGE);
        });
        baby("/api/timeline/recentV3", r -> {
            int b = r.i("babyId");
            long beginId = r.l("beginId"), beginTime = r.l("beginTime"), diaryTs = r.l("diaryTs");
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> t : timelinesOf(b)) {
                if (beginId != 0 ? ln(t.get("id")) > beginId : ln(t.get("createTime")) > beginTime) {
                    l.add(t);
                }
            }
            Map<String, Object> m = timelinePage(r, l, false);
            m.put("deletedPhotoes", deletedPhotos(b, beginTime));
            m.put("modifiedPhotoes", photoList(photosSince(b, beginTime, false)));
            m.put("modifiedDiaries", diaryChanges(b, diaryTs, 1));
            m.put("deletedDiaries", diaryChanges(b, diaryTs, 2));
            return m;
        });
        baby("/api/timeline/detail", r -> {
            Map<String, Object> t = timelines.get(r.l("tid"));
            if (!liveTimeline(t) || n(t.get("babyId")) != r.i("babyId")) {
                return err(10102);
            }
            return ok("serverTime", r.now, "timeline", timelineOut(t));
        });
        baby("/api/timeline/create", r -> {
            int b = r.i("babyId");
            List<Long> ids = new ArrayList<Long>();
            boolean video = false;
            for (long id : longs(map(Json.parse(r.s("data"))).get("photoIds"))) {
                Map<String, Object> p = photos.get(id);
                if (p != null && n(p.get("babyId")) == b && n(p.get("status")) == 0 && !ids.contains(id)) {
                    ids.add(id);
                    video = n(p.get("type")) == 1;
                }
            }
            if (ids.isEmpty()) {
                return err(10101);
            }
            Map<String, Object> t = newTimeline(b, ids.size() == 1 && video ? 1 : 0, r.s("text"), r.uid, r.now, ids,
                    new ArrayList<Long>());
            for (long id : ids) {
                photos.get(id).putAll(obj("status", 1, "timelineId", t.get("id"), "_modifyTime", r.now, "_addTime", r.now));
            }
            bump(b, r.uid, PC);
            return ok("serverTime", r.now, "timelineId", t.get("id"));
        });
        baby("/api/album/totalPhoto", r -> {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> p : photos.values()) {
                long rt = ln(p.get("recordTime")), id = ln(p.get("id"));
                if (n(p.get("babyId")) == r.i("babyId") && n(p.get("status")) == 1 && (r.l("lastRecordTime") == 0
                        || rt < r.l("lastRecordTime") || (rt == r.l("lastRecordTime") && id < r.l("lastPhotoId")))) {
                    l.add(p);
                }
            }
            l.sort((x, y) -> ln(x.get("recordTime")) != ln(y.get("recordTime"))
                    ? Long.compare(ln(y.get("recordTime")), ln(x.get("recordTime")))
                    : Long.compare(ln(y.get("id")), ln(x.get("id"))));
            int count = r.i("count") > 0 ? r.i("count") : 200;
            cnt(r.uid, r.i("babyId"))[PC] = 0;
            return ok("serverTime", r.now, "photoes", photoList(l.subList(0, Math.min(count, l.size()))));
        });
        baby("/api/album/recentPhotoV1", r -> {
            int b = r.i("babyId");
            cnt(r.uid, b)[PC] = 0;
            return ok("serverTime", r.now, "maxExceeded", false, "photoes", photoList(photosSince(b, r.l("beginTime"), true)),
                    "deletedPhotoes", deletedPhotos(b, r.l("beginTime")),
                    "modifiedPhotoes", photoList(photosSince(b, r.l("beginTime"), false)));
        });
        baby("/api/photo/delete", r -> {
            Object o = photoFor(r, true);
            if (!(o instanceof Map) || ((Map<String, Object>) o).containsKey("rescode")) {
                return o;
            }
            Map<String, Object> p = (Map<String, Object>) o;
            p.put("status", 3);
            p.put("_modifyTime", r.now);
            dropEmpty(ln(p.get("timelineId")));
            return ok();
        });
        baby("/api/photo/modify", r -> {
            Object o = photoFor(r, true);
            if (((Map<String, Object>) o).containsKey("rescode")) {
                return o;
            }
            ((Map<String, Object>) o).put("recordTime", r.l("recordTime"));
            ((Map<String, Object>) o).put("_modifyTime", r.now);
            return ok();
        });
        baby("/api/photo/editMemo", r -> {
            Object o = photoFor(r, false);
            if (((Map<String, Object>) o).containsKey("rescode")) {
                return o;
            }
            memos.put(r.l("photoId"), obj("photoId", r.l("photoId"), "memo", r.s("memo"), "creator", r.uid, "createTime", r.now));
            return ok();
        });
        baby("/api/photo/deleteMemo", r -> {
            memos.remove(r.l("photoId"));
            return ok();
        });
        baby("/api/photo/getPhotoExt", r -> {
            Map<String, Object> lk = new LinkedHashMap<String, Object>(), ext = new LinkedHashMap<String, Object>();
            List<Long> ch = new ArrayList<Long>();
            for (long id : idList(r.s("photoIds"))) {
                lk.put(String.valueOf(id), likes(photoLikes, id));
                ext.put(String.valueOf(id), memos.containsKey(id) ? List.of(memos.get(id)) : List.of());
                if (choices.containsKey(id) && n(choices.get(id).get("status")) == 1) {
                    ch.add(id);
                }
            }
            return ok("likeUsers", lk, "photoExts", ext, "choices", ch);
        });
        baby("/api/photo/getViewCount", r -> {
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            for (long id : idList(r.s("photoIds"))) {
                c.put(String.valueOf(id), views.getOrDefault(id, 0));
            }
            return ok("counts", c);
        });
        on("/api/photo/addViewCount", r -> {
            Map<String, Object> p = photos.get(r.l("photoId"));
            if (p == null || !live(rel(n(p.get("babyId")), r.uid))) {
                return err(10301);
            }
            views.merge(r.l("photoId"), Math.max(1, r.i("count")), Integer::sum);
            return ok();
        });
        baby("/api/photo/setChoice", r -> choice(r, 1));
        baby("/api/photo/cancelChoice", r -> choice(r, 0));
        baby("/api/photo/recentChoices", r -> {
            List<Object> l = new ArrayList<Object>();
            for (Map<String, Object> c : choices.values()) {
                if (n(c.get("_babyId")) == r.i("babyId") && ln(c.get("_time")) > r.l("beginTime")) {
                    l.add(c);
                }
            }
            return ok("serverTime", r.now, "choiceRecords", l);
        });
        baby("/api/photo/totalChoices", r -> {
            List<Object> l = new ArrayList<Object>();
            for (Map<String, Object> c : choices.values()) {
                if (n(c.get("_babyId")) == r.i("babyId") && n(c.get("status")) == 1
                        && n(photos.get(ln(c.get("photoId"))).get("status")) != 3) {
                    l.add(c.get("photoId"));
                }
            }
            return ok("serverTime", r.now, "choicePids", l);
        });
        baby("/api/photo/getShareUrl", r -> {
            Object o = photoFor(r, false);
            if (((Map<String, Object>) o).containsKey("rescode")) {
                return o;
            }
            Map<String, Object> p = (Map<String, Object>) o;
            return ok("shareUrl", srv.page("share_" + p.get("id") + ".html", "<img src=\"" + p.get("photoUrl") + "\">"));
        });
        // likes and comments
        baby("/api/action/likeTimeLine", r -> {
            Map<String, Object> t = timelines.get(r.l("timeLineId"));
            if (!liveTimeline(t)) {
                return err(10102);
            }
            Set<Integer> s = tlLikes.computeIfAbsent(r.l("timeLineId"), k -> new LinkedHashSet<Integer>());
            if (r.s("cancel").equals("1")) {
                s.remove(r.uid);
            } else if (s.add(r.uid)) {
                List<Map<String, Object>> ps = livePhotos(t);
                message(n(t.get("createUser")), r.uid, r.i("babyId"), 0, "timelineId", t.get("id"),
                        "imgUrl", ps.isEmpty() ? "" : ps.get(0).get("photoThumb"), "pType", ps.isEmpty() ? 0 : ps.get(0).get("type"));
            }
            return ok();
        });
        baby("/api/action/likePhoto", r -> {
            Object o = photoFor(r, false);
            if (((Map<String, Object>) o).containsKey("rescode")) {
                return o;
            }
            Map<String, Object> p = (Map<String, Object>) o;
            Set<Integer> s = photoLikes.computeIfAbsent(r.l("photoId"), k -> new LinkedHashSet<Integer>());
            if (r.s("cancel").equals("1")) {
                s.remove(r.uid);
            } else if (s.add(r.uid)) {
                message(n(p.get("uploadUser")), r.uid, r.i("babyId"), 0, "photoId", p.get("id"), "pType", p.get("type"),
                        "timelineId", p.get("timelineId"), "imgUrl", p.get("photoThumb"));
            }
            return ok();
        });
        baby("/api/timeline/addComment", r -> {
            Map<String, Object> t = timelines.get(r.l("timelineId"));
            if (!liveTimeline(t) || n(t.get("babyId")) != r.i("babyId")) {
                return err(10102);
            }
            long id = id();
            Map<String, Object> m = r.p.containsKey("mediaId") ? media.get(r.l("mediaId")) : null;
            Map<String, Object> c = obj("id", id, "timelineId", t.get("id"), "babyId", r.i("babyId"), "author", r.uid,
                    "replyUser", r.i("replyUser"), "replyId", r.l("replyId"), "content", r.s("content"), "createTime", r.now,
                    "type", r.i("type"), "voiceUrl", m == null ? "" : m.get("url"), "duration", m == null ? 0 : m.get("length"),
                    "mediaId", r.l("mediaId"), "_deleted", false);
            comments.add(c);
            List<Map<String, Object>> ps = livePhotos(t);
            Object img = ps.isEmpty() ? "" : ps.get(0).get("photoThumb");
            Object pType = ps.isEmpty() ? 0 : ps.get(0).get("type");
            message(n(t.get("createUser")), r.uid, r.i("babyId"), 1, "timelineId", t.get("id"), "cmtId", id,
                    "text", r.s("content"), "replyUser", r.i("replyUser"), "imgUrl", img, "pType", pType);
            if (r.i("replyUser") != n(t.get("createUser"))) {
                message(r.i("replyUser"), r.uid, r.i("babyId"), 1, "timelineId", t.get("id"), "cmtId", id,
                        "text", r.s("content"), "replyUser", r.i("replyUser"), "imgUrl", img, "pType", pType);
            }
            return ok("commentId", id, "serverTime", r.now);
        });
        baby("/api/timeline/getComments", r -> {
            Map<String, Object> c = new LinkedHashMap<String, Object>(), lk = new LinkedHashMap<String, Object>();
            for (long tid : idList(r.s("timeLineIds"))) {
                Map<String, Object> t = timelines.get(tid);
                if (t != null && n(t.get("babyId")) == r.i("babyId")) {
                    c.put(String.valueOf(tid), commentsOf(tid));
                    lk.put(String.valueOf(tid), likes(tlLikes, tid));
                }
            }
            return ok("serverTime", r.now, "comments", c, "likeUsers", lk);
        });
        baby("/api/timeline/delComment", r -> {
            Map<String, Object> t = timelines.get(r.l("tid"));
            if (!liveTimeline(t)) {
                return err(10102);
            }
            for (Map<String, Object> c : comments) {
                if (ln(c.get("id")) == r.l("cid") && ln(c.get("timelineId")) == r.l("tid")) {
                    if ((Boolean) c.get("_deleted")) {
                        return err(10503);
                    }
                    if (n(c.get("author")) != r.uid && n(t.get("createUser")) != r.uid) {
                        return err(10504);
                    }
                    c.put("_deleted", true);
                    return ok();
                }
            }
            return err(10503);
        });
    }

    // ---------------------------------------------------------------- diaries, growth, music stories

    private Map<String, Object> newDiary(Req r, int type) {
        long id = id();
        Map<String, Object> d = obj("id", id, "author", r.uid, "babyId", r.i("babyId"), "status", 0, "title", r.s("title"),
                "recordTime", r.l("recordTime") > 0 ? r.l("recordTime") : r.now, "location", r.s("location"),
                "coordinate", r.s("coordinate"), "modifyTime", r.now, "content", r.s("content"), "timelineId", 0L,
                "type", type, "imageUrl", "", "thumbUrl", "", "tplWidth", 1, "tplHeight", 1, "photoId", 0L,
                "voices", new ArrayList<Object>(), "storyLink", "", "story", obj(), "_createTime", r.now);
        diaries.put(id, d);
        Map<String, Object> t = newTimeline(r.i("babyId"), type == 3 ? 3 : 2, "", r.uid, r.now, new ArrayList<Long>(),
                new ArrayList<Long>(List.of(id)));
        d.put("timelineId", t.get("id"));
        bump(r.i("babyId"), r.uid, DC);
        return d;
    }

    private Object deleteDiary(Req r) {
        Map<String, Object> d = diaries.get(r.l("diaryId"));
        if (d == null || n(d.get("babyId")) != r.i("babyId") || n(d.get("status")) == 3) {
            return err(10601);
        }
        if (n(d.get("author")) != r.uid) {
            return err(10602);
        }
        d.put("status", 3);
        d.put("modifyTime", r.now);
        dropEmpty(ln(d.get("timelineId")));
        return ok();
    }

    private void diary() {
        baby("/api/diary/create", r -> {
            List<Object> voices = new ArrayList<Object>();
            for (long mid : longs(map(Json.parse(r.s("data"))).get("mediaIds"))) {
                Map<String, Object> m = media.get(mid);
                if (m != null) {
                    voices.add(obj("url", m.get("url"), "length", m.get("length")));
                }
            }
            Map<String, Object> d = newDiary(r, r.i("type") == 2 ? 2 : 0);
            d.put("voices", voices);
            return ok("serverTime", r.now, "diaryId", d.get("id"));
        });
        baby("/api/diary/total", r -> {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            long lrt = r.l("lastRecordTime"), lid = r.l("lastId");
            for (Map<String, Object> d : diaries.values()) {
                long rt = ln(d.get("recordTime")), id = ln(d.get("id"));
                if (n(d.get("babyId")) == r.i("babyId") && n(d.get("status")) != 3
                        && (lrt == 0 || rt < lrt || (rt == lrt && id < lid))) {
                    l.add(d);
                }
            }
            l.sort((x, y) -> ln(x.get("recordTime")) != ln(y.get("recordTime"))
                    ? Long.compare(ln(y.get("recordTime")), ln(x.get("recordTime")))
                    : Long.compare(ln(y.get("id")), ln(x.get("id"))));
            int count = r.i("count") > 0 ? r.i("count") : 200;
            cnt(r.uid, r.i("babyId"))[DC] = 0;
            return ok("serverTime", r.now, "diaries", new ArrayList<Object>(l.subList(0, Math.min(count, l.size()))));
        });
        baby("/api/diary/recent", r -> {
            int b = r.i("babyId");
            cnt(r.uid, b)[DC] = 0;
            return ok("serverTime", r.now, "diaries", diaryChanges(b, r.l("beginTime"), 0),
                    "deletedDiaries", diaryChanges(b, r.l("beginTime"), 2), "modifiedDiaries", diaryChanges(b, r.l("beginTime"), 1));
        });
        baby("/api/diary/delete", this::deleteDiary);
        baby("/api/diary/cusDelete", this::deleteDiary);
        openOn("/api/diary/templates", r -> ok("serverTime", r.now, "templates", List.of(obj("templateId", "t1", "name", "一天",
                "width", 640, "height", 960, "bgurl", srv.image("tpl_t1_bg.jpg", 640, 960), "thumb", srv.image("tpl_t1_thumb.jpg", 160, 240),
                "labels", List.of(obj("type", "name", "x", 40, "y", 40, "width", 560, "height", 80, "fontFamily", "xjl_bold",
                        "fontSize", 32, "color", 0xFF333333), obj("type", "photo", "x", 40, "y", 160, "width", 560, "height", 560)),
                "captions", List.of())),
                "fontResources", obj("xjl_bold", srv.placeholder("xjl_bold.ttf", 2048)),
                "imageResources", obj("star", srv.image("res_star.png", 64, 64)),
                "pasters", List.of(obj("pasterId", 1, "name", "星星", "type", "paster", "subtype", "s1", "subtypeName", "星星",
                        "thumb", srv.image("paster_1_thumb.png", 64, 64), "bgurl", srv.image("paster_1.png", 128, 128),
                        "width", 128, "height", 128, "aver", 1, "iver", 1, "labels", List.of())),
                "docs", List.of("值得记住的一天"), "filters", List.of("origin", "amaro")));
        baby("/api/baby/growthz", r -> {
            List<Object> l = new ArrayList<Object>();
            for (Map<String, Object> g : growth.values()) {
                if (n(g.get("babyId")) == r.i("babyId")) {
                    l.add(g);
                }
            }
            return ok("serverTime", r.now, "growthz", l);
        });
        baby("/api/baby/updateGrowth", r -> {
            String k = r.i("babyId") + " " + r.s("date");
            Map<String, Object> g = growth.computeIfAbsent(k, x -> obj("babyId", r.i("babyId"), "recordDate", r.s("date"),
                    "height", 0.0, "weight", 0.0, "creator", r.uid, "createTime", r.now));
            if (r.d("height") > 0) {
                g.put("height", r.d("height"));
            }
            if (r.d("weight") > 0) {
                g.put("weight", r.d("weight"));
            }
            return ok();
        });
        baby("/api/baby/clearGrowth", r -> {
            growth.remove(r.i("babyId") + " " + r.s("date"));
            return ok();
        });
        on("/api/diary/music_tpl", r -> ok("serverTime", r.now, "musicMin", 3, "musicMax", 20,
                "musicList", List.of(obj("key", "m1", "url", srv.placeholder("music_m1.mp3", 4096), "name", "摇篮曲",
                        "artist", "宝宝乐队", "length", 30000L)),
                "imageResources", obj("frame", srv.image("music_frame.png", 64, 64)),
                "musicDocs", List.of("快乐成长"),
                // two templates, so that the story screen lets the user choose one (with one it skips the choice)
                "musicTemplates", List.of(obj("templateId", "mt1", "name", "简约", "width", 640, "height", 960,
                        "bgurl", srv.image("music_mt1_bg.jpg", 640, 960), "thumb", srv.image("music_mt1_thumb.jpg", 160, 240),
                        "filters", List.of("origin", "b_warm")),
                        obj("templateId", "mt2", "name", "素雅", "width", 640, "height", 960,
                        "bgurl", srv.image("music_mt2_bg.jpg", 640, 960), "thumb", srv.image("music_mt2_thumb.jpg", 160, 240),
                        "filters", List.of("origin")))));
        baby("/api/diary/m_preview", r -> {
            Map<String, Object> sd = map(Json.parse(r.s("storyData")));
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                    .append(esc(str(sd.get("title")))).append("</title></head><body>\n")
                    .append("<audio src=\"{{music_link}}\" autoplay loop></audio>\n<h1>").append(esc(str(sd.get("title")))).append("</h1>\n");
            Object items = sd.get("items");
            int i = 0;
            for (Object o : items instanceof List ? (List<?>) items : List.of()) {
                sb.append("<div style=\"background-image:url({{img_").append(i).append("_gauss}})\"><img src=\"{{img_")
                        .append(i).append("}}\"><p>").append(esc(str(map(o).get("content")))).append("</p></div>\n");
                i++;
            }
            return sb.append("</body></html>\n").toString();
        });
        baby("/api/diary/createMusicStory", r -> {
            Map<String, Object> sd = map(Json.parse(r.s("storyData")));
            List<Object> items = new ArrayList<Object>();
            Object in = sd.get("items");
            StringBuilder html = new StringBuilder("<h1>" + esc(r.s("title")) + "</h1>");
            for (Object o : in instanceof List ? (List<?>) in : List.of()) {
                Map<String, Object> it = map(o);
                Map<String, Object> p = photos.get(ln(it.get("photoId"))), m = media.get(ln(it.get("mediaId")));
                String url = p != null ? str(p.get("photoUrl")) : m != null ? str(m.get("url")) : "";
                items.add(obj("content", str(it.get("content")), "imageUrl", url, "mediaId", ln(it.get("mediaId"))));
                html.append("<div><img src=\"").append(url).append("\"><p>").append(esc(str(it.get("content")))).append("</p></div>");
            }
            Map<String, Object> d = newDiary(r, 3);
            String link = srv.page("story_" + d.get("id") + ".html", html.toString());
            d.put("story", obj("musicName", str(sd.get("musicName")), "musicLink", str(sd.get("musicLink")), "title", r.s("title"),
                    "cover", items.isEmpty() ? "" : map(items.get(0)).get("imageUrl"), "items", items, "system", 0));
            d.put("storyLink", link);
            d.put("_tplId", r.s("tplId"));
            return ok("serverTime", r.now, "diaryId", d.get("id"), "storyLink", link);
        });
        // a letter the service wrote to the baby (StubServer.writeStoryLetter) comes with a music story made for it,
        // until the letter is read
        baby("/api/diary/story_letter", r -> {
            String letter = letters.get(r.i("babyId"));
            if (letter == null) {
                return ok("serverTime", r.now, "letter", "", "storyLink", "", "diary", obj());
            }
            Map<String, Object> d = letterStories.computeIfAbsent(r.i("babyId"), b -> {
                Map<String, Object> story = newDiary(r, 3);
                String title = "我们的故事";
                story.put("title", title);
                story.put("storyLink", srv.page("story_" + story.get("id") + ".html", "<h1>" + title + "</h1>"));
                story.put("story", obj("musicName", "", "musicLink", "", "title", title, "cover", "", "items", List.of(),
                        "system", 1));
                return story;
            });
            return ok("serverTime", r.now, "letter", letter, "storyLink", d.get("storyLink"), "diary", d);
        });
        baby("/api/diary/story_letter_read", r -> {
            letters.remove(r.i("babyId"));
            return ok();
        });
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- reminders, uploads, config, pay

    private String token(Req r, String purpose) {
        Map<String, Object> policy = obj("scope", "stubbucket", "deadline", r.now / 1000 + 3600, "purpose", purpose,
                "uid", r.uid, "babyId", r.i("babyId"), "diaryId", r.l("diaryId"));
        byte[] json = Json.write(policy).getBytes(StandardCharsets.UTF_8);
        Base64.Encoder b64 = Base64.getUrlEncoder();
        try {
            // Qiniu builds an upload token from the access key, then the URL-safe Base64 of an
            // HMAC-SHA1 over the encoded put policy under the secret key, then the encoded policy.
            // This stub puts a plain keyless SHA-1 of the raw policy JSON in the middle part
            // instead.
            return "stubak:" + b64.encodeToString(MessageDigest.getInstance("SHA-1").digest(json)) + ":" + b64.encodeToString(json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object tokenReply(Req r, String purpose) {
        return ok("uploadToken", token(r, purpose), "deadline", r.now / 1000 + 3600, "serverTime", r.now);
    }

    private void misc() {
        baby("/api/remind/getm", r -> {
            Map<String, Object> rem = new LinkedHashMap<String, Object>();
            for (Map<String, Object> rel : relations) {
                int b = n(rel.get("babyId"));
                int[] c = cnt(r.uid, b);
                if (n(rel.get("userId")) != r.uid || (!live(rel) && c[BC] == 0)) {
                    continue;
                }
                int mc = 0;
                for (Map<String, Object> m : messages) {
                    if (n(m.get("_to")) == r.uid && n(m.get("babyId")) == b && !(Boolean) m.get("_read")) {
                        mc++;
                    }
                }
                rem.put(String.valueOf(b), obj("tc", c[TC], "pc", c[PC], "rc", c[RC], "bi", c[BI], "mc", mc, "dc", c[DC], "bc", c[BC]));
            }
            return ok("serverTime", r.now, "reminders", rem);
        });
        baby("/api/remind/messages", r -> {
            List<Object> l = new ArrayList<Object>();
            int unread = 0;
            for (Map<String, Object> m : messages) {
                if (n(m.get("_to")) == r.uid && n(m.get("babyId")) == r.i("babyId")) {
                    l.add(0, m);
                    unread += (Boolean) m.get("_read") ? 0 : 1;
                }
            }
            return ok("serverTime", r.now, "readCount", unread, "messages", l);
        });
        baby("/api/remind/readMsg", r -> {
            int left = r.i("count");
            for (Map<String, Object> m : messages) {
                if (left > 0 && n(m.get("_to")) == r.uid && n(m.get("babyId")) == r.i("babyId") && !(Boolean) m.get("_read")) {
                    m.put("_read", true);
                    left--;
                }
            }
            return ok();
        });
        baby("/api/file/getUploadToken", r -> tokenReply(r, "file"));
        baby("/api/file/getUploadTokenBasic", r -> tokenReply(r, "basic"));
        on("/api/file/mediaUpload", r -> tokenReply(r, "media"));
        baby("/api/file/diaryUpload", r -> diaries.containsKey(r.l("diaryId")) ? tokenReply(r, "diary") : err(10601));
        on("/api/report/getUploadToken", r -> tokenReply(r, "report"));
        baby("/api/file/checkFiles", r -> {
            List<Object> l = new ArrayList<Object>();
            for (String md5 : r.s("sourceMd5s").split(",")) {
                for (Map<String, Object> p : photos.values()) {
                    if (n(p.get("babyId")) == r.i("babyId") && n(p.get("status")) != 3 && !md5.isEmpty()
                            && md5.trim().equals(p.get("sourceMd5"))) {
                        l.add(obj("id", p.get("id"), "babyId", p.get("babyId"), "sourceMd5", p.get("sourceMd5"),
                                "status", p.get("status"), "photoUrl", p.get("photoUrl"), "photoThumb", p.get("photoThumb")));
                        break;
                    }
                }
            }
            return ok("serverTime", r.now, "checkResults", l);
        });
        openOn("/api/common/configs", r -> ok("serverTime", r.now, "globalConfigs", obj("video_cache_threshold", 15145728L,
                "video_byterate", 182272, "remind_interval_sec", 10, "video_length_sec", 12, "photo_banner_span_sec", 1200,
                "act_banner_span_sec", 600, "act_index_url", srv.page("act_index.html", "活动") + "?babyId={babyId}",
                "notice_scroll_interval", 8, "act_scroll_interval", 15, "act_switch_on", 1,
                "invite_update_link", srv.page("invite_update.html", "更新"), "share_floor_page", srv.page("share_floor.html", "分享"),
                "blank_countdown_sec", 10L, "new_hand_path", srv.page("new_hand.html", "欢迎"))));
        baby("/api/common/discoveryV2", r -> {
            // the 星光 effect; its pack holds the image and the effect itself as config.txt
            Map<String, Object> stars = obj("id", "stub_fx", "name", "星光", "isDefault", false, "videoWidth", 480, "music", "",
                    "itemList", List.of(obj("width", 64, "height", 64, "left", 0, "top", 0, "right", 0, "bottom", 0,
                            "imgName", "star.png", "hasAnimation", false, "displayWhileGap", true, "loop", false, "loopTime", 0L,
                            "loopGapTime", 0L, "startTime", 0L, "centerX", 0.5, "centerY", 0.5)));
            stars.put("resUrl", srv.zip("effect_stub_fx.zip", "star.png", Json.write(stars)));
            return ok("serverTime", r.now, "rootIcon", "discover_icon",
                "icons", List.of(obj("icon", "miss_icon", "text", "想宝宝", "action", "miss", "actionData", ""),
                        obj("icon", "diary_icon", "text", "晒娃日记", "action", "diary", "actionData", ""),
                        obj("icon", "diary_m_icon", "text", "音乐故事", "action", "diary_m", "actionData", ""),
                        obj("icon", srv.image("discover_act.png", 32, 32), "text", "活动", "action", "activity",
                                "actionData", srv.page("act_index.html", "活动") + "?babyId={babyId}")),
                "effectConfig", List.of(stars, obj("id", "2016_pink", "name", "桃花迎春")),
                "faceCameras", List.of(obj("id", "stub_cam", "name", "帽子", "borderWidth", 480, "borderHeight", 480,
                        "thumbUrl", srv.image("cam_hat_thumb.png", 64, 64), "pendants", List.of(obj("imgUrl",
                                srv.image("cam_hat.png", 128, 128), "left", 0, "top", 0, "width", 128, "height", 128, "loopTime", 0,
                                "bottom", 0, "right", 0, "alwaysShow", true)), "fixedPendants", List.of())));
        });
        baby("/api/act/remind", r -> ok("serverTime", r.now, "actReminds", List.of(obj("activity", obj("id", 1,
                "postUrl", srv.image("act_1_post.jpg", 320, 160), "name", "春天的照片", "desc", "晒一张春天的照片",
                "startTime", r.now - 86400000L, "endTime", r.now + 7 * 86400000L), "joined", false, "timeText", "还剩7天",
                "briefText", "晒一张春天的照片", "prizeText", "奖品：宝宝相册一本", "joinedCount", 0, "bgtpl", "", "action", 0,
                "url", srv.page("act_1.html", "春天的照片"), "bgUrl", srv.image("act_1_bg.jpg", 320, 160), "processText", ""))));
        openOn("/api/common/aver", r -> {
            int code = versionCode > 0 ? versionCode : r.i("version");
            String name = versionCode > 0 ? versionName : "current";
            return ok("serverTime", r.now, "currentVersion", name, "versionCode", code, "force", versionForce,
                    "downloadUrl", srv.placeholder("app_" + code + ".apk", 65536), "updateLink", srv.page("update.html", "更新"),
                    "desc", versionCode > 0 ? "新版本" + name : "");
        });
        on("/api/pay/charge", r -> {
            String id = "ch_" + id();
            Map<String, Object> charge = obj("id", id, "object", "charge", "order_no", String.valueOf(r.i("orderId")),
                    "amount", 1, "channel", r.s("channel"), "currency", "cny", "paid", false, "livemode", false, "created", r.now / 1000);
            orders.add(obj("orderId", r.i("orderId"), "babyId", r.i("babyId"), "uid", r.uid, "channel", r.s("channel"), "charge", charge));
            return ok("charge", charge);
        });
    }

    // ---------------------------------------------------------------- finished uploads

    /**
     * The business reply to a finished Qiniu upload (form or mkfile): stores the file and creates
     * the record the upload token's purpose and the x: fields ask for. Null for an unusable token.
     */
    synchronized Map<String, Object> uploaded(String token, Map<String, String> x, String fname, byte[] data) {
        Map<String, Object> policy;
        try {
            // Only the third part, the policy, is read back here. The middle part is never
            // compared with the policy and the deadline is not checked, whereas Qiniu refuses a
            // token whose signature does not match or whose deadline has passed.
            policy = map(Json.parse(new String(Base64.getUrlDecoder().decode(token.split(":")[2]), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            return null;
        }
        if (policy.get("purpose") == null) {
            return null;
        }
        Req r = new Req();
        r.p = x;
        r.now = System.currentTimeMillis();
        r.uid = n(policy.get("uid"));
        String purpose = str(policy.get("purpose"));
        int babyId = r.i("x:babyId") > 0 ? r.i("x:babyId") : n(policy.get("babyId"));
        int type = r.i("x:type");
        String ext = r.s("x:c_ext");
        if (ext.isEmpty()) {
            int dot = fname == null ? -1 : fname.lastIndexOf('.');
            ext = dot >= 0 ? fname.substring(dot) : type == 1 && purpose.equals("file") ? ".mp4" : ".jpg";
        }
        long id = id();
        if (purpose.equals("report")) {
            String url = srv.store(data, ext.equals(".jpg") ? ".log" : ext);
            logs.add(obj("id", id, "uid", r.uid, "babyId", babyId, "model", r.s("x:model"), "os", r.s("x:os"), "url", url));
            return ok("fileId", id, "fileUrl", url, "babyId", babyId);
        }
        if (purpose.equals("file") && type == 11) {
            Map<String, Object> p = photos.get(r.l("x:parentId"));
            if (p == null) {
                return err(10301);
            }
            String url = srv.store(data, ".jpg");
            p.put("videoCover", url);
            p.put("photoThumb", srv.thumb(url));
            p.put("_modifyTime", r.now);
            return ok("fileId", id, "fileUrl", url);
        }
        String url = srv.store(data, ext);
        String key = url.substring(url.lastIndexOf('/') + 1);
        Map<String, Object> reply = ok("fileId", id, "fileUrl", url, "key", key, "hash", StubServer.md5(data));
        if (purpose.equals("file")) {
            long rt = r.l("x:recordTime") > 0 ? r.l("x:recordTime") : r.now;
            String thumb = type == 1 ? srv.image("video_thumb.jpg", 160, 120) : srv.thumb(url);
            photos.put(id, obj("id", id, "babyId", babyId, "photoKey", key, "type", type == 1 ? 1 : 0,
                    "fileMd5", r.s("x:fileMd5"), "sourceMd5", r.s("x:sourceMd5"), "status", 0, "uploadUser", r.uid,
                    "uploadTime", r.now, "recordTime", rt, "photoUrl", url, "photoThumb", thumb, "location", r.s("x:location"),
                    "coordinate", r.s("x:coordinate"), "videoCover", type == 1 ? thumb : "", "timelineId", 0,
                    "fileSize", (long) data.length, "_modifyTime", r.now, "_addTime", 0L));
        } else if (purpose.equals("basic")) {
            Map<String, Object> b = babies.get(babyId);
            if (b == null || !live(rel(babyId, r.uid))) {
                return err(10003);
            }
            b.put("albumCover", url);
            b.put("albumCoverKey", key);
            bump(babyId, r.uid, BI);
        } else if (purpose.equals("media")) {
            media.put(id, obj("id", id, "babyId", babyId, "type", type, "url", url, "length", r.i("x:length"), "uid", r.uid));
        } else if (purpose.equals("diary")) {
            Map<String, Object> d = diaries.get(r.l("x:diaryId") > 0 ? r.l("x:diaryId") : ln(policy.get("diaryId")));
            if (d == null || n(d.get("status")) == 3) {
                return err(10601);
            }
            int[] wh = srv.size(url);
            d.putAll(obj("type", 1, "imageUrl", url, "thumbUrl", srv.thumb(url), "photoId", r.l("x:photoId"),
                    "tplWidth", wh[0], "tplHeight", wh[1], "modifyTime", r.now, "_tplId", r.s("x:tplId")));
            bump(n(d.get("babyId")), r.uid, DC);
            reply.put("fileId", d.get("id"));
        }
        return reply;
    }
}
