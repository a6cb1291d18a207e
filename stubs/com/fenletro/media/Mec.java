/*
 * Stand-in for the maker's media codec, which can't be had. h264ToJpg does the real work with the
 * pure-Java H.264 codec of org.jcodec: it decodes one Annex-B access unit (SPS, PPS, IDR) and
 * writes the picture as JPEG.
 */
package com.fenletro.media;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;

import javax.imageio.ImageIO;

public class Mec {

	/**
	 * Decodes frame, the base64 text of one H.264 access unit, and writes it into out as JPEG.
	 * Returns the JPEG's length, or -1 when the frame does not decode or the JPEG does not fit.
	 */
	public int h264ToJpg(String frame, byte[] out) {
		try {
			ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(frame.trim()));
			H264Decoder decoder = new H264Decoder();
			Size size = decoder.getCodecMeta(data.duplicate()).getSize();
			Picture buffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15,
					ColorSpace.YUV420J);
			Picture yuv = decoder.decodeFrame(data, buffer.getData());
			if (yuv == null) {
				return -1;
			}
			Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(ColorSpace.YUV420J, ColorSpace.RGB).transform(yuv, rgb);
			int width = yuv.getCroppedWidth();
			int height = yuv.getCroppedHeight();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			byte[] samples = rgb.getPlaneData(0);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = 3 * (y * rgb.getWidth() + x);
					// jcodec keeps 8-bit samples as signed bytes, value - 128
					image.setRGB(x, y, ((samples[i] + 128) << 16) | ((samples[i + 1] + 128) << 8)
							| (samples[i + 2] + 128));
				}
			}
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			if (jpeg.size() > out.length) {
				return -1;
			}
			System.arraycopy(jpeg.toByteArray(), 0, out, 0, jpeg.size());
			return jpeg.size();
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}
}
