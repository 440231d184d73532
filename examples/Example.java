import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import com.hx.jfts.JFTSClient;

/**
 * Uses JFTSClient against the server named in configure.properties: uploads LOCAL_FILE into
 * REMOTE_DIR, downloads it back to a new local folder and into a stream, then deletes it.
 *
 * Run: java -cp target/classes examples/Example.java LOCAL_FILE REMOTE_DIR
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String name = new File(args[0]).getName();
		String remoteDir = args[1];
		JFTSClient client = new JFTSClient();
		System.out.println("upload: " + client.uploadFile(args[0], name, remoteDir));
		System.out.println("exists: " + client.fileExists(name, remoteDir));
		File copy = new File(Files.createTempDirectory("jfts").toFile(), name);
		System.out.println("download to " + copy + ": " + client.downloadFile(copy.getPath(), name, remoteDir));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		System.out.println("download into a stream: " + client.downloadFile(stream, name, remoteDir) + ", " + stream.size() + " bytes");
		System.out.println("delete: " + client.deleteFile(name, remoteDir));
		System.out.println("exists: " + client.fileExists(name, remoteDir));
	}
}
