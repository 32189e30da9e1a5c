package com.evdano.dating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evdano.utils.CommonFun;
import com.evdano.utils.DateHttp;
import com.evdano.utils.MemberAction;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server (stubs/server) once per test JVM on the ports that http.proxyPort and
 * https.proxyPort name, with the TLS key that javax.net.ssl.trustStore names, and helps tests wait
 * for the app's worker threads.
 */
public class TestServer {

	/** The folder the server serves, a copy of stubs/server/www that tests may change. */
	public static final Path FOLDER = Paths.get("target/test-www");
	private static Process server;
	private static final AtomicInteger places = new AtomicInteger();
	private static final AtomicInteger accounts = new AtomicInteger();

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		String port = System.getProperty("http.proxyPort");
		Path www = Paths.get("stubs/server/www");
		try (Stream<Path> files = Files.walk(www)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = FOLDER.resolve(www.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(to);
				else
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/DatingServer.java", port, FOLDER.toString(), System.getProperty("https.proxyPort"),
				System.getProperty("javax.net.ssl.trustStore")).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("https.proxyPort")))) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stand-in server did not start");
	}

	/** A new account name no other test uses. */
	public static String newAccount() {
		return "user" + System.nanoTime() % 100000000 + "_" + accounts.incrementAndGet() + "@test.cn";
	}

	/** Registers a user through the server, as EditProfileAvatar does; returns the reply. */
	public static JSONObject register(String account, String pwd, String name) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("dopost", "reg");
		p.put("account", account);
		p.put("pwd", pwd);
		p.put("user_name", name);
		p.put("sex", "1");
		p.put("birthday", "2000-3-25");
		p.put("schoolid", "3");
		p.put("newschool", "");
		Map<String, String> files = new HashMap<String, String>();
		files.put("avatar_img", new File("stubs/server/www/customer/hot1.png").getAbsolutePath());
		return new DateHttp().multiPost("https://www.datingapp.example/dating/2_2_0/reg_do.php", p, files);
	}

	/** Posts a form to a script of the server, as the app does; kv are names and values. */
	public static JSONObject post(String script, Object... kv) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			p.put((String) kv[i], String.valueOf(kv[i + 1]));
		return new DateHttp().simplePost("https://www.server.example/dating/2_2_0/" + script, p);
	}

	/**
	 * Registers a user, saves the login as the app does, logs the app in with MemberAction, and
	 * puts the user at a place of its own (no other test's users or broadcasts inside its box).
	 */
	public static Dating loggedIn(String name) throws Exception {
		Dating app = (Dating) RuntimeEnvironment.getApplication();
		waitFor(() -> app.schoolList != null);
		String account = newAccount();
		JSONObject reg = register(account, "secret1", name);
		app.getSharedPreferences("MAP_SHARE_LOGIN_TAG", Context.MODE_PRIVATE).edit()
				.putString("MAP_LOGIN_ACCOUNT", account).putString("MAP_LOGIN_PASSWORD", reg.getString("savepwd")).commit();
		if (!new MemberAction(app, app, account, reg.getString("savepwd")).login())
			throw new AssertionError("login failed");
		app.myInfo.setUserName(name);
		app.myInfo.setLatitude(30 + places.incrementAndGet());
		app.myInfo.setLongitude(100);
		new CommonFun().calLonAndLat(app.customer.maxDistance, app);
		return app;
	}

	/** Posts a broadcast for another user at the app's place; returns its id. */
	public static int broadcast(JSONObject user, Dating app, String text) throws Exception {
		post("broadcast.php", "act", "insert", "uid", user.getInt("uid"), "sessionid", user.getString("sessionid"),
				"do_what", text, "latitude", app.myInfo.getLatitude(), "longitude", app.myInfo.getLongitude());
		return post("manservice.php", "act", "feed", "uid", user.getInt("uid"), "sessionid", user.getString("sessionid"),
				"mid", user.getInt("uid"), "lastid", 0).getJSONArray("msg").getJSONObject(0).getInt("broad_id");
	}

	/** Runs the main looper until the activity has started another one, or fails after 10 s. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}

	/**
	 * For a second while a page loads (the main looper standing still), the list's adapter must not
	 * change before the list is told: a phone's ListView throws when it does.
	 */
	public static void unchangedWhileLoading(android.widget.ListView list) throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			if (list.getCount() != list.getAdapter().getCount())
				throw new AssertionError("the list's rows changed before it was told");
			Thread.sleep(50);
		}
	}

	/** Runs the main looper until the condition holds, or fails after 10 s. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met");
	}
}
