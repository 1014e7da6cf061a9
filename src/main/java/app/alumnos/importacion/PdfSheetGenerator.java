/*
 * Renders text banners as image files: a title and subtitle, each drawn with a font scaled to four
 * times its given size, next to an optional picture. One constructor takes a ready BufferedImage
 * with explicit dimensions; the other takes an Image and sizes it through layoutImage, which
 * clears the buffer. getWarnings measures the texts against the 2800x320 banner so callers can
 * check fit before writeBannerImage draws a JPEG to the file name; writeCompactImage instead draws
 * a fixed 645x70 image in the configured file type. Image dimensions are clamped to 400x320 by
 * their setters.
 */
package app.alumnos.importacion;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import lombok.Getter;
import lombok.Setter;

public class PdfSheetGenerator {

	/**
	 * Multiplier applied by the font setters, so a 32-point font becomes 128 points.
	 */
	private static final int FONT_SCALE = 4;
	/**
	 * Upper bounds for the drawn picture; setImageWidth and setImageHeight clamp to them.
	 */
	private static final int MAX_IMAGE_HEIGHT = 320;
	private static final int MAX_IMAGE_WIDTH = 400;

	/**
	 * Banner canvas size used by writeBannerImage and by the fit checks in getWarnings.
	 */
	public static final int BANNER_HEIGHT = 320;
	public static final int BANNER_WIDTH = 2800;

	@Getter
	@Setter
	private String fileName;
	@Getter
	@Setter
	private String fileType;
	@Getter
	private String title;
	@Getter
	private String subtitle = "";
	@Getter
	private Font titleFont;
	@Getter
	private Font subtitleFont;

	/** {@code true} if the title on banner images should be centered */
	@Getter
	@Setter
	private boolean centerTitle;
	/** {@code true} if the subtitle on banner images should be centered */
	@Getter
	@Setter
	private boolean centerSubtitle;

	@Getter
	@Setter
	private BufferedImage imgBuffer = null;
	/**
	 * Set through setImage, which also recomputes imageWidth and imageHeight; writeBannerImage
	 * prefers it over imgBuffer.
	 */
	@Getter
	private Image image = null;

	@Getter
	private int imageWidth = MAX_IMAGE_WIDTH;
	@Getter
	private int imageHeight = MAX_IMAGE_HEIGHT;

	/**
	 * Leaves centerTitle and centerSubtitle false, so banner text starts 50 pixels right of the
	 * picture; image stays null, so writeBannerImage draws imgBuffer at the top-left corner.
	 */
	public PdfSheetGenerator(final String fileName, final String fileType, final String title, final String subtitle, final Font titleFont,
			final Font subtitleFont, final BufferedImage imgBuffer, final int imgWidth, final int imgHeight) {
		setFileName(fileName);
		setFileType(fileType);
		setTitle(title);
		setSubtitle(subtitle);
		setTitleFont(titleFont);
		setSubtitleFont(subtitleFont);

		setImgBuffer(imgBuffer);
		setImageWidth(imgWidth);
		setImageHeight(imgHeight);
	}

	/**
	 * Leaves fileType null, which writeBannerImage never reads since it always writes JPEG.
	 */
	public PdfSheetGenerator(final String fileName, final String title, final String subtitle, final Font titleFont,
			final Font subtitleFont, final boolean centerTitle, final boolean centerSubtitle, final Image image) {
		setFileName(fileName);
		setTitle(title);
		setSubtitle(subtitle);
		setTitleFont(titleFont);
		setSubtitleFont(subtitleFont);

		setCenterTitle(centerTitle);
		setCenterSubtitle(centerSubtitle);

		setImage(image);
	}

	public void setTitle(final String title) {
		// Null or empty text becomes a single space, so measuring and drawing always get a
		// non-empty string.
		this.title = title != null && !"".equals(title) ? title : " ";
	}

	public void setSubtitle(final String subtitle) {
		this.subtitle = subtitle != null && !"".equals(subtitle) ? subtitle : " ";
	}

	public void setTitleFont(final Font font) {
		// A null font throws NullPointerException here; a 16-point font yields a 64-point derived
		// font.
		this.titleFont = font.deriveFont(new Float(FONT_SCALE * font.getSize()));
	}

	public void setSubtitleFont(final Font font) {
		this.subtitleFont = font.deriveFont(new Float(FONT_SCALE * font.getSize()));
	}

	public void setImage(final Image image) {
		this.image = image;
		layoutImage(image);
	}

	/**
	 * Computes the size of the given image with regards to {@value #MAX_IMAGE_WIDTH}x
	 * {@value #MAX_IMAGE_HEIGHT}
	 *
	 * @param image
	 *            The image to resize
	 */
	public void layoutImage(final Image image) {
		// Any buffer set before is dropped, so afterwards writeBannerImage draws only the Image
		// and writeCompactImage draws no picture.
		setImgBuffer(null);

		// If the image does not exist, do not use it, but
		// set the size respectively
		if (image == null) {
			setImageHeight(0);
			setImageWidth(0);
		} else {

			Rectangle newSize = MiscBase.scaleDimension(new Rectangle(image.getWidth(null), image.getHeight(null)),
					MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);

			// Only images smaller than 400x320 on both sides are enlarged: the width is raised to
			// 400 with the height kept proportional, and if that overshoots 320 the height is
			// pinned to 320 instead. For a 100x90 source whose scaled width is under 400, the
			// first step gives 400x360 and the second 355x320, using integer division.
			if (image.getWidth(null) < MAX_IMAGE_WIDTH && image.getHeight(null) < MAX_IMAGE_HEIGHT) {
				// Enlarge small images to fill the available area
				if (newSize.width < MAX_IMAGE_WIDTH) {
					newSize = new Rectangle(MAX_IMAGE_WIDTH, MAX_IMAGE_WIDTH * image.getHeight(null) / image.getWidth(null));
				}
				if (newSize.height > MAX_IMAGE_HEIGHT) {
					newSize = new Rectangle(MAX_IMAGE_HEIGHT * image.getWidth(null) / image.getHeight(null), MAX_IMAGE_HEIGHT);
				}
			}

			setImgBuffer(null);
			setImageWidth(newSize.width);
			setImageHeight(newSize.height);
		}
	}

	/**
	 * Widths above 400 are cut to 400 without touching the height; smaller or negative values are
	 * kept as given.
	 */
	public void setImageWidth(final int imgWidth) {
		this.imageWidth = imgWidth;
		if (imgWidth > MAX_IMAGE_WIDTH) {
			this.imageWidth = MAX_IMAGE_WIDTH;
		}
	}

	public void setImageHeight(int imgHeight) {
		this.imageHeight = imgHeight;
		if (imgHeight > MAX_IMAGE_HEIGHT) {
			this.imageHeight = MAX_IMAGE_HEIGHT;
		}
	}

	/**
	 * Measures the size of the given text under the provided font.
	 *
	 * @param texto
	 *            The text to measure
	 * @param fuente
	 *            The font to use for the measurement
	 *
	 * @return The text's measures
	 */
	private static Rectangle measureText(final String texto, final Font fuente) {
		// Identity transform with antialiasing and fractional metrics; getBounds then rounds the
		// float bounds outward to whole pixels.
		final FontRenderContext frc = new FontRenderContext(null, true, true);

		final Rectangle2D bounds = fuente.getStringBounds(texto, frc);

		return bounds.getBounds();
	}

	/**
	 * Measures the incoming title and subtitle and verifies they aren't too big to
	 * fit in the banner image
	 *
	 * @return A list with the errors
	 */
	public List<String> getWarnings() {
		final List<String> errors = new ArrayList<>();

		final Rectangle boundsTitulo = measureText(this.getTitle(), this.getTitleFont());
		final Rectangle boundsSubtitulo = measureText(this.getSubtitle(), this.getSubtitleFont());

		// Each line shares the banner width with the picture: a 2500-pixel title beside a
		// 400-pixel image totals 2900 and exceeds 2800. An empty list means everything fits.
		if (boundsTitulo.width + this.imageWidth > BANNER_WIDTH) {
			errors.add(Misc.getBundle("Font2Img.anchoTitulo"));
		}
		if (boundsSubtitulo.width + this.imageWidth > BANNER_WIDTH) {
			errors.add(Misc.getBundle("Font2Img.anchoSubtitulo"));
		}
		// The two lines are stacked, so their heights are added against the 320-pixel banner
		// height.
		if (boundsTitulo.height + boundsSubtitulo.height > BANNER_HEIGHT) {
			errors.add(Misc.getBundle("Font2Img.altoTexto"));
		}
		return errors;
	}

	/**
	 * Creates a new image from the available data with title, subtitle, and image
	 *
	 * @return the generated file
	 */
	public File writeCompactImage() throws IOException {

		final FontRenderContext frc = new FontRenderContext(null, true, true);
		final Rectangle2D boundsTitulo = this.getTitleFont().getStringBounds(this.getTitle(), frc);
		int x = (int) boundsTitulo.getWidth();
		final Rectangle2D boundsSubtitulo = this.getSubtitleFont().getStringBounds(this.getSubtitle(), frc);
		final int xSub = (int) boundsSubtitulo.getWidth();
		// x keeps the wider of the two text widths.
		x = (xSub > x) ? xSub : x;

		final BufferedImage res = new BufferedImage(645, 70, BufferedImage.TYPE_INT_RGB);

		final Graphics2D g = res.createGraphics();

		g.setColor(Color.white);
		g.fillRect(0, 0, 645, 70);

		if (this.imgBuffer != null) {
			// Only imgBuffer is drawn here, at the top-left corner with the stored size.
			g.drawImage(this.imgBuffer, 0, 0, this.imageWidth, this.imageHeight, null);
		}

		g.setColor(Color.black);

		g.setFont(this.getTitleFont());
		// The negated Y of the string bounds is the ascent, so the title baseline sits just low
		// enough for its tallest glyphs to reach the top edge; the horizontal offset uses the
		// wider line's width within 645 pixels.
		g.drawString(this.getTitle(), (float) boundsTitulo.getX() + (645 - x) / 2, (float) -boundsTitulo.getY());

		g.setColor(Color.black);

		g.setFont(this.getSubtitleFont());
		// The subtitle baseline is its own ascent plus the title ascent plus one pixel, placing it
		// directly under the title.
		g.drawString(this.getSubtitle(), (float) boundsTitulo.getX() + (645 - xSub) / 2,
				(float) (-boundsSubtitulo.getY() - 1.0 - boundsTitulo.getY()));

		g.dispose();

		// The file type is appended as an extension, adding a dot only when it lacks one; an empty
		// file type throws StringIndexOutOfBoundsException at charAt(0).
		final File fichero = new File(getFileName() + (getFileType().charAt(0) == '.' ? this.getFileType() : "." + this.getFileType()));
		ImageIO.write(res, this.getFileType(), fichero);

		return fichero;
	}

	/**
	 * Creates a JPEG horizontal banner image
	 *
	 * @return the generated JPEG file
	 */
	public File writeBannerImage() throws IOException {

		final Rectangle boundsTitulo = measureText(this.getTitle(), this.getTitleFont());
		final Rectangle boundsSubtitulo = measureText(this.getSubtitle(), this.getSubtitleFont());

		final BufferedImage res = new BufferedImage(BANNER_WIDTH, BANNER_HEIGHT, BufferedImage.TYPE_INT_RGB);

		final Graphics2D g = res.createGraphics();

		g.setColor(Color.WHITE);
		g.fillRect(0, 0, BANNER_WIDTH, BANNER_HEIGHT);

		// copiar imágenes en su lugar
		if (image != null) {
			// The Image is centered vertically in the 320-pixel banner, so a 200-pixel-high
			// picture starts at y=60.
			g.drawImage(image, 0, (BANNER_HEIGHT - imageHeight) / 2, imageWidth, imageHeight, null);
		} else if (imgBuffer != null) {
			g.drawImage(imgBuffer, 0, 0, imageWidth, imageHeight, null);
		}

		g.setColor(Color.black);
		g.setFont(this.getTitleFont());
		// Centered text sits midway in the space right of the picture: with imageWidth 400 and a
		// 1200-pixel title, x=(400+2800-1200)/2=1000. The baseline is the title's measured height
		// rather than its ascent.
		g.drawString(this.getTitle(), (this.centerTitle) ? (float) ((imageWidth + BANNER_WIDTH - boundsTitulo.width) / 2) : imageWidth + 50,
				boundsTitulo.height);

		g.setColor(Color.black);
		g.setFont(this.getSubtitleFont());
		// The subtitle baseline is one pixel below the title's height plus the subtitle's own
		// height.
		g.drawString(this.getSubtitle(), this.centerSubtitle ? (float) ((imageWidth + BANNER_WIDTH - boundsSubtitulo.width) / 2) : imageWidth + 50,
				boundsSubtitulo.height + 1 + boundsTitulo.height);

		g.dispose();

		// The name is used as given, with no extension added, and the file is deleted when the JVM
		// exits, so callers must copy or read it before then.
		final File fichero = new File(this.getFileName());
		fichero.deleteOnExit();
		ImageIO.write(res, "jpg", fichero);

		return fichero;
	}

	public static void main(final String[] args) throws IOException {
		// Builds a banner with a 100x70 picture and 128- and 64-point Arial fonts, since the font
		// setters scale by four.
		final PdfSheetGenerator f = new PdfSheetGenerator("ImageArial", "bmp", "Mi texto 1", "Texto 2",
				new Font("Arial", Font.PLAIN, 32), new Font("Arial", Font.PLAIN, 16),
				ImageIO.read(new File("resources/img/TCap.png")), 100, 70);
		// el banner se borra al salir: se guarda en el formato pedido (ImageArial.bmp)
		ImageIO.write(ImageIO.read(f.writeBannerImage()), f.getFileType(), new File(f.getFileName() + "." + f.getFileType()));
	}
}
