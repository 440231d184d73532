/*
 * Client for a file-transfer server over plain TCP. Each public operation opens a fresh socket,
 * sends one binary header naming the remote path relativePath + "/" + fileName, reads one reply,
 * and closes the socket. The header is a 4-byte big-endian operation code from CFlags, a 4-byte
 * length of the UTF-8 path, an 8-byte file length for uploads only, then the path bytes. Uploads
 * then stream the file and expect the file name echoed back; downloads expect an 8-byte length
 * followed by exactly that many bytes; delete and exists expect a short text reply. Public
 * operations report failures as false and swallow exceptions.
 */
package com.hx.jfts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ResourceBundle;

public class JFTSClient {

	private String host;
	private int port;

	/**
	 * Reads jfts.host and jfts.port from the configure bundle, so a missing key or a non-numeric
	 * port throws here rather than on first use.
	 */
	public JFTSClient(){
		Config config = new Config();
		this.host = config.getKey(Config.JFTS_SERVER);
		this.port = Integer.parseInt(config.getKey(Config.JFTS_PORT));
	}

	public JFTSClient(String host , int port){
		this.host = host ;
		this.port = port ;
	}

	/**
	 * Returns true only when the server's reply equals fileName, ignoring case. A missing,
	 * directory or zero-length local file is rejected before any connection is made. With
	 * relativePath "docs" and fileName "a.txt", the remote path sent is "docs/a.txt".
	 */
	public boolean uploadFile(String localFile ,String fileName , String relativePath){
		try {
			File localF = new File(localFile);
			if(!localF.exists()){
				System.out.println("本地文件不存在："+localFile);
				return false;
			}
			if(!localF.isFile()){
				System.out.println("上传的路径为目录");
				return false;
			}
			if(localF.length()<1){
				System.out.println("本地文件为空文件");
				return false;
			}
			ConnectionHandler handler = ConnectionHandlerImpl.getInstance(host, port , CFlags.f_upload);
			if(!handler.open()){
				System.out.println("与服务器建立连接失败");
				return false;
			}
			String msg;
			try {
				// The 8-byte length goes in the header ahead of the raw file bytes, which follow
				// on the same stream with no further framing.
				handler.writeHeader(relativePath + "/" + fileName ,  localF.length());
				handler.writeFile(localF);
				msg = handler.readMessage();
			} finally {
				handler.close();
			}
			if(!msg.equalsIgnoreCase(fileName)){
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Refuses to overwrite an existing local file and creates missing parent directories first.
	 * readFile deletes the partial file if the transfer comes up short, overshoots or fails with
	 * an error.
	 */
	public boolean downloadFile(String localFile ,String fileName , String relativePath){
		try {
			File localF = new File(localFile);
			if(localF.exists() && localF.isFile()){
				System.out.println("本地文件已存在");
				return false;
			}
			localF.getAbsoluteFile().getParentFile().mkdirs();
			ConnectionHandler handler = ConnectionHandlerImpl.getInstance(host, port , CFlags.f_download_file);
			if(!handler.open()){
				System.out.println("与服务器建立连接失败");
				return false;
			}
			boolean result;
			try {
				handler.writeHeader(relativePath + "/" + fileName);
				result = handler.readFile(localF);
			} finally {
				handler.close();
			}
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Streams the remote file into the caller's stream. readFile closes ous when the transfer
	 * completes, comes up short or overshoots, but leaves it open when the server reports no file.
	 */
	public boolean downloadFile(OutputStream ous ,String fileName , String relativePath){
		try {
			ConnectionHandler handler = ConnectionHandlerImpl.getInstance(host, port , CFlags.f_download_file);
			if(!handler.open()){
				System.out.println("与服务器建立连接失败");
				return false;
			}
			boolean result;
			try {
				handler.writeHeader(relativePath + "/" + fileName);
				result = handler.readFile(ous);
			} finally {
				handler.close();
			}
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean deleteFile(String fileName, String relativePath){
		try {
			// There is no explicit open() here; writeHeader connects lazily through
			// getOutputStream.
			ConnectionHandler handler = ConnectionHandlerImpl.getInstance(host, port , CFlags.f_delete_file);
			String msg;
			try {
				handler.writeHeader(relativePath + "/" + fileName);
				msg = handler.readMessage();
			} finally {
				handler.close();
			}
			// Only "1" gives true. "0" is reported as a failed delete, and any other reply as a
			// missing file.
			if("1".equalsIgnoreCase(msg)){
				return true;
			}else if("0".equalsIgnoreCase(msg)){
				System.out.println("文件删除失败");
			}else{
				System.out.println("文件不存在");
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Only the reply "1" counts as present; any other reply or any exception gives false.
	 */
	public boolean fileExists(String fileName , String relativePath){
		try {
			ConnectionHandler handler = ConnectionHandlerImpl.getInstance(host, port , CFlags.f_check_exists);
			String msg;
			try {
				handler.writeHeader(relativePath + "/" + fileName);
				msg = handler.readMessage();
			} finally {
				handler.close();
			}
			if("1".equalsIgnoreCase(msg)){
				return true;
			}else{
				System.out.println("文件不存在");
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * One instance wraps one socket for a single header, body and reply exchange, then is closed.
	 * The class is abstract, so getInstance returns an anonymous subclass. flag is the operation
	 * code stamped into every header it writes.
	 */
	private static abstract class ConnectionHandlerImpl implements ConnectionHandler{

		private String host = null;
		private int port = 0;
		private Socket socket = null;
		protected int flag = 0 ;
		private InputStream ins = null;
		private OutputStream ous = null;
		private boolean isOpen = false;
		/**
		 * Chunk size in bytes for every socket and file read or write.
		 */
		private static final int pack_size = 10240;

		private ConnectionHandlerImpl(String host , int port , int flag){
			this.flag = flag;
			this.host = host;
			this.port = port ;
		}

		public static ConnectionHandler getInstance(String host , int port, int flag){
			return new ConnectionHandlerImpl(host , port , flag){};
		}

		@Override
		public boolean open() throws Exception {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port));
			ous = socket.getOutputStream();
			ins = socket.getInputStream();
			isOpen = true;
			return true;
		}

		/**
		 * Opens the socket on first use, so callers may skip open(); ins and ous stay null until
		 * then.
		 */
		protected InputStream getInputStream() throws Exception{
			if(!isOpen){
				open();
			}
			return ins;
		}

		protected OutputStream getOutputStream() throws Exception{
			if(!isOpen){
				open();
			}
			return ous;
		}

		@Override
		public void close() throws Exception{
			if(socket!=null){
				socket.close();
			}
		}

		/**
		 * Builds the flag, the path length and the UTF-8 path. For the path "docs/a.txt" this is 4
		 * + 4 + 10 = 18 bytes.
		 */
		protected final byte[] getHeader(String header) throws Exception{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(ByteIO.toBytes(flag));
			byte[] hbytes = header.getBytes(CFlags.Encoding.UTF_8);
			baos.write(ByteIO.toBytes(hbytes.length));
			baos.write(hbytes);
			baos.close();
			return baos.toByteArray();
		}

		/**
		 * Uses the same layout with the 8-byte file length placed between the path length and the
		 * path bytes, so "docs/a.txt" gives 4 + 4 + 8 + 10 = 26 bytes.
		 */
		protected final byte[] getHeader(String header,long fileLength) throws Exception{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(ByteIO.toBytes(flag));
			byte[] hbytes = header.getBytes(CFlags.Encoding.UTF_8);
			baos.write(ByteIO.toBytes(hbytes.length));
			baos.write(ByteIO.toBytes(fileLength));
			baos.write(hbytes);
			baos.close();
			return baos.toByteArray();
		}

		@Override
		public void writeFile(File file) throws Exception {
			InputStream fis = new FileInputStream(file);
			try {
				OutputStream ous = getOutputStream();
				byte[] b = new byte[pack_size];
				int len = 0 ;
				while ((len = fis.read(b))>0) {
					ous.write(b, 0, len);
				}
			} finally {
				fis.close();
			}
		}
  
		@Override
		public final void writeHeader(String header) throws Exception{
			getOutputStream().write(getHeader(header));
		}

		@Override
		public final void writeHeader(String header, long fileLength) throws Exception {
			getOutputStream().write(getHeader(header,fileLength));
		}

		@Override
		public boolean readFile(File file) throws Exception {
			long contentLength = -1 ;
			InputStream ins = socket.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteBuffer byteBuffer = null ;
			byte[] b = new byte[pack_size];
			int len = 0 ;
			// the response starts with an 8-byte content length
			while ((len = ins.read(b))>0) {
				baos.write(b, 0, len);
				if(baos.size() < 8) continue;
				byteBuffer = ByteBuffer.wrap(baos.toByteArray());
				contentLength = byteBuffer.getLong();
				baos.close();
				baos = null ;
				break;
			}
			if(contentLength<1){
				socket.close();
				System.err.println("文件不存在.");
				return false;
			}
			
			long received = 0;
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				// Those leftover body bytes are counted and written before the loop reads more.
				received += byteBuffer.remaining();
				FileChannel channel = raf.getChannel();
				channel.write(byteBuffer);
				while ((len = ins.read(b))>0) {
					// Each chunk falls into one of three cases: still short of the total, landing
					// exactly on it (stop), or overshooting it (abort). With contentLength 25000
					// and 2000 leftover bytes, chunks of 10240 bring received to 12240 and then
					// 22480, and a final chunk of 2520 ends the transfer.
					if(received + len < contentLength ){
						received += len;
						channel.write(ByteBuffer.wrap(b, 0, len));
					}else if(received + len == contentLength){
						channel.write(ByteBuffer.wrap(b, 0, len));
						received = contentLength;
						break;
					}else{
						socket.close();
						raf.close();
						file.delete();
						return false;
					}
				}
			} catch (Exception e) {
				raf.close();
				file.delete();
				throw e;
			}
			if(received == contentLength ){
				raf.close();
				raf = null ;
				socket.close();
				return true ;
			}
			socket.close();
			raf.close();
			raf = null;
			if(file.exists()){
				file.delete();
			}
			return false;
		}

		@Override
		public boolean readFile(OutputStream ous) throws Exception {
			long contentLength = -1 ;
			InputStream ins = socket.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteBuffer byteBuffer = null ;
			byte[] b = new byte[pack_size];
			int len = 0 ;
			// the response starts with an 8-byte content length
			while ((len = ins.read(b))>0) {
				baos.write(b, 0, len);
				if(baos.size() < 8) continue;
				byteBuffer = ByteBuffer.wrap(baos.toByteArray());
				contentLength = byteBuffer.getLong();
				baos.close();
				baos = null ;
				break;
			}
			if(contentLength<1){
				socket.close();
				System.err.println("文件不存在.");
				return false;
			}
			
			long received = 0;
			// Leftover body bytes from the length read are copied out of byteBuffer first, as in
			// readFile(File).
			int remaining = byteBuffer.remaining();
			if (remaining > 0) {
				received += remaining;
				byte[] rem = new byte[remaining];
				byteBuffer.get(rem, 0, remaining);
				ous.write(rem);
			}
			while ((len = ins.read(b))>0) {
				if(received + len < contentLength ){
					received += len;
					ous.write(b, 0, len);
				}else if(received + len == contentLength){
					ous.write(b, 0, len);
					received = contentLength;
					break;
				}else{
					socket.close();
					ous.close();
					return false;
				}
			}
			if(received == contentLength ){
				ous.close();
				socket.close();
				return true ;
			}
			socket.close();
			ous.close();
			return false;
		}

		@Override
		public String readMessage() throws Exception {
			InputStream ins = getInputStream();
			byte[] b = new byte[pack_size];
			int len = 0 ;
			int resLen = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// the first 4 bytes carry the message length
			while ((len = ins.read(b))>0) {
				baos.write(b, 0, len);
				if(resLen>0){
					if(baos.size() > resLen) break;
				}else{
					// Once 4 bytes have arrived, the length is taken from them and baos restarts
					// with only the bytes that follow the prefix.
					if(baos.size() < 4) continue;
					byte[] resb = baos.toByteArray();
					resLen = ByteIO.readInt(resb);
					baos = new ByteArrayOutputStream();
					baos.write(resb, 4, resb.length - 4);
					if(baos.size() > resLen) break;
				}
			}
			ins.close();
			baos.close();
			return new String(baos.toByteArray(),CFlags.Encoding.UTF_8);
		}
	}

	public interface ConnectionHandler{

		public boolean open() throws Exception;

		public void writeHeader(String header) throws Exception;

		public void writeHeader(String header,long fileLength) throws Exception;

		public void writeFile(File file) throws Exception;

		public String readMessage() throws Exception;

		public boolean readFile(File file) throws Exception;

		public boolean readFile(OutputStream ous) throws Exception;

		public void close() throws Exception;

	}

	private static class ByteIO{
		/**
		 * 整形数转换为byte数组
		 */
		public static byte[] toBytes(int val){
			// Big-endian, most significant byte first, so 258 becomes 0, 0, 1, 2.
			byte[] bytes = new byte[4];
			bytes[0] = (byte)(val>>>24);
			bytes[1] = (byte)(val>>>16);
			bytes[2] = (byte)(val>>>8);
			bytes[3] = (byte)(val>>>0);
			return bytes;
		}
		/**
		 * 长整型转换为byte数组
		 */
		public static byte[] toBytes(long val) {
			// Big-endian 8-byte form, matching the byte order of the ByteBuffer.getLong read of
			// the download length.
			byte[] bytes = new byte[8];
			bytes[0] = (byte)(val >>> 56);
		    bytes[1] = (byte)(val >>> 48);
		    bytes[2] = (byte)(val >>> 40);
		    bytes[3] = (byte)(val >>> 32);
		    bytes[4] = (byte)(val >>> 24);
		    bytes[5] = (byte)(val >>> 16);
		    bytes[6] = (byte)(val >>> 8);
		    bytes[7] = (byte)(val >>> 0);
			return bytes;
		}
		/**
		 * 读取byte[] 转化为整数
		 */
		public static int readInt(byte[] src, int start) {
		    int ch1;
		    int ch2;
		    int ch3;
		    int ch4;
		    int result = -1;
			// Each signed byte is mapped to 0..255 before shifting, so the bytes 0, 0, 1, 2 give
			// 258.
			ch1 = (src[start+0] < 0 ? (src[start+0]+256) : src[start+0]);
			ch2 = (src[start+1] < 0 ? (src[start+1]+256) : src[start+1]);
			ch3 = (src[start+2] < 0 ? (src[start+2]+256) : src[start+2]);
			ch4 = (src[start+3] < 0 ? (src[start+3]+256) : src[start+3]);
			if ((ch1 | ch2 | ch3 | ch4) >= 0) {
				result = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
			}
			return result;
		}
		
		/**
		 * byte[] 转化 整形
		 */
		public static int readInt(byte[] src){
			return readInt(src,0);
		}
	}

	private interface CFlags{

		public static final int f_download_file = 0xff0001;
		public static final int f_upload = 0xff0007;
		public static final int f_delete_file = 0xff0005;
		public static final int f_check_exists = 0xff0006;
		
		public interface Encoding{
			public static final String UTF_8 = "UTF-8";
		}
		
	}

	/**
	 * Prints the four header bytes of the upload code: 0, -1, 0, 7, since 0xff is the signed byte
	 * -1.
	 */
	public static void main(String[] args) {
		byte[] fbyte = ByteIO.toBytes(CFlags.f_upload);
		System.out.println(fbyte[0]);
		System.out.println(fbyte[1]);
		System.out.println(fbyte[2]);
		System.out.println(fbyte[3]);
	}
	
	
	/**
	 * This is an inner class, so it needs an enclosing JFTSClient. The configure bundle is loaded
	 * each time a Config is created, and a missing bundle throws at that point.
	 */
	public class Config{
		
		private ResourceBundle bundle = ResourceBundle.getBundle(JFTS_FILE);
		
		public static final String JFTS_FILE = "configure";
		public static final String JFTS_SERVER = "jfts.host";
		public static final String JFTS_PORT = "jfts.port";
		public static final String JFTS_ENCODING = "jfts.encoding";
		
		public String getServer(){
			return getKey(JFTS_SERVER);
		}
		public int getServerPort(){
			return Integer.valueOf(getKey(JFTS_PORT));
		}
		public String getEncoding(){
			return getKey(JFTS_ENCODING);
		}
		
		public String getKey(String key){
			return bundle.getString(key);
		}
		
		
	}
}
