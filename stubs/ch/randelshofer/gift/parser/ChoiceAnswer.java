// Stand-in for Werner Randelshofer's GIFT parser (ch.randelshofer.gift.parser), not served by any registry:
// one option of a multiple-choice question. toString() gives the option as written in GIFT, its text
// preceded by "=" when it is right (or has a positive weight) and by "~" when it is wrong.
package ch.randelshofer.gift.parser;

public class ChoiceAnswer extends Answer {
	private final boolean correcta;

	ChoiceAnswer(String texto, boolean correcta) {
		super(texto);
		this.correcta= correcta;
	}

	@Override
	public String toString() {
		return (correcta ? "=" : "~") + super.toString();
	}
}
