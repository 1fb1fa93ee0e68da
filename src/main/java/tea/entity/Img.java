/*
 * Loads an image on construction and sets width and height to its own size. Callers then set width
 * and height as a bounding box and rotate in degrees, and start writes a rotated copy that fits
 * that box. The scale is capped at 1, so images shrink but never grow. The format comes from the
 * target's extension: png and gif keep transparency, and others get a white background.
 */
package tea.entity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片缩放、旋转：按比例缩至 width x height 之内，转 rotate 度(负数为逆时针)
 */
public class Img {
	BufferedImage image;
	public int width, height, rotate;

	public Img(File file) throws IOException {
		image = ImageIO.read(file);
		if (image == null) {
			throw new IOException("不是图片：" + file);
		}
		width = image.getWidth();
		height = image.getHeight();
	}

	public void start(String path) throws IOException {
		start(new File(path));
	}

	public void start(File file) throws IOException {
		double a = Math.toRadians(rotate), sin = Math.abs(Math.sin(a)), cos = Math.abs(Math.cos(a));
		int w = image.getWidth(), h = image.getHeight();
		double rw = w * cos + h * sin, rh = w * sin + h * cos; // 旋转后的外框
		// Example: a 400x300 image turned 90 degrees has a 300x400 frame, so a 200x200 box gives
		// scale min(1, 0.667, 0.5) = 0.5 and a 150x200 output.
		double scale = Math.min(1, Math.min(width / rw, height / rh));
		String type = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
		boolean alpha = "png".equals(type) || "gif".equals(type);
		BufferedImage out = new BufferedImage(Math.max(1, (int) Math.round(rw * scale)), Math.max(1, (int) Math.round(rh * scale)),
				alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		if (!alpha) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, out.getWidth(), out.getHeight());
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// Move to the centre, then rotate, then scale, then draw the image centred on the origin,
		// so the rotated frame fills the output exactly.
		g.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
		g.rotate(a);
		g.scale(scale, scale);
		g.drawImage(image, -w / 2, -h / 2, null);
		g.dispose();
		file.getAbsoluteFile().getParentFile().mkdirs();
		if (!ImageIO.write(out, type, file)) {
			throw new IOException("不支持的图片格式：" + type);
		}
	}
}
