package app.exam3;

/**
 * DNI leído por el escáner TCAP-TMC (en {@link TcapExamProcessor} el nombre {@code DniRecord} es el de su registro binario).
 */
public class DniData extends DniRecord {

	private static final long serialVersionUID = 3034969720447651322L;
}
