// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry.
// Google sign-in cannot be had here: getOAuth2AccessToken reads the client secrets file the sign-in needs
// (~/.tcap/client_secret.json; NoSuchFileException when it is missing) and then always fails with OAuth2Exception
// (no sign-in service). sendMessage hands on to javax.mail (SMTP with XOAUTH2 and STARTTLS).
package com.midanix.base.oauth2;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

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

/**
 * Envío de correo por Gmail con autorización OAuth2.
 */
public class MakeOAuth2UsingGoogle {

	public MakeOAuth2UsingGoogle() {
	}

	/**
	 * Obtiene el token de acceso OAuth2 de la cuenta configurada.
	 * <p>
	 * Lee el fichero de secretos del cliente (client_secret.json de la carpeta del programa); no hay servicio de
	 * inicio de sesión de Google disponible: después siempre lanza {@link OAuth2Exception}.
	 */
	public String getOAuth2AccessToken(OAuth2Global config) throws GeneralSecurityException, IOException, OAuth2Exception {
		java.nio.file.Files.readAllBytes(new File(new File(System.getProperty("user.home"), ".tcap"), "client_secret.json").toPath());
		throw new OAuth2Exception("No hay servicio de inicio de sesión de Google disponible para " + config.getUsername());
	}

	/**
	 * Envía el mensaje descrito en la configuración autenticándose con el token.
	 * Si hay {@code bodyPart} se usa como cuerpo; si no, {@code body} en HTML. Si hay
	 * {@code file} se adjunta con el nombre {@code filename}.
	 */
	public void sendMessage(OAuth2Global config, String token) throws MessagingException, IOException {
		Properties props= new Properties();
		props.put("mail.smtp.host", config.getHost());
		props.put("mail.smtp.port", config.getPort());
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.starttls.required", "true");
		props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		Session session= Session.getInstance(props);

		MimeMessage mensaje= new MimeMessage(session);
		mensaje.setFrom(new InternetAddress(config.getFrom() != null ? config.getFrom() : config.getUsername()));
		for (String destino : config.getTo()) {
			mensaje.addRecipient(Message.RecipientType.TO, new InternetAddress(destino));
		}
		mensaje.setSubject(config.getSubject(), "UTF-8");

		Multipart partes= new MimeMultipart();
		BodyPart cuerpo= config.getBodyPart();
		if (cuerpo == null) {
			cuerpo= new MimeBodyPart();
			cuerpo.setContent(config.getBody() == null ? "" : config.getBody(), "text/html; charset=UTF-8");
		}
		partes.addBodyPart(cuerpo);
		if (config.getFile() != null) {
			MimeBodyPart adjunto= new MimeBodyPart();
			adjunto.attachFile(new File(config.getFile()));
			if (config.getFilename() != null) {
				adjunto.setFileName(config.getFilename());
			}
			partes.addBodyPart(adjunto);
		}
		mensaje.setContent(partes);

		try (Transport transporte= session.getTransport("smtp")) {
			transporte.connect(config.getHost(), Integer.parseInt(config.getPort()), config.getUsername(), token);
			transporte.sendMessage(mensaje, mensaje.getAllRecipients());
		}
	}
}
