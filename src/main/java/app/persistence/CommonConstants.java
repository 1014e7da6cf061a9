package app.persistence;

/**
 * Common constants.
 *
 */
public final class CommonConstants {

  /** <b>Constant Zero: Value = 0</b>. */
  public static final int ZERO = 0;

  /** <b>Constant One: Value = 1</b>. */
  public static final int ONE = 1;

  /** <b>Constant Two: Value = 2</b>. */
  public static final int TWO = 2;

  /** <b>Constant Five: Value = 5</b>. */
  public static final int FIVE = 5;

  /** <b>Constant Six: Value = 6</b>. */
  public static final int SIX = 6;

  /** <b>Constant Eight: Value = 8</b>. */
  public static final int EIGHT = 8;

  /** <b>Constant Ten: Value = 10</b>. */
  public static final int TEN = 10;

  /** <b>Constant Thirteen: Value = 13</b>. */
  public static final int THIRTEEN = 13;

  /** <b>Constant Fourteen: Value = 14</b>. */
  public static final int FOURTEEN = 14;

  /** <b>Constant Fifteen: Value = 15</b>. */
  public static final int FIFTEEN = 15;

  /** <b>Constant Twenty: Value = 20</b>. */
  public static final int TWENTY = 20;

  /** <b>Constant Twenty Five: Value = 25</b>. */
  public static final int TWENTY_FIVE = 25;

  /** <b>Constant Thirty: Value = 30</b>. */
  public static final int THIRTY = 30;

  /** <b>Constant Fifty: Value = 50</b>. */
  public static final int FIFTY = 50;

  /** <b>Constant Sixty: Value = 60</b>. */
  public static final int SIXTY = 60;

  /** <b>Constant Seventy: Value = 70</b>. */
  public static final int SEVENTY = 70;

  /** <b>Constant Ninety: Value = 90</b>. */
  public static final int NINETY = 90;

  /** <b>Constant Hundred: Value = 100</b>. */
  public static final int HUNDRED = 100;

  /** <b>Constant Buffer Size: 128</b>. */
  public static final int BUFFER_SIZE = 128;

  /** <b>Max Percent: 100</b>. */
  public static final int MAX_PERCENT = 100;

  /** <b>Max Byte: 255</b>. */
  public static final int MAX_BYTE = 255;

  /** <b>Constant Three Hundred: Value = 300</b>. */
  public static final int THREE_HUNDRED = 300;

  /** <b>Constant Five Hundred: Value = 500</b>. */
  public static final int FIVE_HUNDRED = 500;

  /** <b>Constant Half Kibi: Value = 512</b>. */
  public static final int HALF_KIBI = 512;

  /** <b>Constant Thousand: Value = 1000</b>. */
  public static final int THOUSAND = 1000;

  /** <b>Constant Two Kibi: Value = 2048</b>. */
  public static final int TWO_KIBI = 2048;

  /** <b>Constant Five Thousand: Value = 5000</b>. */
  public static final int FIVE_THOUSAND = 5000;


  /** <b>Constant Ten Thousand: Value = 10000</b>. */
  public static final int TEN_THOUSAND = 10000;

  /** <b>Boolean Type Name:</b> `true_false`. */
  public static final String TRUE_FALSE_TYPE = "true_false";

  /** <b>True Flag Value:</b> 'T'. */
  public static final String TRUE_FLAG_VALUE = "'T'";

  /** <b>False Flag Value:</b> 'F'. */
  public static final String FALSE_FLAG_VALUE = "'F'";

  /** <b>Conventional prefix for reader methods:</b> "get" (Example: `getId()`). */
  public static final String GETTER_PREFIX = "get";

  /** <b>Conventional prefix for writer methods:</b> "set" (Example: `setId()`). */
  public static final String SETTER_PREFIX = "set";



  /**
   * Private constructor.
   */
  private CommonConstants() {
    // EMPTY
  }

}
