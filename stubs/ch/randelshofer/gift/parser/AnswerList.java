// Stand-in for Werner Randelshofer's GIFT parser (ch.randelshofer.gift.parser), not served by any registry:
// the answers between the braces of a GIFT question, in their order.
package ch.randelshofer.gift.parser;

import java.util.LinkedList;

public class AnswerList {
	private final LinkedList<Answer> answers= new LinkedList<>();

	public LinkedList<Answer> answers() {
		return answers;
	}
}
