package app.alumnos.importacion;

import app.exam2.ExamConfig;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.components.misc.Misc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import lombok.Setter;

/**
 * Envío de correos electrónicos por SMTP (javax.mail): mensajes a los alumnos y resultados de los exámenes.
 */
@Setter
public class MailSender {

	/** Puerto del proxy por omisión. */
	public static final String DEFAULT_PROXY_PORT = "8080"; //$NON-NLS-1$

	/** Asunto por omisión del correo de resultados. */
	public static final String DEFAULT_SUBJECT = "Resultado del examen"; //$NON-NLS-1$

	/**
	 * Cuerpo por omisión del correo de resultados. Marcas: {examen}, {nota}, {aciertos}, {fallos}, {blancos} y {modelo}.
	 */
	public static final String DEFAULT_BODY_TEMPLATE = "<p>Resultado del examen <b>{examen}</b> (modelo {modelo}):</p>" //$NON-NLS-1$
			+ "<table><tr><td>Nota</td><td class=\"nota\">{nota}</td></tr><tr><td>Aciertos</td><td>{aciertos}</td></tr>" //$NON-NLS-1$
			+ "<tr><td>Fallos</td><td>{fallos}</td></tr><tr><td>En blanco</td><td>{blancos}</td></tr></table>" //$NON-NLS-1$
			+ "<p>Se adjunta la hoja de respuestas corregida.</p>"; //$NON-NLS-1$

	/** Anchura máxima de la imagen de la hoja. */
	private static final int MAX_IMAGE_WIDTH = 1000;

	private String mailServer;
	private String smtpPort;
	private String smtpsPort;
	private boolean useSmtps;
	private boolean useTls;
	private boolean trustSmtp;
	private String proxyHost;
	private String proxyPort;
	private String user;
	private String password;
	private String fromAddress;
	private String fullName;

	/**
	 * Envía un correo con formato HTML.
	 *
	 * @param correos destinatarios (en copia oculta)
	 * @param asunto asunto
	 * @param mensaje cuerpo HTML
	 * @param acuseDeRecibo si se pide acuse de recibo
	 * @return {@code true} si se envía
	 */
	public boolean send(final List<String> correos, final String asunto, final String mensaje, final boolean acuseDeRecibo)
			throws AuthenticationFailedException {
		return sendPlainEmail(correos, asunto, mensaje, acuseDeRecibo);
	}

	/**
	 * Envía un correo con formato HTML.
	 *
	 * @param correos destinatarios (en copia oculta)
	 * @param asunto asunto
	 * @param mensaje cuerpo HTML
	 * @param acuseDeRecibo si se pide acuse de recibo
	 * @return {@code true} si se envía
	 */
	public boolean sendPlainEmail(final List<String> correos, final String asunto, final String mensaje, final boolean acuseDeRecibo)
			throws AuthenticationFailedException {
		try {
			final MimeMessage message = createMessage(correos, asunto, acuseDeRecibo);
			message.setContent(mensaje, "text/html; charset=UTF-8"); //$NON-NLS-1$
			transport(message);
			return true;
		} catch (AuthenticationFailedException e) {
			throw e;
		} catch (MessagingException | IOException e) {
			throw new InfrastructureException(translateError(e), e);
		}
	}

	public boolean sendExamResult(final String examen, final String correo, final byte[] logoBytes, final byte[] jpgBytes, final Boolean[][] resArray,
			final Boolean[][] plantilla, final Boolean[] invalidada, final String nota, final String aciertos, final String fallos, final String enBlanco,
			final Integer modelo, final boolean marcar) {
		return sendExamResult(examen, Arrays.asList(correo), logoBytes, jpgBytes, resArray, plantilla, invalidada, nota, aciertos, fallos, enBlanco, modelo,
				marcar);
	}

	/**
	 * Envía el resultado de un examen: cuerpo con la nota y la hoja corregida en PDF adjunta.
	 *
	 * @return {@code true} si se envía
	 */
	public boolean sendExamResult(final String examen, final List<String> correos, final byte[] logoBytes, final byte[] jpgBytes, final Boolean[][] resArray,
			final Boolean[][] plantilla, final Boolean[] invalidada, final String nota, final String aciertos, final String fallos, final String enBlanco,
			final Integer modelo, final boolean marcar) {
		try {
			final MimeMessage message = createMessage(correos, ExamConfig.getInstance().getSubject(), false);
			final Multipart related = new MimeMultipart("related"); //$NON-NLS-1$
			related.addBodyPart(createBodyPart(examen, nota, aciertos, fallos, enBlanco, modelo));
			related.addBodyPart(createCssPart());
			related.addBodyPart(createGifPart());
			if (logoBytes != null) {
				related.addBodyPart(createLogoPart(logoBytes));
			}
			final MimeBodyPart cuerpo = new MimeBodyPart();
			cuerpo.setContent(related);
			final MimeBodyPart adjunto = new MimeBodyPart();
			adjunto.attachFile(buildAttachedHtml(scaleImage(jpgBytes), resArray, plantilla, invalidada, marcar));
			adjunto.setFileName(Misc.getBundle("MailUtilities.nota", examen) + ".pdf"); //$NON-NLS-1$ //$NON-NLS-2$
			final Multipart mixed = new MimeMultipart();
			mixed.addBodyPart(cuerpo);
			mixed.addBodyPart(adjunto);
			message.setContent(mixed);
			transport(message);
			return true;
		} catch (Exception e) {
			throw new InfrastructureException(translateError(e), e);
		}
	}

	private MimeMessage createMessage(final List<String> correos, final String asunto, final boolean acuseDeRecibo)
			throws MessagingException, IOException {
		final Properties properties = new Properties();
		final String protocolo = useSmtps ? "smtps" : "smtp"; //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("mail.transport.protocol", protocolo); //$NON-NLS-1$
		properties.put("mail." + protocolo + ".host", mailServer); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("mail." + protocolo + ".port", useSmtps ? smtpsPort : smtpPort); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("mail." + protocolo + ".auth", String.valueOf(user != null && !user.isEmpty())); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("mail.smtp.starttls.enable", String.valueOf(useTls)); //$NON-NLS-1$
		properties.put("mail.smtp.starttls.required", String.valueOf(useTls)); //$NON-NLS-1$
		if (trustSmtp) {
			properties.put("mail." + protocolo + ".ssl.trust", mailServer); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (proxyHost != null && !proxyHost.isEmpty()) {
			properties.put("mail." + protocolo + ".proxy.host", proxyHost); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put("mail." + protocolo + ".proxy.port", proxyPort == null || proxyPort.isEmpty() ? DEFAULT_PROXY_PORT : proxyPort); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final MimeMessage message = new MimeMessage(Session.getInstance(properties));
		message.setFrom(fullName == null || fullName.isEmpty() ? new InternetAddress(fromAddress) : new InternetAddress(fromAddress, fullName, "UTF-8")); //$NON-NLS-1$
		for (final String correo : correos) {
			message.addRecipient(Message.RecipientType.BCC, new InternetAddress(correo));
		}
		message.setSubject(asunto, "UTF-8"); //$NON-NLS-1$
		message.setSentDate(new Date());
		if (acuseDeRecibo) {
			message.setHeader("Disposition-Notification-To", fromAddress); //$NON-NLS-1$
		}
		return message;
	}

	private void transport(final MimeMessage message) throws MessagingException {
		if (user != null && !user.isEmpty()) {
			Transport.send(message, user, password);
		} else {
			Transport.send(message);
		}
	}

	/**
	 * Cuerpo HTML del correo de resultados, con la plantilla configurada.
	 */
	protected BodyPart createBodyPart(final String examen, final String nota, final String aciertos, final String fallos, final String enBlanco,
			final Integer modelo) throws MessagingException {
		final String plantilla = ExamConfig.getInstance().getBody() == null ? DEFAULT_BODY_TEMPLATE : ExamConfig.getInstance().getBody();
		final String texto = plantilla.replace("{examen}", examen).replace("{nota}", nota).replace("{aciertos}", aciertos) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.replace("{fallos}", fallos).replace("{blancos}", enBlanco).replace("{modelo}", String.valueOf(modelo)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final MimeBodyPart part = new MimeBodyPart();
		part.setContent("<html><head><link rel=\"stylesheet\" href=\"cid:estilo\"></head><body><img src=\"cid:logo\" alt=\"\"><br>" //$NON-NLS-1$
				+ "<img src=\"cid:linea\" alt=\"\"><br>" + texto + "</body></html>", "text/html; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return part;
	}

	/** Hoja de estilos del cuerpo (Content-ID "estilo"). */
	protected BodyPart createCssPart() throws MessagingException {
		final MimeBodyPart part = new MimeBodyPart();
		part.setContent("body{font-family:Verdana,Arial,sans-serif;font-size:10pt} td{padding:2px 8px} .nota{font-weight:bold}", //$NON-NLS-1$
				"text/css; charset=UTF-8"); //$NON-NLS-1$
		part.setContentID("<estilo>"); //$NON-NLS-1$
		return part;
	}

	/** Línea de separación bajo el logotipo (GIF, Content-ID "linea"). */
	protected BodyPart createGifPart() throws MessagingException, IOException {
		final BufferedImage linea = new BufferedImage(400, 2, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = linea.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, 400, 2);
		g.dispose();
		final ByteArrayOutputStream salida = new ByteArrayOutputStream();
		ImageIO.write(linea, "gif", salida); //$NON-NLS-1$
		return imagePart(salida.toByteArray(), "image/gif", "<linea>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Logotipo del centro (Content-ID "logo"). */
	protected BodyPart createLogoPart(final byte[] logo) throws MessagingException {
		return imagePart(logo, "image/jpeg", "<logo>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private BodyPart imagePart(final byte[] bytes, final String tipo, final String id) throws MessagingException {
		final MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, tipo)));
		part.setContentID(id);
		part.setDisposition(BodyPart.INLINE);
		return part;
	}

	/**
	 * Reduce la imagen de la hoja a la anchura máxima.
	 *
	 * @param jpg imagen JPEG
	 * @return imagen JPEG reducida (la misma si ya cabe)
	 */
	protected byte[] scaleImage(final byte[] jpg) throws IOException {
		final BufferedImage imagen = jpg == null ? null : ImageIO.read(new ByteArrayInputStream(jpg));
		if (imagen == null || imagen.getWidth() <= MAX_IMAGE_WIDTH) {
			return jpg;
		}
		final int alto = imagen.getHeight() * MAX_IMAGE_WIDTH / imagen.getWidth();
		final BufferedImage reducida = new BufferedImage(MAX_IMAGE_WIDTH, alto, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = reducida.createGraphics();
		g.drawImage(imagen.getScaledInstance(MAX_IMAGE_WIDTH, alto, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		final ByteArrayOutputStream salida = new ByteArrayOutputStream();
		ImageIO.write(reducida, "jpg", salida); //$NON-NLS-1$
		return salida.toByteArray();
	}

	/**
	 * Documento PDF adjunto: tabla de respuestas (marcadas por el alumno, correctas y anuladas) e imagen de la hoja.
	 *
	 * @param jpg imagen de la hoja (puede ser nula)
	 * @param resArray respuestas marcadas [pregunta][opción]
	 * @param plantilla respuestas correctas [pregunta][opción]
	 * @param invalidada preguntas anuladas
	 * @param marcar si se colorean las respuestas correctas e incorrectas
	 * @return fichero temporal
	 */
	protected File buildAttachedHtml(final byte[] jpg, final Boolean[][] resArray, final Boolean[][] plantilla, final Boolean[] invalidada,
			final boolean marcar) throws Exception {
		final File fichero = File.createTempFile("resultado", ".pdf"); //$NON-NLS-1$ //$NON-NLS-2$
		fichero.deleteOnExit();
		final Document documento = new Document(PageSize.A4);
		try (FileOutputStream salida = new FileOutputStream(fichero)) {
			PdfWriter.getInstance(documento, salida);
			documento.open();
			final int opciones = resArray.length == 0 ? 0 : resArray[0].length;
			final PdfPTable tabla = new PdfPTable(opciones + 1);
			tabla.addCell(""); //$NON-NLS-1$
			for (int j = 0; j < opciones; j++) {
				tabla.addCell(String.valueOf((char) ('A' + j)));
			}
			for (int i = 0; i < resArray.length; i++) {
				final boolean anulada = invalidada != null && i < invalidada.length && Boolean.TRUE.equals(invalidada[i]);
				tabla.addCell(String.valueOf(i + 1));
				for (int j = 0; j < opciones; j++) {
					final boolean marcada = Boolean.TRUE.equals(resArray[i][j]);
					final boolean correcta = plantilla != null && i < plantilla.length && Boolean.TRUE.equals(plantilla[i][j]);
					final PdfPCell celda = new PdfPCell(new Paragraph(marcada ? "X" : "")); //$NON-NLS-1$ //$NON-NLS-2$
					celda.setHorizontalAlignment(Element.ALIGN_CENTER);
					if (anulada) {
						celda.setBackgroundColor(Color.LIGHT_GRAY);
					} else if (marcar && (marcada || correcta)) {
						celda.setBackgroundColor(correcta ? new Color(198, 239, 206) : new Color(255, 199, 206));
					}
					tabla.addCell(celda);
				}
			}
			documento.add(tabla);
			if (jpg != null) {
				final com.lowagie.text.Image imagen = com.lowagie.text.Image.getInstance(jpg);
				imagen.scaleToFit(PageSize.A4.getWidth() - 72, PageSize.A4.getHeight() - 72);
				documento.newPage();
				documento.add(imagen);
			}
			documento.close();
		}
		return fichero;
	}

	/**
	 * Texto del error de envío.
	 *
	 * @param e excepción
	 * @return mensaje para el usuario
	 */
	protected String translateError(final Exception e) {
		if (e instanceof AuthenticationFailedException) {
			return Misc.getBundle("MailUtilities.msg.error"); //$NON-NLS-1$
		}
		if (e instanceof MessagingException && ((MessagingException) e).getNextException() instanceof ConnectException) {
			return Misc.getBundle("MailUtilities.msg.errorConexion"); //$NON-NLS-1$
		}
		return e.getLocalizedMessage();
	}
}
