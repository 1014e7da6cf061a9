// Stand-in for Werner Randelshofer's GIFT parser (ch.randelshofer.gift.parser), not served by any registry:
// one answer of a GIFT question that is not a multiple-choice option (true/false, short answer, numerical,
// matching, essay); toString() gives its text.
package ch.randelshofer.gift.parser;

public class Answer {
	private final String texto;

	Answer(String texto) {
		this.texto= texto;
	}

	@Override
	public String toString() {
		return texto;
	}
}
