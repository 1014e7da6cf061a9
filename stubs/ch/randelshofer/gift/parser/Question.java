// Stand-in for Werner Randelshofer's GIFT parser (ch.randelshofer.gift.parser), not served by any registry:
// one GIFT question. Its body holds the parts in order: the text before the braces (String), the answers
// (AnswerList) and, when there is one, the text after the braces (String). A description without braces
// has only its text.
package ch.randelshofer.gift.parser;

import java.util.ArrayList;
import java.util.List;

public class Question {
	private final List<Object> body= new ArrayList<>();

	public List<Object> getBody() {
		return body;
	}
}
