package com.evdano.dating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evdano.utils.DateHttp;

import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Starts the stand-in server (stubs/server) once per test JVM on the port that http.proxyPort
 * names, and helps tests wait for the app's worker threads.
 */
public class TestServer {

	private static Process server;
	private static final AtomicInteger accounts = new AtomicInteger();

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		String port = System.getProperty("http.proxyPort");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/DatingServer.java", port, "stubs/server/www").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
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
		return new DateHttp().multiPost("http://www.datingapp.example/dating/2_2_0/reg_do.php", p, files);
	}

	/** Runs the main looper until the activity has started another one, or fails after 10 s. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}

	/** Runs the main looper until the condition holds, or fails after 10 s. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met");
	}
}
