/*
 * Sends exam-related mail through Google OAuth2, reusing one OAuth2Global configuration object for
 * every message. Each send first obtains a fresh access token from that configuration, then
 * overwrites its recipients, subject and content before handing it back for sending, so values
 * from an earlier call stay on the object until replaced. Plain messages report failure by
 * returning false, while exam results wrap any failure in an InfrastructureException. The
 * single-address result overload only turns its argument into a list and delegates to the list
 * version.
 */
package app.alumnos.importacion;

import app.exam2.ExamConfig;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.oauth2.MakeOAuth2UsingGoogle;
import com.midanix.base.oauth2.OAuth2Global;
import com.midanix.components.misc.Misc;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Una clase para enviar correos electrónicos
 */
public class ExamMailSender extends MailSender {

	/**
	 * Shared by both send paths and changed on each call: it is the input for obtaining the token
	 * and also carries the message fields that are sent.
	 */
	final OAuth2Global mailConfig;

	/**
	 * @param oAuth2Global
	 *            , un objeto con todos los parámetros de configuración.
	 */
	public ExamMailSender(final OAuth2Global oAuth2Global) {
		this.mailConfig = oAuth2Global;
	}

	/**
	 * Envía un correo electrónico, formateado por Html, a <code>correos</code>.
	 *
	 * @param correos
	 *            , las direcciones de algún receptor de este correo.
	 * @param asunto
	 *            , el asunto del correo.
	 * @param mensaje
	 *            , el mensaje del correo.
	 * @param acuseDeRecibo
	 *            no se tiene en cuenta en este envío.
	 * @return {@code true} si el correo se envía correctamente.
	 */
	@Override
	public boolean sendPlainEmail(final List<String> correos, final String asunto, final String mensaje, final boolean acuseDeRecibo) {
		MakeOAuth2UsingGoogle make = new MakeOAuth2UsingGoogle();
		try {
			// The token is requested before any message field is set, so a failure here leaves the
			// previous recipients and subject on the configuration.
			String accessToken = make.getOAuth2AccessToken(mailConfig);
			mailConfig.setTo(correos);
			mailConfig.setSubject(asunto);
			mailConfig.setBody(Misc.encodeHtml(mensaje));
			make.sendMessage(mailConfig, accessToken);
			return true;
		} catch (Exception e) {
			// Any failure, from token retrieval to sending, is reported only through the printed
			// stack trace and the false result.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean sendExamResult(final String examen, final String correo, final byte[] logoBytes, final byte[] jpgBytes, final Boolean[][] resArray, final Boolean[][] plantilla, final Boolean[] invalidada,
			final String nota, final String aciertos, final String fallos, final String enBlanco, final Integer modelo, final boolean marcar) {
		return sendExamResult(examen, Arrays.asList(correo), logoBytes, jpgBytes, resArray, plantilla, invalidada, nota, aciertos, fallos, enBlanco, modelo, marcar);
	}

	@Override
	public boolean sendExamResult(final String examen, final List<String> correos, final byte[] logoBytes, final byte[] jpgBytes, final Boolean[][] resArray, final Boolean[][] plantilla, final Boolean[] invalidada,
			final String nota, final String aciertos, final String fallos, final String enBlanco, final Integer modelo, final boolean marcar) {
		MakeOAuth2UsingGoogle make = new MakeOAuth2UsingGoogle();
		try {
			String accessToken = make.getOAuth2AccessToken(mailConfig);
			mailConfig.setTo(correos);
			mailConfig.setSubject(ExamConfig.getInstance().getSubject());
			// The related subtype bundles the HTML body with its stylesheet, GIF and optional logo
			// parts as one compound body, and this multipart is then wrapped in a single
			// MimeBodyPart.
			Multipart multipart = new MimeMultipart("related");
			multipart.addBodyPart(createBodyPart(examen, nota, aciertos, fallos, enBlanco, modelo));
			multipart.addBodyPart(createCssPart());
			multipart.addBodyPart(createGifPart());
			if (logoBytes != null) {
				multipart.addBodyPart(createLogoPart(logoBytes));
			}
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(multipart);
			mailConfig.setBodyPart(messageBodyPart);
			// The JPEG is scaled before it reaches the attachment builder together with the three
			// answer grids; only the resulting path is stored, paired with a localized name built
			// from the exam name and ending in .pdf.
			File file = buildAttachedHtml(scaleImage(jpgBytes), resArray, plantilla, invalidada, marcar);
			mailConfig.setFile(file.getPath());
			mailConfig.setFilename(Misc.getBundle("MailUtilities.nota", examen)+".pdf");
			make.sendMessage(mailConfig, accessToken);
			return true;
		} catch (Exception e) {
			// Unlike sendPlainEmail, failures here propagate, as an InfrastructureException built
			// from translateError(e).
			throw new InfrastructureException(translateError(e));
		}
	}
}
