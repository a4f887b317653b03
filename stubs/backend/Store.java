// Stand-in for the app's backend server (the real one can't be had): the state it keeps in memory while it runs,
// the seed data it starts from (seed.json) and the rules it checks, one method per API path.
package backend;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.google.gson.GsonBuilder;

final class Store {

	/** A refused request: the reply carries this code and message. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** The form fields of one request; missing, "" and "null" all count as absent. */
	static final class Req {
		final Map<String, String> f;

		Req(Map<String, String> f) {
			this.f = f;
		}

		String opt(String k) {
			String v = raw(k);
			return v == null ? null : v.trim();
		}

		/** Untrimmed, for Base64 fields (a '+' sent unencoded arrives as ' '). */
		String raw(String k) {
			String v = f.get(k);
			return v == null || v.trim().isEmpty() || v.trim().equals("null") ? null : v;
		}

		String req(String k) {
			String v = opt(k);
			if (v == null)
				throw new Fail(2, "缺少参数" + k);
			return v;
		}

		int num(String k, int def) {
			try {
				return opt(k) == null ? def : Integer.parseInt(opt(k));
			} catch (NumberFormatException e) {
				throw new Fail(2, "参数错误" + k);
			}
		}

		/** A coordinate, or null when absent, unknown ("-1.0") or zero ("0.0"). */
		Double coord(String k) {
			try {
				double d = Double.parseDouble(opt(k));
				return d == 0 || d == -1 ? null : d;
			} catch (RuntimeException e) {
				return null;
			}
		}
	}

	static final class User {
		String id, mobile, pwHash, nickname, avatar = "", inviteCode, checkinDay;
		int points;
		boolean invited;
		final Set<String> redeemed = new HashSet<>();
		final LinkedHashSet<String> favArtisans = new LinkedHashSet<>(), favProducts = new LinkedHashSet<>();
		final List<Address> addresses = new ArrayList<>();
		final List<Coupon> coupons = new ArrayList<>();
		final List<Message> messages = new ArrayList<>();
	}

	static final class Address {
		String id, location, address, longitude, latitude;
		boolean isDefault;
	}

	static final class Coupon {
		String id, title, amount, description, type, category, dateStart, dateEnd, created, stat = "1";
	}

	static final class Message {
		String id, type, title, content, param, created, readTs = "";
		boolean read;
	}

	static final class Additional {
		String id, orderId, type, title, stat = "0";
		BigDecimal amount;
	}

	static final class Comment {
		String id, userId, artisanId, productId, nickname, mobile, avatar, content, score, professional, communication, punctuality, created;
		List<String> photos;
	}

	static final class Order {
		String id, userId, artisanId, productId, category, productName, productDes, productImg, packageName = "", couponId, bookType,
				bookName, bookPhone, location, address, longitude, latitude, remark, city, isComment = "0";
		BigDecimal base, packagePrice, deduct = BigDecimal.ZERO, rmb, total = BigDecimal.ZERO;
		int state, payStat, hour, hours, appointType, cancelledFrom;
		LocalDate date;
		long created, finished;
		boolean deleted;
		final List<Additional> additionals = new ArrayList<>();
	}

	static final class Sms {
		String code;
		long issued;
		int tries;
	}

	static final ZoneId ZONE = ZoneId.systemDefault();
	static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String[] SKILL_NAMES = { "", "美甲", "美足", "美睫", "脱毛", "护理" };
	static final int POINT_CHECKIN = 5, POINT_COMMENT = 10, POINT_SHARE = 5, POINT_FEEDBACK = 5;
	static final long UNPAID_LIMIT = 10 * 60_000L, SMS_LIFE = 10 * 60_000L, SMS_GAP = 60_000L, ONCALL_DELAY = 5_000L;
	static final double ONCALL_RANGE_KM = 5;
	static final int ONCALL_ANSWERS = 3;
	static final int FIRST_HOUR = 9, LAST_HOUR = 21, SCHEDULE_DAYS = 4;

	final Map<String, Function<Req, Object>> routes = new HashMap<>();
	private final Map<String, Object> mSeed;
	private final PrivateKey mKey;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, Map<String, Object>> mArtisans = new LinkedHashMap<>(), mProducts = new LinkedHashMap<>();
	private final Map<String, User> mUsers = new LinkedHashMap<>(), mByMobile = new HashMap<>();
	private final Map<String, String> mTokens = new HashMap<>(), mLastSms = new HashMap<>(), mShares = new HashMap<>();
	private final Map<String, Sms> mSms = new HashMap<>();
	private final Map<String, Order> mOrders = new LinkedHashMap<>();
	private final Map<String, Additional> mAdditionals = new HashMap<>();
	private final Set<String> mPayRequested = new HashSet<>();
	private final List<Comment> mComments = new ArrayList<>();
	private final List<Map<String, Object>> mFeedback = new ArrayList<>(), mOnCalls = new ArrayList<>();
	private final Map<String, Integer> mDone = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	private long mClockOffset;
	private int mNextId = 1;

	Store(Map<String, Object> seed, File keyFile) throws Exception {
		mSeed = seed;
		byte[] der = Base64.getMimeDecoder().decode(Files.readString(keyFile.toPath()).trim());
		mKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		for (Object a : list(seed.get("artisans")))
			mArtisans.put(s(a, "artisan_id"), castMap(a));
		for (Object p : list(seed.get("products")))
			mProducts.put(s(p, "product_id"), castMap(p));
		for (Object c : list(seed.get("comments"))) {
			Comment cm = new Comment();
			cm.id = nextId("");
			cm.userId = "0";
			cm.artisanId = s(c, "artisan_id");
			cm.productId = s(c, "product_id");
			cm.nickname = s(c, "nickname");
			cm.mobile = s(c, "mobile");
			cm.avatar = s(c, "avatar");
			cm.content = s(c, "content");
			cm.score = s(c, "score");
			cm.professional = s(c, "professional");
			cm.communication = s(c, "communication");
			cm.punctuality = s(c, "punctuality");
			cm.created = s(c, "created_ts");
			cm.photos = strings(get(c, "photo"));
			mComments.add(cm);
		}
		for (Object su : list(seed.get("users"))) {
			User u = createUser(s(su, "mobile"), s(su, "password"), strings(get(su, "coupons")));
			if (!s(su, "nickname").isEmpty())
				u.nickname = s(su, "nickname");
			for (Object a : list(get(su, "addresses")))
				addAddress(u, s(a, "location"), s(a, "address"), s(a, "longitude"), s(a, "latitude"));
		}
		routes();
	}

	// ---------------------------------------------------------------- small helpers

	long now() {
		return System.currentTimeMillis() + mClockOffset;
	}

	private LocalDateTime nowTime() {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), ZONE);
	}

	private String ts(long millis) {
		return millis == 0 ? "" : LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZONE).format(TS);
	}

	private String nextId(String prefix) {
		return prefix + (mNextId++);
	}

	static List<?> list(Object o) {
		return o instanceof List ? (List<?>) o : Collections.emptyList();
	}

	static Object get(Object map, String key) {
		return ((Map<?, ?>) map).get(key);
	}

	/** A seed value as text ("" when missing). */
	static String s(Object map, String key) {
		Object v = get(map, key);
		return v == null ? "" : String.valueOf(v);
	}

	static List<String> strings(Object o) {
		List<String> l = new ArrayList<>();
		for (Object v : list(o))
			l.add(String.valueOf(v));
		return l;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static BigDecimal money(String v) {
		try {
			return new BigDecimal(v.trim());
		} catch (RuntimeException e) {
			throw new Fail(2, "金额格式错误");
		}
	}

	static String fmt(BigDecimal b) {
		return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** One page of a list: offset = items the client already has, size "" = all. */
	static <T> List<T> page(List<T> all, Req r) {
		int offset = Math.max(0, r.num("offset", 0)), size = r.num("size", Integer.MAX_VALUE);
		return offset >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(offset, (int) Math.min(all.size(), (long) offset + size)));
	}

	private String mask(String mobile) {
		return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
	}

	private void on(String path, Function<Req, Object> handler) {
		routes.put(path, handler);
	}

	// ---------------------------------------------------------------- passwords, keys, codes

	private String decryptPassword(String b64) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, mKey);
			return new String(c.doFinal(Base64.getDecoder().decode(b64.replace(' ', '+').replaceAll("\\s", ""))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new Fail(2, "密码格式错误");
		}
	}

	/** The artisan's phone, encrypted with the private key so that the app opens it with the public key. */
	private String encryptForApp(String text) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, mKey);
			return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] pbkdf2(String password, byte[] salt) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String hash(String password) {
		byte[] salt = new byte[16];
		mRandom.nextBytes(salt);
		return Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
	}

	private static boolean verify(String password, String stored) {
		String[] parts = stored.split("\\$");
		return MessageDigest.isEqual(Base64.getDecoder().decode(parts[1]), pbkdf2(password, Base64.getDecoder().decode(parts[0])));
	}

	private String newPassword(Req r) {
		String pw = decryptPassword(r.raw("password") == null ? "" : r.raw("password"));
		if (pw.length() < 6)
			throw new Fail(2, "请输入6位以上的密码");
		return pw;
	}

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(mRandom.nextInt(10));
		return b.toString();
	}

	private void issueSms(String mobile, String purpose, int length) {
		Sms old = mSms.get(mobile + "|" + purpose);
		if (old != null && now() - old.issued < SMS_GAP)
			throw new Fail(1, "发送太频繁，请稍后再试");
		Sms sms = new Sms();
		sms.code = digits(Math.max(4, Math.min(8, length)));
		sms.issued = now();
		mSms.put(mobile + "|" + purpose, sms);
		mLastSms.put(mobile, sms.code);
		System.out.println("[backend] SMS to " + mobile + " (" + purpose + "): " + sms.code);
	}

	/** Checks a code; consume it only once the whole request is known to succeed. */
	private void checkSms(String mobile, String purpose, String code) {
		Sms sms = mSms.get(mobile + "|" + purpose);
		if (sms == null || now() - sms.issued > SMS_LIFE || sms.tries >= 5)
			throw new Fail(6, "验证码错误或已过期");
		if (!sms.code.equals(code)) {
			sms.tries++;
			throw new Fail(6, "验证码错误或已过期");
		}
	}

	private static String mobile(Req r) {
		String m = r.req("mobile");
		if (!m.matches("1\\d{10}"))
			throw new Fail(2, "请输入11位有效手机号码");
		return m;
	}

	/** Stores an uploaded Base64 image and gives its path under /static/u/. */
	private String upload(String b64) {
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(b64.replace(' ', '+').replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Fail(2, "图片格式错误");
		}
		String name = nextId("u") + ".jpg";
		uploads.put(name, bytes);
		return "/static/u/" + name;
	}

	private List<String> photos(Req r) {
		List<String> out = new ArrayList<>();
		for (int i = 1; i <= 3; i++)
			if (r.raw("photo_" + i) != null)
				out.add(upload(r.raw("photo_" + i)));
		return out;
	}

	// ---------------------------------------------------------------- users

	private User createUser(String mobile, String password, List<String> couponTemplates) {
		User u = new User();
		u.id = String.valueOf(10000 + mUsers.size() + 1);
		u.mobile = mobile;
		u.pwHash = hash(password);
		u.nickname = "用户" + mobile.substring(mobile.length() - 4);
		u.inviteCode = "YQ" + u.id;
		for (String t : couponTemplates)
			giveCoupon(u, t);
		for (Object m : list(mSeed.get("messages"))) {
			Message msg = new Message();
			msg.id = nextId("");
			msg.type = s(m, "msg_type");
			msg.title = s(m, "title");
			msg.content = s(m, "content");
			msg.param = s(m, "param");
			msg.created = ts(now());
			u.messages.add(msg);
		}
		mUsers.put(u.id, u);
		mByMobile.put(mobile, u);
		return u;
	}

	/** The signed-in user, or code 99. */
	private User auth(Req r) {
		User u = optUser(r);
		if (u == null)
			throw new Fail(99, "登录已失效，请重新登录");
		return u;
	}

	/** The signed-in user, or null (optional-auth paths answer as anonymous). */
	private User optUser(Req r) {
		String uid = r.opt("user_id"), token = r.opt("token");
		return uid != null && token != null && uid.equals(mTokens.get(token)) ? mUsers.get(uid) : null;
	}

	private Map<String, Object> userMap(User u, String token) {
		return map("user_id", u.id, "token", token, "mobile", u.mobile, "avatar", u.avatar, "nickname", u.nickname, "is_exp", "0",
				"user_point", String.valueOf(u.points), "invite_code", u.inviteCode);
	}

	private Map<String, Object> signedIn(User u) {
		String token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
		mTokens.put(token, u.id);
		return userMap(u, token);
	}

	private Object signin(Req r) {
		User u = mByMobile.get(r.req("mobile"));
		String pw;
		try {
			pw = decryptPassword(r.raw("password"));
		} catch (Fail f) {
			pw = null;
		}
		if (u == null || pw == null || !verify(pw, u.pwHash))
			throw new Fail(8, "手机号或密码错误");
		return signedIn(u);
	}

	private Object signup(Req r) {
		String mobile = mobile(r), code = r.req("code");
		if (mByMobile.containsKey(mobile))
			throw new Fail(7, "该手机号已注册");
		checkSms(mobile, "register", code);
		String pw = newPassword(r);
		mSms.remove(mobile + "|register");
		return signedIn(createUser(mobile, pw, strings(mSeed.get("welcome_coupons"))));
	}

	private Object smsCode(Req r) {
		String mobile = mobile(r);
		boolean register = "1".equals(r.opt("rc"));
		if (register && mByMobile.containsKey(mobile))
			throw new Fail(7, "该手机号已注册");
		if (!register && !mByMobile.containsKey(mobile))
			throw new Fail(7, "该手机号未注册");
		issueSms(mobile, register ? "register" : "reset", r.num("format", 4));
		return map();
	}

	private Object smsCodeForPassword(Req r) {
		User u = auth(r);
		if (!u.mobile.equals(r.req("mobile")))
			throw new Fail(2, "手机号与当前账号不符");
		issueSms(u.mobile, "reset", r.num("format", 4));
		return map();
	}

	private Object resetPassword(Req r) {
		String mobile = mobile(r);
		User u = mByMobile.get(mobile);
		if (u == null)
			throw new Fail(7, "该手机号未注册");
		checkSms(mobile, "reset", r.req("code"));
		String pw = newPassword(r);
		mSms.remove(mobile + "|reset");
		u.pwHash = hash(pw);
		return map();
	}

	private Object editUser(Req r) {
		User u = auth(r);
		String nickname = r.req("nickname");
		if (nickname.length() > 20)
			throw new Fail(2, "昵称不能超过20个字");
		if (r.raw("avatar") != null)
			u.avatar = upload(r.raw("avatar"));
		u.nickname = nickname;
		return userMap(u, r.opt("token"));
	}

	private Object checkin(Req r) {
		User u = auth(r);
		String today = nowTime().toLocalDate().toString();
		if (today.equals(u.checkinDay))
			throw new Fail(4, "今天已经签到过了");
		u.checkinDay = today;
		u.points += POINT_CHECKIN;
		return map("point", String.valueOf(POINT_CHECKIN), "desc", "签到成功，获得" + POINT_CHECKIN + "积分", "user_point", String.valueOf(u.points));
	}

	// ---------------------------------------------------------------- addresses

	private void addAddress(User u, String location, String address, String lng, String lat) {
		try {
			Double.parseDouble(lng);
			Double.parseDouble(lat);
		} catch (RuntimeException e) {
			throw new Fail(2, "地址坐标错误");
		}
		Address a = new Address();
		a.id = nextId("");
		a.location = location == null ? "" : location;
		a.address = address;
		a.longitude = lng;
		a.latitude = lat;
		a.isDefault = u.addresses.isEmpty();
		u.addresses.add(0, a);
	}

	private Address address(User u, String id) {
		for (Address a : u.addresses)
			if (a.id.equals(id))
				return a;
		throw new Fail(3, "地址不存在");
	}

	private Object addresses(User u) {
		List<Object> out = new ArrayList<>();
		for (Address a : u.addresses) {
			Map<String, Object> m = map("address_id", a.id, "address", a.address, "location", a.location, "longitude", a.longitude, "latitude", a.latitude,
					"is_default", a.isDefault ? "1" : "0");
			out.add(a.isDefault ? 0 : out.size(), m);
		}
		return map("address", out);
	}

	// ---------------------------------------------------------------- artisans and products

	private Map<String, Object> artisan(String id) {
		Map<String, Object> a = mArtisans.get(id);
		if (a == null)
			throw new Fail(3, "美妆师不存在");
		return a;
	}

	private Map<String, Object> product(String id) {
		Map<String, Object> p = mProducts.get(id);
		if (p == null)
			throw new Fail(3, "作品不存在");
		return p;
	}

	private static boolean hasSkill(Map<String, Object> a, String skill) {
		return Arrays.asList(s(a, "skill").split(",")).contains(skill);
	}

	/** Own works only by their artisan; system packages (type 2) by anyone with the skill. */
	private static boolean canDo(Map<String, Object> a, Map<String, Object> p) {
		return "1".equals(s(p, "product_type")) ? s(p, "artisan_id").equals(s(a, "artisan_id")) : hasSkill(a, s(p, "category"));
	}

	private boolean inCity(Map<String, Object> p, String city) {
		return city == null || !"1".equals(s(p, "product_type")) || city.equals(s(mArtisans.get(s(p, "artisan_id")), "city"));
	}

	private int done(String key, Map<String, Object> seed, String field) {
		return ((Number) seed.get(field)).intValue() + mDone.getOrDefault(key, 0);
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private Double distanceTo(Map<String, Object> a, Double lat, Double lng) {
		return lat == null || lng == null ? null : distance(lat, lng, ((Number) a.get("latitude")).doubleValue(), ((Number) a.get("longitude")).doubleValue());
	}

	private Map<String, Object> nailMap(Map<String, Object> a, Double lat, Double lng) {
		String id = s(a, "artisan_id");
		int[] counts = new int[3];
		double[] sums = new double[3];
		for (Comment c : mComments) {
			if (!c.artisanId.equals(id))
				continue;
			counts[1 - Integer.parseInt(c.score)]++;
			sums[0] += Double.parseDouble(c.professional);
			sums[1] += Double.parseDouble(c.communication);
			sums[2] += Double.parseDouble(c.punctuality);
		}
		int n = counts[0] + counts[1] + counts[2];
		BigDecimal priceSum = BigDecimal.ZERO;
		int works = 0;
		for (Map<String, Object> p : mProducts.values())
			if ("1".equals(s(p, "product_type")) && s(p, "artisan_id").equals(id)) {
				priceSum = priceSum.add(money(s(p, "price")));
				works++;
			}
		Map<String, Object> m = map("artisan_id", id, "nickname", s(a, "nickname"), "des", s(a, "des"), "avatar", s(a, "avatar"),
				"avg_price", works == 0 ? s(mSeed, "direct_fee") : priceSum.divide(BigDecimal.valueOf(works), 0, RoundingMode.HALF_UP).toPlainString(),
				"order_num", String.valueOf(done("a" + id, a, "order_num")), "is_i", s(a, "is_i"), "is_s", s(a, "is_s"), "is_v", s(a, "is_v"),
				"grade", s(a, "grade"), "skill", s(a, "skill"), "comment_perfect_num", String.valueOf(counts[0]),
				"comment_medium_num", String.valueOf(counts[1]), "comment_bad_num", String.valueOf(counts[2]),
				"professional", n == 0 ? "5.0" : String.format("%.1f", sums[0] / n), "communication", n == 0 ? "5.0" : String.format("%.1f", sums[1] / n),
				"punctuality", n == 0 ? "5.0" : String.format("%.1f", sums[2] / n),
				"score", n == 0 ? "5" : String.valueOf(Math.round((sums[0] + sums[1] + sums[2]) / (3 * n))));
		Double d = distanceTo(a, lat, lng);
		if (d != null)
			m.put("distance", String.format("%.1f", d));
		return m;
	}

	private Object artisanList(Req r, boolean byTag) {
		User u = optUser(r);
		String city = r.opt("city"), skill = r.opt("skill"), keyword = r.opt("keyword"), pid = r.opt("product_id");
		String tag = byTag ? r.req("tag_id") : null;
		Map<String, Object> product = pid == null || pid.equals("0") ? null : product(pid);
		LocalDate date = optDate(r.opt("date"));
		Integer hour = r.opt("hour") == null ? null : hour(r.opt("hour"));
		// After an on-call request (request_id): those who answered it, measured from its point.
		Map<String, Object> call = r.opt("request_id") == null ? null : onCall(u, r);
		Double lat = call == null ? r.coord("latitude") : (Double) call.get("latitude"), lng = call == null ? r.coord("longitude") : (Double) call.get("longitude");
		Predicate<Map<String, Object>> ok = a -> (city == null || city.equals(s(a, "city"))) && (skill == null || hasSkill(a, skill))
				&& (keyword == null || s(a, "nickname").contains(keyword)) && (product == null || canDo(a, product))
				&& (tag == null || tagsOf(a).contains(tag)) && (date == null || hour == null || slotFree(a, date, hour, 1, null));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> a : call == null ? mArtisans.values() : answered(call))
			if (ok.test(a))
				found.add(a);
		String sort = r.opt("sort");
		Comparator<Map<String, Object>> order = null;
		if ("distance".equals(sort) && lat != null && lng != null)
			order = Comparator.comparingDouble(a -> distanceTo(a, lat, lng));
		else if ("order".equals(sort))
			order = Comparator.comparingInt(a -> done("a" + s(a, "artisan_id"), a, "order_num"));
		if (order != null)
			found.sort("desc".equals(r.opt("sort_type")) ? order.reversed() : order);
		List<Object> artisans = new ArrayList<>(), served = new ArrayList<>();
		for (Map<String, Object> a : page(found, r))
			artisans.add(nailMap(a, lat, lng));
		if (u != null && r.num("offset", 0) == 0) {
			Set<String> seen = new LinkedHashSet<>();
			for (Order o : ordersOf(u))
				if (o.state == 70 && seen.add(o.artisanId) && ok.test(mArtisans.get(o.artisanId)) && (call == null || found.contains(mArtisans.get(o.artisanId))))
					served.add(nailMap(mArtisans.get(o.artisanId), lat, lng));
		}
		return map("artisan", artisans, "artisan_service", served);
	}

	/** Style and colour labels of an artisan's own works. */
	private Set<String> tagsOf(Map<String, Object> a) {
		Set<String> tags = new HashSet<>();
		for (Map<String, Object> p : mProducts.values())
			if ("1".equals(s(p, "product_type")) && s(p, "artisan_id").equals(s(a, "artisan_id")))
				for (Object l : list(p.get("labels")))
					tags.add((String) l);
		return tags;
	}

	private Object artisanDetail(Req r) {
		User u = optUser(r);
		Map<String, Object> a = artisan(r.req("artisan_id"));
		Map<String, Object> m = nailMap(a, r.coord("latitude"), r.coord("longitude"));
		m.put("photo", a.get("photo"));
		m.put("is_fav", u != null && u.favArtisans.contains(s(a, "artisan_id")) ? 1 : 0);
		return m;
	}

	private Map<String, Object> productMap(Map<String, Object> p, User u, boolean detail) {
		String id = s(p, "product_id");
		Map<String, Object> m = map("product_id", id, "product_name", s(p, "product_name"), "price", s(p, "price"), "price_market", s(p, "price_market"),
				"img_cover", s(p, "img_cover"), "description", s(p, "description"), "work_time", s(p, "work_time"),
				"free_service_time", s(p, "free_service_time"), "keep_time", s(p, "keep_time"), "created_ts", s(p, "created_ts"),
				"trade_number", String.valueOf(done("p" + id, p, "trade_number")), "product_type", s(p, "product_type"),
				"artisan_id", s(p, "artisan_id"), "category", s(p, "category"), "tag", p.get("tag"), "package", p.get("package"));
		if (detail) {
			m.put("photo", p.get("photo"));
			m.put("is_fav", u != null && u.favProducts.contains(id) ? 1 : 0);
		}
		return m;
	}

	private Object productList(Req r, boolean byLabel) {
		User u = optUser(r);
		String city = r.opt("city"), artisanId = r.opt("artisan_id"), category = r.opt("category"), style = r.opt("style"), color = r.opt("color");
		String label = byLabel ? r.req("label_id") : r.opt("label_id");
		int start = r.num("price_start", 0), end = r.num("price_end", 0);
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> p : mProducts.values()) {
			List<?> labels = list(p.get("labels"));
			double price = money(s(p, "price")).doubleValue();
			if (inCity(p, city) && (artisanId == null || artisanId.equals(s(p, "artisan_id"))) && (category == null || category.equals(s(p, "category")))
					&& (style == null || labels.contains(style)) && (color == null || labels.contains(color)) && (label == null || labels.contains(label))
					&& (end <= 0 || price >= start && price <= end))
				found.add(p);
		}
		String sort = r.opt("sort");
		if ("trade_number".equals(sort))
			found.sort(Comparator.comparingInt((Map<String, Object> p) -> done("p" + s(p, "product_id"), p, "trade_number")).reversed());
		else if ("price".equals(sort)) {
			Comparator<Map<String, Object>> byPrice = Comparator.comparing(p -> money(s(p, "price")));
			found.sort("desc".equals(r.opt("sort_type")) ? byPrice.reversed() : byPrice);
		}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> p : page(found, r))
			out.add(productMap(p, u, false));
		return map("product", out);
	}

	private Object recommend(Req r) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> p : mProducts.values())
			if (inCity(p, r.opt("city")))
				found.add(p);
		found.sort(Comparator.comparingInt((Map<String, Object> p) -> done("p" + s(p, "product_id"), p, "trade_number")).reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> p : found.subList(0, Math.min(6, found.size())))
			out.add(productMap(p, null, false));
		LocalDate monday = nowTime().toLocalDate().with(DayOfWeek.MONDAY);
		return map("sug_name", "本周推荐", "sug_date", monday.format(DateTimeFormatter.ofPattern("MM-dd")), "product", out);
	}

	private Object favourite(Req r, boolean artisan) {
		User u = auth(r);
		String id = artisan ? s(artisan(r.req("artisan_id")), "artisan_id") : s(product(r.req("product_id")), "product_id");
		String fav = r.req("is_fav");
		if (!fav.equals("0") && !fav.equals("1"))
			throw new Fail(2, "参数错误is_fav");
		Set<String> set = artisan ? u.favArtisans : u.favProducts;
		set.remove(id);
		if (fav.equals("1"))
			set.add(id);
		return map();
	}

	private Object favList(Req r) {
		User u = auth(r);
		List<Object> artisans = new ArrayList<>(), products = new ArrayList<>();
		if (r.num("offset", 0) == 0)
			for (String id : reversed(u.favArtisans))
				artisans.add(nailMap(mArtisans.get(id), null, null));
		for (String id : page(reversed(u.favProducts), r))
			products.add(productMap(mProducts.get(id), u, false));
		return map("artisan", artisans, "product", products);
	}

	private static List<String> reversed(Set<String> set) {
		List<String> l = new ArrayList<>(set);
		Collections.reverse(l);
		return l;
	}

	private Object onCallSend(Req r) {
		User u = auth(r);
		Double lat = r.coord("latitude"), lng = r.coord("longitude");
		if (lat == null || lng == null)
			throw new Fail(2, "请选择服务地址");
		Map<String, Object> call = map("request_id", mOnCalls.size() + 1, "user_id", u.id, "city", r.req("city"), "latitude", lat, "longitude", lng,
				"location", r.opt("location"), "address", r.opt("address"), "created", now());
		mOnCalls.add(call);
		return map("request_id", call.get("request_id"));
	}

	/** A call of this user, or fail. */
	private Map<String, Object> onCall(User u, Req r) {
		int id = r.num("request_id", 0);
		if (u == null || id < 1 || id > mOnCalls.size() || !u.id.equals(mOnCalls.get(id - 1).get("user_id")))
			throw new Fail(3, "请求不存在");
		return mOnCalls.get(id - 1);
	}

	/**
	 * The artisans who answered a call: a few seconds after it was sent, those of its city within ONCALL_RANGE_KM of its
	 * point who are free at this hour answer it, nearest first, at most ONCALL_ANSWERS; before that, nobody.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> answered(Map<String, Object> call) {
		if (call.get("answered") == null && now() - (Long) call.get("created") >= ONCALL_DELAY) {
			Double lat = (Double) call.get("latitude"), lng = (Double) call.get("longitude");
			List<Map<String, Object>> found = new ArrayList<>();
			for (Map<String, Object> a : mArtisans.values())
				if (call.get("city").equals(s(a, "city")) && distanceTo(a, lat, lng) <= ONCALL_RANGE_KM && freeNow(a))
					found.add(a);
			found.sort(Comparator.comparingDouble(a -> distanceTo(a, lat, lng)));
			call.put("answered", new ArrayList<>(found.subList(0, Math.min(ONCALL_ANSWERS, found.size()))));
		}
		return call.get("answered") == null ? new ArrayList<>() : (List<Map<String, Object>>) call.get("answered");
	}

	/** Free now: no live order of the artisan covers the present hour. */
	private boolean freeNow(Map<String, Object> a) {
		LocalDateTime now = nowTime();
		for (Order o : mOrders.values())
			if (o.artisanId.equals(s(a, "artisan_id")) && o.state < 70 && o.date.equals(now.toLocalDate()) && o.hour <= now.getHour()
					&& now.getHour() < o.hour + o.hours)
				return false;
		return true;
	}

	private Object onCallPoll(Req r) {
		Map<String, Object> call = onCall(auth(r), r);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : answered(call))
			out.add(nailMap(a, (Double) call.get("latitude"), (Double) call.get("longitude")));
		return map("artisan", out);
	}

	// ---------------------------------------------------------------- schedule

	private static LocalDate optDate(String v) {
		try {
			return v == null ? null : LocalDate.parse(v);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int hour(String v) {
		try {
			int h = Integer.parseInt(v.trim());
			if (h >= 0 && h < 24)
				return h;
		} catch (NumberFormatException e) {
			// below
		}
		throw new Fail(2, "预约时间错误");
	}

	/** Free: within the artisan's working hours, at least an hour ahead, and no live order overlapping. */
	private boolean slotFree(Map<String, Object> a, LocalDate date, int hour, int hours, Order except) {
		LocalDateTime now = nowTime();
		if (hour < ((Number) a.get("hour_start")).intValue() || hour > ((Number) a.get("hour_end")).intValue())
			return false;
		if (date.isBefore(now.toLocalDate()) || date.equals(now.toLocalDate()) && hour <= now.getHour())
			return false;
		for (Order o : mOrders.values())
			if (o != except && o.artisanId.equals(s(a, "artisan_id")) && o.date.equals(date) && o.state < 70 && hour < o.hour + o.hours && o.hour < hour + hours)
				return false;
		return true;
	}

	private Object schedule(Req r) {
		Map<String, Object> a = artisan(r.req("artisan_id"));
		Map<String, Object> days = new LinkedHashMap<>();
		LocalDate today = nowTime().toLocalDate();
		for (int d = 0; d < SCHEDULE_DAYS; d++) {
			Map<String, Object> hours = new LinkedHashMap<>();
			for (int h = FIRST_HOUR; h <= LAST_HOUR; h++)
				hours.put(String.format("%02d", h), slotFree(a, today.plusDays(d), h, 1, null) ? 1 : 0);
			days.put(today.plusDays(d).toString(), hours);
		}
		return days;
	}

	// ---------------------------------------------------------------- coupons

	private Coupon giveCoupon(User u, String template) {
		Object t = get(mSeed.get("coupon_templates"), template);
		if (t == null)
			throw new IllegalStateException("seed: no coupon template " + template);
		LocalDate today = nowTime().toLocalDate();
		int days = ((Number) get(t, "days")).intValue();
		Coupon c = new Coupon();
		c.id = nextId("");
		c.title = s(t, "title");
		c.amount = s(t, "amount");
		c.description = s(t, "description");
		c.type = s(t, "type");
		c.category = s(t, "category");
		c.dateStart = (days < 0 ? today.plusDays(days - 30) : today).toString();
		c.dateEnd = today.plusDays(days).toString();
		c.created = ts(now());
		u.coupons.add(0, c);
		return c;
	}

	/** Stat as shown: an unused coupon past its end date is expired ("4"). */
	private String stat(Coupon c) {
		return "1".equals(c.stat) && LocalDate.parse(c.dateEnd).isBefore(nowTime().toLocalDate()) ? "4" : c.stat;
	}

	private static boolean covers(Coupon c, String category) {
		return "0".equals(c.category) || category != null && Arrays.asList(c.category.split(",")).contains(category);
	}

	private Map<String, Object> couponMap(Coupon c) {
		return map("coupon_id", c.id, "title", c.title, "amount", c.amount, "description", c.description, "date_start", c.dateStart,
				"date_end", c.dateEnd, "stat", stat(c), "created_ts", c.created, "type", c.type, "category", c.category);
	}

	private Object coupons(Req r, boolean usable) {
		User u = auth(r);
		String stats = usable ? "1" : r.opt("stat") == null ? "1234" : r.opt("stat");
		String category = null;
		if (usable) {
			String pid = r.opt("product_id");
			category = r.opt("type") != null ? r.opt("type") : pid == null || pid.equals("0") ? null : s(product(pid), "category");
		}
		List<Object> found = new ArrayList<>();
		for (Coupon c : u.coupons)
			if (stats.contains(stat(c)) && (!usable || covers(c, category)))
				found.add(couponMap(c));
		return map("coupon", page(found, r));
	}

	private Object exchange(Req r) {
		User u = auth(r);
		String key = r.req("cdkey").toUpperCase();
		List<Object> given = new ArrayList<>();
		Object codes = get(mSeed.get("redeem_codes"), key);
		if (codes != null) {
			if (!u.redeemed.add(key))
				throw new Fail(1, "您已兑换过该兑换码");
			for (Object t : list(codes))
				given.add(couponMap(giveCoupon(u, (String) t)));
			return map("coupon", given);
		}
		for (User inviter : mUsers.values())
			if (inviter.inviteCode.equals(key)) {
				if (inviter == u)
					throw new Fail(1, "不能使用自己的邀请码");
				if (u.invited)
					throw new Fail(1, "您已领取过邀请奖励");
				u.invited = true;
				given.add(couponMap(giveCoupon(u, s(mSeed, "invite_coupon"))));
				return map("coupon", given);
			}
		throw new Fail(1, "兑换码无效");
	}

	// ---------------------------------------------------------------- orders

	private List<Order> ordersOf(User u) {
		List<Order> out = new ArrayList<>();
		for (Order o : mOrders.values())
			if (o.userId.equals(u.id) && !o.deleted)
				out.add(0, o);
		return out;
	}

	private Order order(User u, String id) {
		Order o = mOrders.get(id);
		if (o == null || o.deleted || !o.userId.equals(u.id))
			throw new Fail(3, "订单不存在");
		return o;
	}

	private Order order(String id) {
		Order o = mOrders.get(id);
		if (o == null)
			throw new IllegalArgumentException("no order " + id);
		return o;
	}

	private Coupon couponOf(Order o) {
		if (o.couponId != null)
			for (Coupon c : mUsers.get(o.userId).coupons)
				if (c.id.equals(o.couponId))
					return c;
		return null;
	}

	private boolean pending(Order o, String type) {
		for (Additional ad : o.additionals)
			if (ad.type.equals(type) && ad.stat.equals("0"))
				return true;
		return false;
	}

	private boolean deletable(Order o) {
		return (o.state == 70 || o.state == 81) && !pending(o, "1") && !pending(o, "2");
	}

	/** Unpaid orders older than ten minutes are cancelled and give their coupon back. */
	void sweep() {
		for (Order o : mOrders.values())
			if (o.state == 0 && o.payStat == 0 && now() - o.created > UNPAID_LIMIT) {
				o.state = 81;
				Coupon c = couponOf(o);
				if (c != null)
					c.stat = "1";
			}
	}

	private void settle(Order o) {
		o.payStat = 1;
		o.state = 10;
		o.total = o.rmb;
		Coupon c = couponOf(o);
		if (c != null)
			c.stat = "3";
	}

	Map<String, Object> orderMap(Order o, boolean detail) {
		Map<String, Object> a = mArtisans.get(o.artisanId);
		List<Object> adds = new ArrayList<>();
		for (Additional ad : o.additionals)
			adds.add(0, map("order_additional_id", ad.id, "order_id", o.id, "type", ad.type, "stat", ad.stat, "title", ad.title, "amount", fmt(ad.amount)));
		Map<String, Object> m = map("order_id", o.id, "user_id", o.userId, "artisan_id", o.artisanId, "product_id", o.productId,
				"product_category_id", o.category, "product_name", o.productName, "product_des", o.productDes, "product_img_cover", o.productImg,
				"product_price", fmt(o.base), "location", o.location, "address", o.address, "book_date", o.date.toString(),
				"book_hour", String.format("%02d", o.hour), "order_stat", String.valueOf(o.state), "pay_stat", String.valueOf(o.payStat),
				"amount", fmt(o.base), "amount_package", o.packagePrice == null ? "" : fmt(o.packagePrice), "amount_coupon", fmt(o.deduct),
				"amount_rmb", fmt(o.rmb), "amount_total", fmt(o.total), "created_ts", ts(o.created), "finished_ts", ts(o.finished),
				"is_comment", o.isComment, "artisan_nickname", s(a, "nickname"), "artisan_avatar", s(a, "avatar"),
				"order_additional", adds.isEmpty() ? "0" : "1", "order_additional_list", adds, "is_allow_del", deletable(o) ? 1 : 0,
				"is_pay_required", o.state == 0 && o.payStat == 0 || pending(o, "1") ? 1 : 0, "book_type", o.bookType, "book_name", o.bookName,
				"book_phone", o.bookPhone, "appoint_type", o.appointType, "package_name", o.packageName, "remark", o.remark);
		Coupon c = couponOf(o);
		if (c != null)
			m.put("coupon", map("coupon_id", c.id, "title", c.title, "amount", c.amount, "type", c.type));
		if (detail)
			m.put("artisan_mobile", encryptForApp(s(a, "mobile")));
		return m;
	}

	private Object createOrder(Req r) {
		User u = auth(r);
		Map<String, Object> a = artisan(r.req("artisan_id"));
		Order o = new Order();
		String type = r.opt("type");
		int minutes;
		if (type != null) {
			if (!hasSkill(a, type))
				throw new Fail(2, "该美妆师不提供此项服务");
			o.productId = "0";
			o.category = type;
			o.appointType = 1;
			o.base = money(s(mSeed, "direct_fee"));
			o.productName = SKILL_NAMES[Integer.parseInt(type)] + "上门预约";
			o.productDes = "美妆师上门服务，服务项目与价格以现场确认为准";
			o.productImg = s(a, "avatar");
			minutes = 60;
		} else {
			Map<String, Object> p = product(r.req("product_id"));
			if (!canDo(a, p))
				throw new Fail(2, "该美妆师不能预约此作品");
			o.productId = s(p, "product_id");
			o.category = s(p, "category");
			o.base = money(s(p, "price"));
			o.productName = s(p, "product_name");
			o.productDes = s(p, "description");
			o.productImg = s(p, "img_cover");
			o.packageName = "基础套餐";
			minutes = Integer.parseInt(s(p, "work_time"));
			String pkgId = r.opt("package_id");
			if (pkgId != null) {
				Object pkg = null;
				for (Object k : list(p.get("package")))
					if (pkgId.equals(s(k, "package_id")))
						pkg = k;
				if (pkg == null)
					throw new Fail(3, "套餐不存在");
				o.packagePrice = money(s(pkg, "price"));
				o.packageName = s(pkg, "package_name");
				minutes += Integer.parseInt(s(pkg, "package_work_time"));
			}
		}
		o.hours = Math.max(1, (minutes + 59) / 60);
		o.date = optDate(r.req("book_date"));
		if (o.date == null)
			throw new Fail(2, "预约日期错误");
		o.hour = hour(r.req("book_hour"));
		if (!slotFree(a, o.date, o.hour, o.hours, null))
			throw new Fail(5, "该时间段已被预约，请选择其他时间");
		BigDecimal price = o.packagePrice == null ? o.base : o.base.add(o.packagePrice);
		o.rmb = price;
		Coupon c = null;
		if (r.opt("coupon_id") != null) {
			for (Coupon k : u.coupons)
				if (k.id.equals(r.opt("coupon_id")))
					c = k;
			if (c == null)
				throw new Fail(3, "优惠券不存在");
			if (!"1".equals(stat(c)) || !covers(c, o.category))
				throw new Fail(4, "优惠券不可用");
			BigDecimal floor = "1".equals(c.type) ? BigDecimal.ONE : BigDecimal.ZERO;
			o.rmb = price.subtract(money(c.amount)).max(floor);
			o.deduct = price.subtract(o.rmb).max(BigDecimal.ZERO);
		}
		if (r.opt("order_price") != null && money(r.opt("order_price")).subtract(o.rmb).abs().compareTo(new BigDecimal("0.01")) > 0)
			throw new Fail(1, "订单金额有误，请刷新后重试");
		o.id = String.valueOf(100000 + mOrders.size() + 1);
		o.userId = u.id;
		o.artisanId = s(a, "artisan_id");
		o.bookType = "2".equals(r.opt("book_type")) ? "2" : "1";
		o.bookName = r.opt("book_name") != null ? r.opt("book_name") : u.nickname;
		o.bookPhone = r.opt("book_phone") != null ? r.opt("book_phone") : u.mobile;
		o.location = r.req("location");
		o.address = r.opt("address") == null ? "" : r.opt("address");
		o.longitude = r.opt("longitude") == null ? "0" : r.opt("longitude");
		o.latitude = r.opt("latitude") == null ? "0" : r.opt("latitude");
		o.remark = r.opt("remark") == null ? "" : r.opt("remark");
		o.city = r.opt("city") == null ? s(a, "city") : r.opt("city");
		o.created = now();
		mOrders.put(o.id, o);
		if (c != null) {
			o.couponId = c.id;
			c.stat = "2";
		}
		if (o.rmb.signum() <= 0)
			settle(o);
		return orderMap(o, true);
	}

	private Object orderList(Req r) {
		User u = auth(r);
		String tab = r.opt("tab") == null ? "all" : r.opt("tab");
		List<Object> found = new ArrayList<>();
		for (Order o : ordersOf(u))
			if (tab.equals("all") || tab.equals("todo") && o.state != 70 && o.state != 81 || tab.equals("comment") && o.state == 70 && !"2".equals(o.isComment)
					|| tab.equals("complete") && o.state == 70)
				found.add(orderMap(o, false));
		return map("order", page(found, r), "reponse_time", ts(now()));
	}

	private Object changeTime(Req r) {
		Order o = order(auth(r), r.req("order_id"));
		if (o.state != 10 && o.state != 20)
			throw new Fail(4, "订单当前状态不能修改时间");
		LocalDate date = optDate(r.req("book_date"));
		if (date == null)
			throw new Fail(2, "预约日期错误");
		int hour = hour(r.req("book_hour"));
		if (!slotFree(mArtisans.get(o.artisanId), date, hour, o.hours, o))
			throw new Fail(5, "该时间段已被预约，请选择其他时间");
		o.date = date;
		o.hour = hour;
		return map("order_id", o.id, "book_date", date.toString(), "book_hour", String.format("%02d", hour));
	}

	private Object cancel(Req r) {
		Order o = order(auth(r), r.req("order_id"));
		if (o.state != 0 && o.state != 1 && o.state != 10 && o.state != 20 && o.state != 30)
			throw new Fail(4, "订单当前状态不能取消");
		o.cancelledFrom = o.state;
		if (o.payStat == 0) {
			o.state = 81;
			Coupon c = couponOf(o);
			if (c != null)
				c.stat = "1";
		} else {
			o.state = 80;
		}
		return map("order_id", o.id, "order_stat", String.valueOf(o.state));
	}

	private Object confirm(Req r) {
		Order o = order(auth(r), r.req("order_id"));
		if (o.state != 60)
			throw new Fail(4, "服务完成后才能确认");
		if (pending(o, "1"))
			throw new Fail(4, "请先支付附加款");
		o.state = 70;
		o.finished = now();
		mDone.merge("a" + o.artisanId, 1, Integer::sum);
		mDone.merge("p" + o.productId, 1, Integer::sum);
		return map("order_id", o.id, "order_stat", "70");
	}

	private Object delete(Req r) {
		Order o = order(auth(r), r.req("order_id"));
		if (!deletable(o))
			throw new Fail(4, "订单当前状态不能删除");
		o.deleted = true;
		return map();
	}

	/** Pay parameters for an order (state 0, unpaid) or for one of its extra charges (ids "A…"). */
	private Object payInfo(Req r) {
		User u = auth(r);
		String id = r.req("order_id");
		BigDecimal amount;
		String subject;
		if (id.startsWith("A")) {
			Additional ad = mAdditionals.get(id);
			if (ad == null)
				throw new Fail(3, "订单不存在");
			Order o = order(u, ad.orderId);
			if (!ad.type.equals("1") || !ad.stat.equals("0"))
				throw new Fail(4, "该款项无需支付");
			amount = ad.amount;
			subject = o.productName + "-" + ad.title;
		} else {
			Order o = order(u, id);
			if (o.state != 0 || o.payStat != 0)
				throw new Fail(4, "订单当前状态不能支付");
			amount = o.rmb;
			subject = o.productName;
		}
		mPayRequested.add(id);
		switch (r.req("pay_type_id")) {
		case "1": {
			String info = "partner=\"2088000000000000\"&seller_id=\"pay@beautyapp.example\"&out_trade_no=\"" + id + "\"&subject=\"" + subject
					+ "\"&body=\"" + subject + "\"&total_fee=\"" + fmt(amount) + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\""
					+ "&_input_charset=\"utf-8\"&it_b_pay=\"10m\"";
			try {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(mKey);
				sig.update(info.getBytes(StandardCharsets.UTF_8));
				String sign = java.net.URLEncoder.encode(Base64.getEncoder().encodeToString(sig.sign()), "UTF-8");
				return map("order_string", info + "&sign=\"" + sign + "\"&sign_type=\"RSA\"");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		case "2": {
			Map<String, Object> req = map("appid", "WEIXIN_APP_ID", "partnerid", "1900000109", "prepayid", "wx" + ts(now()).replaceAll("\\D", "") + id,
					"noncestr", digits(16), "timestamp", String.valueOf(now() / 1000), "package", "Sign=WXPay");
			try {
				byte[] md5 = MessageDigest.getInstance("MD5").digest(req.toString().getBytes(StandardCharsets.UTF_8));
				req.put("sign", String.format("%032X", new java.math.BigInteger(1, md5)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return map("order_string", new GsonBuilder().disableHtmlEscaping().create().toJson(req));
		}
		case "3":
			return map("tn", ts(now()).replaceAll("\\D", "") + digits(7));
		default:
			throw new Fail(2, "不支持的支付方式");
		}
	}

	/** The client reports a finished payment (always with the main order id). */
	private Object payCallback(Req r) {
		Order o = order(auth(r), r.req("order_id"));
		if (o.state == 0 && o.payStat == 0) {
			if (!mPayRequested.remove(o.id))
				throw new Fail(4, "未找到支付记录");
			settle(o);
			return map("order_id", o.id, "order_stat", String.valueOf(o.state));
		}
		for (Additional ad : o.additionals)
			if (ad.type.equals("1") && ad.stat.equals("0") && mPayRequested.remove(ad.id)) {
				ad.stat = "1";
				o.total = o.total.add(ad.amount);
				return map("order_id", o.id, "order_stat", String.valueOf(o.state));
			}
		throw new Fail(4, "没有待支付的款项");
	}

	private Object share(Req r) {
		User u = auth(r);
		Order o = order(u, r.req("order_id"));
		if (o.state != 70)
			throw new Fail(4, "订单完成后才能分享");
		String sid = mShares.get(o.id);
		if (sid == null) {
			sid = nextId("S");
			mShares.put(o.id, sid);
			mShares.put(sid, u.id);
			u.points += POINT_SHARE;
		}
		return map("url", "/web/share?sid=" + sid, "msg", "我在上门美妆预约了服务，送你100元现金红包，快来领取吧！");
	}

	// ---------------------------------------------------------------- comments, feedback, messages

	private Object comments(Req r) {
		String artisanId = s(artisan(r.req("artisan_id")), "artisan_id"), filter = r.opt("score");
		String score = "1".equals(filter) ? "1" : "2".equals(filter) ? "0" : "3".equals(filter) ? "-1" : null;
		boolean withPhotos = "1".equals(r.opt("format"));
		List<Comment> found = new ArrayList<>();
		for (Comment c : mComments)
			if (c.artisanId.equals(artisanId) && (score == null || score.equals(c.score)) && (!withPhotos || !c.photos.isEmpty()))
				found.add(c);
		found.sort(Comparator.comparing((Comment c) -> c.created).reversed());
		List<Object> out = new ArrayList<>();
		for (Comment c : page(found, r))
			out.add(map("comment_id", c.id, "user_id", c.userId, "mobile", c.mobile, "nickname", c.nickname, "avatar", c.avatar, "is_modified", "0",
					"content", c.content, "professional", c.professional, "communication", c.communication, "punctuality", c.punctuality,
					"score", c.score, "created_ts", c.created, "photo", c.photos));
		return map("comment", out);
	}

	private static String rating(Req r, String key) {
		String v = r.opt(key) == null ? "5" : r.opt(key);
		if (!v.matches("[0-5]"))
			throw new Fail(2, "评分错误");
		return v;
	}

	private Object addComment(Req r) {
		User u = auth(r);
		Order o = order(u, r.req("order_id"));
		if (o.state != 70 || "2".equals(o.isComment))
			throw new Fail(4, "该订单不能评论");
		Comment c = new Comment();
		c.content = r.req("content");
		c.score = r.req("score");
		if (!c.score.equals("1") && !c.score.equals("0") && !c.score.equals("-1"))
			throw new Fail(2, "评价错误");
		c.professional = rating(r, "professional");
		c.communication = rating(r, "communication");
		c.punctuality = rating(r, "punctuality");
		c.photos = photos(r);
		c.id = nextId("");
		c.userId = u.id;
		c.artisanId = o.artisanId;
		c.productId = o.productId;
		c.nickname = u.nickname;
		c.mobile = mask(u.mobile);
		c.avatar = u.avatar;
		c.created = ts(now());
		mComments.add(c);
		o.isComment = "2";
		u.points += POINT_COMMENT;
		return map("comment_id", c.id);
	}

	private Object feedback(Req r) {
		User u = auth(r);
		mFeedback.add(map("user_id", u.id, "content", r.req("content"), "photo", photos(r), "created_ts", ts(now())));
		u.points += POINT_FEEDBACK;
		return map();
	}

	private Object messages(Req r) {
		User u = auth(r);
		List<Object> out = new ArrayList<>();
		for (Message m : u.messages)
			out.add(0, map("msg_id", m.id, "msg_type", m.type, "title", m.title, "content", m.content, "param", m.param, "is_read", m.read ? "1" : "0",
					"created_ts", m.created, "read_ts", m.readTs));
		return map("message", page(out, r));
	}

	private Object handleMessage(Req r) {
		User u = auth(r);
		String id = r.req("msg_id"), type = r.opt("type") == null ? "read" : r.opt("type");
		for (Message m : u.messages)
			if (m.id.equals(id)) {
				if (type.equals("delete")) {
					u.messages.remove(m);
				} else if (!m.read) {
					m.read = true;
					m.readTs = ts(now());
				}
				return map();
			}
		throw new Fail(3, "消息不存在");
	}

	// ---------------------------------------------------------------- app, pages

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parseOr0(x[i]) : 0, q = i < y.length ? parseOr0(y[i]) : 0;
			if (p != q)
				return Integer.compare(p, q);
		}
		return 0;
	}

	private static int parseOr0(String v) {
		try {
			return Integer.parseInt(v.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Object appUpdate(Req r) {
		Object app = mSeed.get("app");
		String version = r.opt("version") == null ? "0" : r.opt("version");
		int stat = compareVersions(version, s(app, "min")) < 0 ? 2 : compareVersions(version, s(app, "latest")) < 0 ? 1 : 0;
		return map("stat", stat, "des", s(app, "des"), "url", s(app, "url"));
	}

	void setLatestVersion(String version, boolean forced) {
		Map<String, Object> app = castMap(mSeed.get("app"));
		app.put("latest", version);
		if (forced)
			app.put("min", version);
	}

	/** A web page as {title, body html}, or null: seed pages plus the share and invite landing pages. */
	String[] page(String name, Map<String, String> query) {
		String code = null;
		if (name.equals("share") && mShares.containsKey(query.getOrDefault("sid", "")))
			code = mUsers.get(mShares.get(query.get("sid"))).inviteCode;
		else if (name.equals("invite") && query.get("code") != null)
			code = query.get("code").replaceAll("[^A-Za-z0-9]", "");
		if (code != null)
			return new String[] { "领取100元现金红包", "<p>好友送你100元现金红包！</p><p>在App的“我的优惠券”中输入兑换码 <b>" + code
					+ "</b> 即可领取。</p><p><a href=\"http://jump.app-host.example?scene_id=105&code=" + code + "\">立即领取</a></p>" };
		Object p = get(mSeed.get("pages"), name);
		return p == null ? null : new String[] { s(p, "title"), s(p, "body") };
	}

	// ---------------------------------------------------------------- what the artisan side or an admin does (tests)

	void advanceOrder(String orderId, int state) {
		Order o = order(orderId);
		List<Integer> steps = Arrays.asList(10, 20, 30, 40, 50, 60);
		if (!steps.contains(o.state) || !steps.contains(state) || state <= o.state)
			throw new IllegalStateException("order " + orderId + " can't go from " + o.state + " to " + state);
		o.state = state;
	}

	String addAdditional(String orderId, String type, String title, String amount) {
		Order o = order(orderId);
		if (o.state < 10 || o.state > 60 || !type.equals("1") && !type.equals("2"))
			throw new IllegalStateException("order " + orderId + " in state " + o.state + " takes no additional of type " + type);
		Additional ad = new Additional();
		ad.id = nextId("A");
		ad.orderId = o.id;
		ad.type = type;
		ad.title = title;
		ad.amount = money(amount);
		o.additionals.add(ad);
		mAdditionals.put(ad.id, ad);
		return ad.id;
	}

	void approveCancel(String orderId) {
		Order o = order(orderId);
		if (o.state != 80)
			throw new IllegalStateException("order " + orderId + " is not waiting for cancel approval");
		o.state = 81;
		BigDecimal fee = o.cancelledFrom == 30 ? money(s(mSeed, "direct_fee")) : BigDecimal.ZERO;
		BigDecimal refund = o.total.subtract(fee).max(BigDecimal.ZERO);
		if (refund.signum() > 0)
			addAdditionalAnyState(o, refund, fee.signum() > 0 ? "退款(扣除交通费" + fmt(fee) + "元)" : "退款");
	}

	private void addAdditionalAnyState(Order o, BigDecimal amount, String title) {
		Additional ad = new Additional();
		ad.id = nextId("A");
		ad.orderId = o.id;
		ad.type = "2";
		ad.title = title;
		ad.amount = amount;
		o.additionals.add(ad);
		mAdditionals.put(ad.id, ad);
	}

	void completeRefund(String orderId) {
		Order o = order(orderId);
		if (!pending(o, "2"))
			throw new IllegalStateException("order " + orderId + " has no pending refund");
		for (Additional ad : o.additionals)
			if (ad.type.equals("2"))
				ad.stat = "1";
		if (o.state == 81)
			o.payStat = 2;
	}

	String lastSmsCode(String mobile) {
		return mLastSms.get(mobile);
	}

	String lastOrderId(String mobile) {
		User u = mByMobile.get(mobile);
		return u == null || ordersOf(u).isEmpty() ? null : ordersOf(u).get(0).id;
	}

	Map<String, Object> orderInfo(String orderId) {
		return orderMap(order(orderId), true);
	}

	void advanceClock(long minutes) {
		mClockOffset += minutes * 60_000L;
	}

	// ---------------------------------------------------------------- the paths (HttpConnection's constants)

	private void routes() {
		on("city/list", r -> map("city", mSeed.get("cities")));
		on("banner/home", r -> {
			List<Object> out = new ArrayList<>();
			for (Object b : list(mSeed.get("banners")))
				if (s(b, "city").isEmpty() || s(b, "city").equals(r.opt("city"))) {
					Map<String, Object> m = new LinkedHashMap<>(castMap(b));
					m.remove("city");
					out.add(m);
				}
			return map("banner", out);
		});
		on("banner/welcome", r -> map("banner", mSeed.get("welcome_banner")));
		on("home/activity", r -> map("list", mSeed.get("activities")));
		on("product/recommend", this::recommend);
		on("app/update", this::appUpdate);

		on("user/signin", this::signin);
		on("user/signup", this::signup);
		on("sms/code", this::smsCode);
		on("sms/code_for_password", this::smsCodeForPassword);
		on("user/reset_password", this::resetPassword);
		on("user/signout", r -> {
			auth(r);
			mTokens.remove(r.opt("token"));
			return map();
		});
		on("user/info", r -> userMap(auth(r), r.opt("token")));
		on("user/edit", this::editUser);
		on("user/checkin", this::checkin);

		on("address/list", r -> addresses(auth(r)));
		on("address/add", r -> {
			User u = auth(r);
			addAddress(u, r.opt("location"), r.req("address"), r.req("longitude"), r.req("latitude"));
			return map("address_id", u.addresses.get(0).id);
		});
		on("address/set_default", r -> {
			User u = auth(r);
			Address a = address(u, r.req("address_id"));
			for (Address k : u.addresses)
				k.isDefault = k == a;
			return map();
		});
		on("address/delete", r -> {
			User u = auth(r);
			Address a = address(u, r.req("address_id"));
			u.addresses.remove(a);
			if (a.isDefault && !u.addresses.isEmpty())
				u.addresses.get(0).isDefault = true;
			return map();
		});

		on("artisan/list", r -> artisanList(r, false));
		on("artisan/by_tag", r -> artisanList(r, true));
		on("artisan/detail", this::artisanDetail);
		on("artisan/schedule", this::schedule);
		on("artisan/certificate", r -> {
			Map<String, Object> a = artisan(r.req("artisan_id"));
			return map("i", map("id_name", s(a, "id_name"), "id_number", s(a, "id_number")));
		});
		on("user/fav_artisan", r -> favourite(r, true));
		on("user/fav_list", this::favList);
		on("oncall/send", this::onCallSend);
		on("oncall/poll", this::onCallPoll);

		on("product/list", r -> productList(r, false));
		on("product/by_label", r -> productList(r, true));
		on("product/labels", r -> map("label", mSeed.get("labels")));
		on("product/detail", r -> productMap(product(r.req("product_id")), optUser(r), true));
		on("user/fav_product", r -> favourite(r, false));

		on("order/create", this::createOrder);
		on("order/list", this::orderList);
		on("order/info", r -> orderMap(order(auth(r), r.req("order_id")), true));
		on("order/change_time", this::changeTime);
		on("order/cancel", this::cancel);
		on("order/confirm", this::confirm);
		on("order/delete", this::delete);
		on("pay/info", this::payInfo);
		on("pay/callback", this::payCallback);

		on("coupon/list", r -> coupons(r, false));
		on("coupon/usable", r -> coupons(r, true));
		on("coupon/exchange", this::exchange);
		on("coupon/share", this::share);

		on("comment/list", this::comments);
		on("comment/add", this::addComment);

		on("feedback/add", this::feedback);
		on("message/list", this::messages);
		on("message/handle", this::handleMessage);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return (Map<String, Object>) o;
	}
}
