package com.fw.gps.sjtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

/** Starts stubs/server.py on the port of webservice_url for each test, and waits on the app. */
public class StandInServer extends ExternalResource {
	private Process process;

	@Override
	protected void before() throws Exception {
		// Error output is merged into the same log, so one file holds everything that requests()
		// scans.
		process = new ProcessBuilder("python3", "stubs/server.py", "8088")
				.redirectErrorStream(true)
				.redirectOutput(new File("target/server.log")).start();
		// Polls up to 100 times, 50 ms apart (about 5 s), until a connection succeeds; any
		// failure, such as connection refused, counts as not up yet.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", 8088).close();
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("stubs/server.py did not start");
	}

	@Override
	protected void after() {
		stop();
	}

	public void stop() {
		// waitFor() makes sure the old process has exited before the next test starts another one
		// on the same port.
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that was swallowed while waiting.
			Thread.currentThread().interrupt();
		}
	}

	/** How many requests for this method the server has answered. */
	public long requests(String method) throws Exception {
		// The trailing space stops prefix matches: for "Login", a line with "POST /Login " counts
		// but one with "POST /LoginEx " does not. The whole log is read again on each call.
		return java.nio.file.Files.readAllLines(new File("target/server.log").toPath()).stream()
				.filter(line -> line.contains("POST /" + method + " ")).count();
	}

	/** Runs the main looper until the condition holds, as the replies come in on other threads. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds, 20 ms apart (at least 10 s). Each round first runs the tasks posted to
		// the main thread, so reply callbacks can land before the condition is checked.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		// One last check that fails the test with a message instead of returning quietly.
		assertTrue("timed out waiting", condition.call());
	}
}
