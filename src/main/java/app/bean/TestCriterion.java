/*
 * Criterion settings bean, serialized by XStream under the alias shown, grouping eighteen hit,
 * miss and blank values, five validity flags, a five-by-five grid of question text values and five
 * answer and correct values. The constructor seeds defaults for the flags, grid and answer values,
 * leaving every hit, miss, blank and answer-count field null.
 */
package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Bean con el criterio utilizado para calcular los aciertos-fallos. */
@XStreamAlias(value = "ProbarCriterioBean")
@Getter
@Setter
public class TestCriterion implements Serializable {

	private static final long serialVersionUID = 4999645742702663076L;

	/**
	 * Boxed Integers, so unset values stay null rather than zero; callers reading them must allow
	 * for that.
	 */
	private Integer hit1;
	private Integer hit2;
	private Integer hit3;
	private Integer hit4;
	private Integer hit5;
	private Integer hit6;
	private Integer miss1;
	private Integer miss2;
	private Integer miss3;
	private Integer miss4;
	private Integer miss5;
	private Integer miss6;
	private Integer blank1;
	private Integer blank2;
	private Integer blank3;
	private Integer blank4;
	private Integer blank5;
	private Integer blank6;
	private Integer answerCount;
	private boolean valid1;
	private boolean valid2;
	private boolean valid3;
	private boolean valid4;
	private boolean valid5;
	/**
	 * Held as strings even though the defaults are numeric text such as "-1", so any arithmetic
	 * needs a parse first.
	 */
	private String question1A;
	private String question2A;
	private String question3A;
	private String question4A;
	private String question5A;
	private String question1B;
	private String question2B;
	private String question3B;
	private String question4B;
	private String question5B;
	private String question1C;
	private String question2C;
	private String question3C;
	private String question4C;
	private String question5C;
	private String question1D;
	private String question2D;
	private String question3D;
	private String question4D;
	private String question5D;
	private String question1E;
	private String question2E;
	private String question3E;
	private String question4E;
	private String question5E;
	private Integer answer1;
	private Integer answer2;
	private Integer answer3;
	private Integer answer4;
	private Integer answer5;
	private Integer correct1;
	private Integer correct2;
	private Integer correct3;
	private Integer correct4;
	private Integer correct5;

	public TestCriterion() {

		super();

		setValid1(true);
		setValid2(true);
		setValid3(true);
		setValid4(true);
		setValid5(true);
		setQuestion1A("1");
		setQuestion2A("1");
		setQuestion3A("1");
		setQuestion4A("1");
		setQuestion5A("1");
		setQuestion1B("0");
		setQuestion2B("0");
		setQuestion3B("0");
		setQuestion4B("0");
		setQuestion5B("0");
		setQuestion1C("-1");
		setQuestion2C("-1");
		setQuestion3C("-1");
		setQuestion4C("-1");
		setQuestion5C("-1");
		// Column D alternates "1", "0", "1", "0", "1" across the five questions, unlike columns A
		// to C, which hold one value each.
		setQuestion1D("1");
		setQuestion2D("0");
		setQuestion3D("1");
		setQuestion4D("0");
		setQuestion5D("1");
		setQuestion1E("1");
		setQuestion2E("0");
		setQuestion3E("-1");
		setQuestion4E("1");
		setQuestion5E("0");
		// Every question defaults to 4 in answer and 1 in correct.
		setAnswer1(4);
		setAnswer2(4);
		setAnswer3(4);
		setAnswer4(4);
		setAnswer5(4);
		setCorrect1(1);
		setCorrect2(1);
		setCorrect3(1);
		setCorrect4(1);
		setCorrect5(1);

	}

}
