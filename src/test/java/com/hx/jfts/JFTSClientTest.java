package com.hx.jfts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.JFTSServer;

public class JFTSClientTest {

	/**
	 * As a class rule, the folder exists before startServer runs and is removed after the last
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This store is shared by every test, so each test uses its own file and folder names to avoid
	 * seeing another test's files.
	 */
	private static File store;
	private static JFTSServer server;
	private static JFTSClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		store = tmp.newFolder("store");
		// Port 0 lets the operating system pick a free port, and getPort then reads back the port
		// that was actually bound.
		server = start(0);
		client = new JFTSClient("localhost", server.getPort());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	private static JFTSServer start(int port) throws Exception {
		JFTSServer started = new JFTSServer(port, store);
		// The server's run loop blocks on accept, so it needs its own thread. close makes accept
		// throw on a closed socket, and the loop then ends without printing an error.
		new Thread(started).start();
		return started;
	}

	/** More than one 10240-byte chunk, so the transfers loop. */
	private static byte[] content() {
		byte[] b = new byte[25000];
		// The fixed seed makes every call return the same bytes, so content() can serve both as
		// the input and as the expected result. With the stub's 10240-byte buffer, the 25000 bytes
		// arrive in pieces of 10240, 10240 and 4520.
		new Random(7).nextBytes(b);
		return b;
	}

	private static File stored(String path, byte[] b) throws Exception {
		File f = new File(store, path);
		// Stored paths such as out/a.bin have folders that may not exist yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	@Test
	public void mainPrintsTheBytesOfTheUploadFlag() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output is captured as UTF-8 and restored in the finally block, so a failure in
		// main does not leave later output redirected.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			JFTSClient.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// println ends each line with the platform separator.
		String n = System.lineSeparator();
		// The expected lines are the stub's upload flag 0xff0007 split into four big-endian signed
		// bytes: 0x00, 0xff read as -1, 0x00, 0x07.
		assertEquals("0" + n + "-1" + n + "0" + n + "7" + n, printed.toString("UTF-8"));
	}

	@Test
	public void uploadStoresEveryByte() throws Exception {
		File local = tmp.newFile("up.bin");
		Files.write(local.toPath(), content());
		assertTrue(client.uploadFile(local.getPath(), "up.bin", "in/up"));
		assertArrayEquals(content(), Files.readAllBytes(new File(store, "in/up/up.bin").toPath()));
	}

	@Test
	public void downloadToLocalPathMakesItsFolders() throws Exception {
		stored("out/a.bin", content());
		File local = new File(tmp.getRoot(), "x/y/a.bin");
		assertTrue(client.downloadFile(local.getPath(), "a.bin", "out"));
		assertArrayEquals(content(), Files.readAllBytes(local.toPath()));
	}

	@Test
	public void downloadToBareNameLandsInWorkingDirectory() throws Exception {
		stored("out/b.bin", content());
		// A bare name resolves against the working directory rather than the temporary folder, so
		// the finally block has to delete it.
		File local = new File("jfts-bare-download.bin");
		try {
			assertTrue(client.downloadFile(local.getName(), "b.bin", "out"));
			assertArrayEquals(content(), Files.readAllBytes(local.toPath()));
		} finally {
			local.delete();
		}
	}

	@Test
	public void downloadIntoStream() throws Exception {
		stored("out/s.bin", content());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		assertTrue(client.downloadFile(stream, "s.bin", "out"));
		assertArrayEquals(content(), stream.toByteArray());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		File f = stored("del/d.txt", "d".getBytes("UTF-8"));
		assertTrue(client.deleteFile("d.txt", "del"));
		assertFalse(f.exists());
	}

	@Test
	public void fileExistsAnswersForPresentAndMissingFiles() throws Exception {
		stored("ex/e.txt", "e".getBytes("UTF-8"));
		assertTrue(client.fileExists("e.txt", "ex"));
		assertFalse(client.fileExists("missing.txt", "ex"));
	}

	@Test
	public void defaultConstructorReachesTheConfiguredPort() throws Exception {
		stored("conf/c.txt", "c".getBytes("UTF-8"));
		// This starts a second server on the same store at the port named in the configure bundle,
		// so the test needs that port to be free.
		JFTSServer configured = start(Integer.parseInt(ResourceBundle.getBundle("configure").getString("jfts.port")));
		try {
			assertTrue(new JFTSClient().fileExists("c.txt", "conf"));
		} finally {
			configured.close();
		}
	}

	@Test
	public void uploadRefusesMissingPathFolderAndEmptyFile() throws Exception {
		File folder = tmp.newFolder("folder");
		File empty = tmp.newFile("empty.txt");
		assertFalse(client.uploadFile(new File(tmp.getRoot(), "none.txt").getPath(), "none.txt", "bad"));
		assertFalse(client.uploadFile(folder.getPath(), "folder", "bad"));
		assertFalse(client.uploadFile(empty.getPath(), "empty.txt", "bad"));
		// None of the three refused uploads may create the remote folder.
		assertFalse(new File(store, "bad").exists());
	}

	@Test
	public void transfersFailWithNoServerListening() throws Exception {
		int port;
		// Binding port 0 and closing it again yields a port that had a listener a moment ago and
		// now has none.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		JFTSClient offline = new JFTSClient("localhost", port);
		File local = tmp.newFile("offline.txt");
		Files.write(local.toPath(), "o".getBytes("UTF-8"));
		assertFalse(offline.uploadFile(local.getPath(), "offline.txt", "off"));
		assertFalse(offline.downloadFile(new File(tmp.getRoot(), "off/o.txt").getPath(), "o.txt", "off"));
	}

	@Test
	public void downloadFailsOntoExistingFileAndForMissingRemoteFile() throws Exception {
		stored("out/e.bin", content());
		File existing = tmp.newFile("existing.bin");
		Files.write(existing.toPath(), "keep".getBytes("UTF-8"));
		assertFalse(client.downloadFile(existing.getPath(), "e.bin", "out"));
		// The failed download must leave the existing local file unchanged.
		assertArrayEquals("keep".getBytes("UTF-8"), Files.readAllBytes(existing.toPath()));

		File local = new File(tmp.getRoot(), "miss/m.bin");
		assertFalse(client.downloadFile(local.getPath(), "m.bin", "out"));
		assertFalse(local.exists());
	}

	@Test
	public void deleteFailsForMissingFileAndNonEmptyFolder() throws Exception {
		// The parent folder del/full still holds f.txt, so it is not empty. In the stub,
		// File.delete cannot remove it and the server answers "0", while for the missing gone.txt
		// it answers "-1".
		File full = stored("del/full/f.txt", "f".getBytes("UTF-8")).getParentFile();
		assertFalse(client.deleteFile("gone.txt", "del"));
		assertFalse(client.deleteFile("full", "del"));
		assertTrue(full.exists());
	}
}
