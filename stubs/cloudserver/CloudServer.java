/*
 * Stand-in for the cloud server that McldCallGetPic asks for pictures, which can't be had. It
 * binds 127.0.0.1 and answers GET /ccm/ccm_pic_get.js from the pictures in one folder:
 * "<token>.jpg", or "<sess.sn>.jpg" for the "xxxxxxxxxx" token of a device's latest snapshot.
 * flag 0 answers with the JPEG (404 when missing); flag 1 with the JSONP text
 * callback({"data":{"frame":"<base64>"}}), the picture encoded as one H.264 I-frame with jcodec
 * (callback({"data":{}}) when missing).
 * Run on its own: java cloudserver.CloudServer <folder> <port>
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.scale.ColorUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class CloudServer {
	private final HttpServer mServer;
	private final File mFolder;

	/** Serves the pictures of folder on 127.0.0.1:port (0 for any free port). */
	public CloudServer(File folder, int port) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/ccm/ccm_pic_get.js", this::picGet);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void picGet(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String token = String.valueOf(query.get("token"));
		String name = token.contains("xxxxxxxxxx") ? query.get("sess.sn") : token;
		File picture = new File(mFolder, name + ".jpg");
		int status = 200;
		byte[] body;
		if ("1".equals(query.get("flag"))) {
			String data = picture.isFile() ? "{\"frame\":\"" + encodeFrame(picture) + "\"}" : "{}";
			body = ("callback({\"data\":" + data + "})").getBytes(StandardCharsets.UTF_8);
		} else if (picture.isFile()) {
			body = Files.readAllBytes(picture.toPath());
		} else {
			status = 404;
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The picture as the base64 text of one H.264 Annex-B I-frame, cut to even sides. */
	static String encodeFrame(File picture) throws IOException {
		BufferedImage image = ImageIO.read(picture);
		int width = image.getWidth() & ~1;
		int height = image.getHeight() & ~1;
		int paddedWidth = (width + 15) & ~15;
		int paddedHeight = (height + 15) & ~15;
		Picture rgb = Picture.create(paddedWidth, paddedHeight, ColorSpace.RGB);
		byte[] samples = rgb.getPlaneData(0);
		for (int y = 0; y < paddedHeight; y++) {
			for (int x = 0; x < paddedWidth; x++) {
				int pixel = image.getRGB(Math.min(x, width - 1), Math.min(y, height - 1));
				int i = 3 * (y * paddedWidth + x);
				// jcodec keeps 8-bit samples as signed bytes, value - 128
				samples[i] = (byte) (((pixel >> 16) & 0xff) - 128);
				samples[i + 1] = (byte) (((pixel >> 8) & 0xff) - 128);
				samples[i + 2] = (byte) ((pixel & 0xff) - 128);
			}
		}
		Picture yuv = Picture.createCropped(paddedWidth, paddedHeight, ColorSpace.YUV420J,
				new Rect(0, 0, width, height));
		ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
		H264Encoder encoder = H264Encoder.createH264Encoder();
		ByteBuffer frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv)))
				.getData();
		byte[] bytes = new byte[frame.remaining()];
		frame.get(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static void main(String[] args) throws IOException {
		CloudServer server = new CloudServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("cloud server stand-in on 127.0.0.1:" + server.getPort());
	}
}
