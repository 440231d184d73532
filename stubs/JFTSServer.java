/*
 * Stand-in for the JFTS file server, which is not part of this code base. It answers the requests
 * that com.hx.jfts.JFTSClient sends, one request a connection, on this machine only, and keeps the
 * files for real under a storage folder.
 *
 * Run: java -cp target/classes stubs/JFTSServer.java [PORT] [STORE_DIR]
 * (the port defaults to jfts.port of the configure bundle, the folder to jfts-store)
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ResourceBundle;

public class JFTSServer implements Runnable {

	private static final int f_download_file = 0xff0001;
	private static final int f_upload = 0xff0007;
	private static final int f_delete_file = 0xff0005;
	private static final int f_check_exists = 0xff0006;

	private final ServerSocket server;
	private final File store;

	public JFTSServer(int port, File store) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.store = store;
		store.mkdirs();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket);
			} catch (IOException e) {
				if (!server.isClosed()) {
					System.err.println("request failed: " + e);
				}
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		int flag = in.readInt();
		byte[] path = new byte[in.readInt()];
		long length = flag == f_upload ? in.readLong() : 0;
		in.readFully(path);
		File file = new File(store, new String(path, "UTF-8"));
		switch (flag) {
		case f_upload:
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream fos = new FileOutputStream(file)) {
				byte[] b = new byte[10240];
				for (long left = length; left > 0;) {
					int len = in.read(b, 0, (int) Math.min(b.length, left));
					if (len < 0) {
						throw new IOException("upload ended after " + (length - left) + " of " + length + " bytes");
					}
					fos.write(b, 0, len);
					left -= len;
				}
			}
			message(out, file.getName());
			break;
		case f_download_file:
			out.writeLong(file.isFile() ? file.length() : 0);
			if (file.isFile()) {
				Files.copy(file.toPath(), out);
			}
			break;
		case f_delete_file:
			message(out, !file.exists() ? "-1" : file.delete() ? "1" : "0");
			break;
		case f_check_exists:
			message(out, file.exists() ? "1" : "0");
			break;
		default:
			throw new IOException("unknown flag " + Integer.toHexString(flag));
		}
		out.flush();
	}

	private static void message(DataOutputStream out, String msg) throws IOException {
		byte[] b = msg.getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: Integer.parseInt(ResourceBundle.getBundle("configure").getString("jfts.port"));
		File store = new File(args.length > 1 ? args[1] : "jfts-store");
		JFTSServer server = new JFTSServer(port, store);
		System.out.println("JFTS stand-in on localhost:" + server.getPort() + ", files in " + store.getAbsolutePath());
		server.run();
	}
}
