/*
 * Starts Main on its first run against a local HTTP server and drives the registration page
 * through the OK button (button 4). An address the check rejects keeps the page open, shows the
 * required-fields toast, focuses the e-mail box and stores nothing. Valid fields move on to the
 * monitor page, are stored, and are sent in a single GET. A server answer of 500 is then recorded
 * as an unsent registration.
 */
package com.belnebex.android.tabletmeasure.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import app.fragments.MonitorFragment2;
import app.fragments.RegisterFragment;

/**
 * The first run's registration page: the e-mail check, the stored fields and their GET request.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * Sets the text of an EditText in TestApp.main, so TestApp.startMain must already have run.
	 */
	private static void type(int id, String text) {
		((EditText)TestApp.main.findViewById(id)).setText(text);
	}

	/** Runs sendRegistrationData's request until it has stored its outcome (at most 10 s). */
	private static boolean sent(SharedPreferences prefs) throws InterruptedException {
		// Polls every 10 ms, up to 1000 times, and idles the main looper each time so that work
		// posted back to the main thread runs; a timeout also returns false.
		for (int i = 0; i < 1000 && !prefs.contains("register_sent"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The key's presence marks that an outcome was stored, and its value tells whether the
		// request succeeded.
		return prefs.getBoolean("register_sent", false);
	}

	@Test
	public void okChecksTheAddressAndSendsTheFieldsToTheServer() throws Exception {
		final ArrayList<String> queries = new ArrayList<>();
		// A one-element array lets the handler lambda see the status the test changes later.
		final int[] status = { 200 };
		// Port 0 lets the system pick a free port; backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status[0], -1);
			exchange.close();
		});
		server.start();
		try {
			Main main = TestApp.startMain(true);
			SharedPreferences prefs = main.preferences;
			// The app is pointed at this server before OK is pressed, so the request reaches the
			// handler above.
			prefs.edit().putString("register_url", "http://" + InetAddress.getLoopbackAddress().getHostAddress()
					+ ":" + server.getAddress().getPort() + "/register").commit();

			type(R.id.register_email_address, "ann@example");
			TestApp.clickButton(4);
			assertTrue(TestApp.page() instanceof RegisterFragment);
			assertTrue(main.findViewById(R.id.register_email_address).isFocused());
			assertEquals(main.getString(R.string.main_register_required_fields), ShadowToast.getTextOfLatestToast());
			assertFalse(prefs.contains("register_email_address"));

			type(R.id.register_email_address, "ann.lee@example.com");
			type(R.id.register_first_name, "Ann");
			type(R.id.register_last_name, "Lee");
			// The space and the ampersand check that values are encoded in the query and decode
			// back unchanged.
			type(R.id.register_city, "Ghent & Bruges");
			TestApp.clickButton(4);
			assertTrue(TestApp.page() instanceof MonitorFragment2);
			assertEquals("Lee", prefs.getString("register_last_name", null));
			assertTrue(sent(prefs));
			assertEquals(1, queries.size());
			assertTrue(queries.get(0).startsWith("GET /register?"));
			// Cutting the first 4 characters drops "GET ", and a dummy host lets Uri parse and
			// decode the query.
			Uri request = Uri.parse("http://host" + queries.get(0).substring(4));
			assertEquals("ann.lee@example.com", request.getQueryParameter("email_address"));
			assertEquals("Ann", request.getQueryParameter("first_name"));
			assertEquals("Lee", request.getQueryParameter("last_name"));
			assertEquals("Ghent & Bruges", request.getQueryParameter("city"));

			// a refused request leaves the registration unsent, to be tried at the next start
			status[0] = 500;
			// Without this removal, sent() would return at once with the previous true.
			prefs.edit().remove("register_sent").commit();
			main.sendRegistrationData();
			assertFalse(sent(prefs));
			// The key is still written; its false value is what marks the registration as unsent.
			assertTrue(prefs.contains("register_sent"));
		} finally {
			server.stop(0);
		}
	}
}
