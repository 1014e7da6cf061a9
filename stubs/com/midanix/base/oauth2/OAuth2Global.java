// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: settings and parts of a mail sent through Google OAuth2.
package com.midanix.base.oauth2;

import java.util.List;

import javax.mail.BodyPart;

/**
 * Configuración del servidor de correo de Google y partes del mensaje a enviar.
 */
public class OAuth2Global {

	private String host= "smtp.gmail.com";
	private String port= "587";
	private String username;
	private String from;
	private List<String> to;
	private String subject;
	private String body;
	private BodyPart bodyPart;
	private String file;
	private String filename;

	public static OAuth2GlobalBuilder builder() {
		return new OAuth2GlobalBuilder();
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username= username;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from= from;
	}

	public List<String> getTo() {
		return to;
	}

	public void setTo(List<String> to) {
		this.to= to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject= subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body= body;
	}

	public BodyPart getBodyPart() {
		return bodyPart;
	}

	public void setBodyPart(BodyPart bodyPart) {
		this.bodyPart= bodyPart;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file= file;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename= filename;
	}

	/**
	 * Constructor de la configuración (servidor smtp.gmail.com, puerto 587).
	 */
	public static class OAuth2GlobalBuilder {

		private OAuth2GlobalBuilder() {
		}

		public OAuth2Global build() {
			return new OAuth2Global();
		}
	}
}
