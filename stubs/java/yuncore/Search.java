/*
 * Part of the stand-in for the native core "yuncore": what the lookup jobs ask beyond the library.
 * NETQUERYDATA (types 6 dictionaries and 5 word pop-up; type 1 "info": the cloud has none) looks
 * the key up in the shipped dictionaries (stubs/data/yuncore): headwords that start with it and
 * entries with a sense equal to it (a dictionary's "voice" 1 when one of them has an MP3); their
 * pages are HTTP /altavel/cloud/?id=&k=, and HTTP /altavel/pic/?k= is the picture of the entry
 * whose headword or sense is the key. ERRORCORRECTION
 * keeps the signed-in user's reports in the table "corrections" {list: [{user, dict_id, key,
 * content, time}]}.
 */
package yuncore;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import com.altavel.mwdao.common.RemwordApp;

final class Search {

	static void install() {
		Core.OPS.put(RemwordApp.NETQUERYDATA, (req, c) -> {
			int type = req.getInt("type", 6), limit = req.getInt("limit", 1000);
			String k = Store.str(req, "key").trim().toLowerCase();
			BasicBSONList list = new BasicBSONList();
			for (String[] d : k.isEmpty() || type != 6 && type != 5 ? new ArrayList<String[]>()
					: Store.tsv(Store.shipped("dicts.tsv"))) {
				BasicBSONList items = new BasicBSONList();
				int voice = 0;
				for (String[] e : Store.tsv(Store.shipped(d[0] + "/words.tsv"))) {
					if (items.size() < limit && (e[0].toLowerCase().startsWith(k) || senses(e[2]).contains(k))) {
						items.add(new BasicBSONObject("name", e[0]).append("desc", e[1] + " " + e[2])
								.append("content_url", Library.HOST + "cloud/?id=" + d[0] + "&k=" + enc(e[0]))
								.append("online", 1).append("did", d[0]));
						try (InputStream in = Store.shipped(d[0] + "/" + e[0] + ".mp3")) {
							voice = in == null ? voice : 1;
						}
					}
				}
				if (!items.isEmpty()) {
					list.add(new BasicBSONObject("id", d[0]).append("name", d[1]).append("voice", voice).append("items", items));
				}
			}
			return Core.ok(1).append("list", list);
		});
		Core.OPS.put(RemwordApp.ERRORCORRECTION, (req, c) -> {
			if (Store.user.isEmpty()) {
				return Core.error(-100, "请先登录");
			}
			Store.list(Store.table("corrections"), "list").add(new BasicBSONObject("user", Store.user)
					.append("dict_id", Store.str(req, "dict_id")).append("key", Store.str(req, "key"))
					.append("content", Store.str(req, "content")).append("time", System.currentTimeMillis() / 1000));
			Store.save("corrections");
			return Core.ok(1);
		});
		Core.PAGES.put("cloud", (seg, q) -> {
			String id = q.getOrDefault("id", ""), k = q.getOrDefault("k", "");
			for (String[] e : id.contains("/") ? new ArrayList<String[]>() : Store.tsv(Store.shipped(id + "/words.tsv"))) {
				if (e[0].equalsIgnoreCase(k)) {
					String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Library.esc(e[0])
							+ "</title></head><body><h2>" + Library.esc(e[0]) + "</h2><p>" + Library.esc(e[1])
							+ "</p><p>" + links(e[2]) + "</p></body></html>";
					return new Object[] { "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8) };
				}
			}
			return null;
		});
		Core.PAGES.put("pic", (seg, q) -> {
			String k = q.getOrDefault("k", "").trim().toLowerCase();
			for (String[] d : k.isEmpty() ? new ArrayList<String[]>() : Store.tsv(Store.shipped("dicts.tsv"))) {
				for (String[] e : Store.tsv(Store.shipped(d[0] + "/words.tsv"))) {
					try (InputStream in = e[0].equalsIgnoreCase(k) || senses(e[2]).contains(k)
							? Store.shipped(d[0] + "/" + e[0] + ".png") : null) {
						if (in != null) {
							return new Object[] { "image/png", in.readAllBytes() };
						}
					}
				}
			}
			return null;
		});
	}

	/** A sense: a run between separators that is not a part-of-speech tag ("n."). */
	private static final Pattern WORD = Pattern.compile("[^；;，,\\s]+");

	/** The senses of a meaning ("n. 书；v. 预订" has 书 and 预订). */
	static List<String> senses(String meaning) {
		return WORD.matcher(meaning).results().map(MatchResult::group).filter(s -> !s.endsWith("."))
				.collect(Collectors.toList());
	}

	/** A meaning as HTML, each sense a quci:// link that looks the word up in a pop-up. */
	static String links(String meaning) {
		return WORD.matcher(meaning).replaceAll(r -> Matcher.quoteReplacement(r.group().endsWith(".") ? Library.esc(r.group())
				: "<a href=\"quci://127.0.0.1/" + enc(r.group()) + "\">" + Library.esc(r.group()) + "</a>"));
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private Search() {
	}
}
