// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// base key listener with the framework's shortcut table (action code <-> key stroke) and the shortcut texts.
package com.midanix.components.misc;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Tabla de atajos: cada código de acción tiene una tecla y unos modificadores.
 *
 * <pre>
 *  1 Esc (cancelar, salir)          4 F1 (ayuda)                     5 Ctrl+Inicio (principio)
 *  6 Ctrl+RePág (anterior)          7 Ctrl+AvPág (siguiente)         8 Ctrl+Fin (final)
 *  9 Ctrl+Supr (borrar)            10 F9 (calcular, incrementar)    11 F11 (mostrar u ocultar)
 * 12 F2 (editar clave)             13 F5 (refrescar, restablecer)   14 F12 (guardar)
 * 15 Ctrl+D (desbloquear)          16 F6 (limpiar)                  17 Ctrl+P (imprimir)
 * 18 F10 (ver)                     19 F3 (examinar)                 20 F7 (marcar, insertar)
 * 21 Ctrl+B (bloquear, cerrar)     22 F8 (desmarcar, quitar)        23 Shift+F7 (marcar 2)
 * 24 Shift+F8 (desmarcar 2)        25 Ctrl+Arriba (subir)           26 Ctrl+Abajo (bajar)
 * 27 Ctrl+I (importar)             28 Ctrl+E (exportar)             29 F4 (imagen)
 * 30 Ctrl+C (copiar)               31 Ctrl+V (pegar)                32 Shift+F4 (ver imagen)
 * 33 Insert (insertar imagen)      34 Supr (borrar, suprimir)       35 Ctrl+0 (tamaño original)
 * 36 Ctrl+N (nuevo)                37 Ctrl+F (buscar)               38 Ctrl+L (listado)
 * 39 Ctrl+R (redimensionar)        40 Ctrl+A (aplanar)              41 Ctrl+M (correo)
 * 42 Enter (aceptar, avanzar)      43 Tab                           44 Shift+Tab
 * 45 Espacio (marcar celda)        46 Shift+Enter (retroceder)      47 Ctrl+Enter (siguiente celda)
 * 65-90 Alt+letra (el código es el de la tecla: 82 Alt+R, 83 Alt+S, 84 Alt+T...)
 * </pre>
 */
public abstract class AbstractKeyHandler extends KeyAdapter {

	private static final int CTRL= InputEvent.CTRL_DOWN_MASK;
	private static final int SHIFT= InputEvent.SHIFT_DOWN_MASK;
	private static final int ALT= InputEvent.ALT_DOWN_MASK;
	private static final int MASCARA= CTRL | SHIFT | ALT | InputEvent.META_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;

	/** código de acción → {modificadores, tecla} */
	private static final Map<Integer, int[]> ATAJOS= new HashMap<>();
	/** modificadores/tecla → código de acción */
	private static final Map<Long, Integer> ACCIONES= new HashMap<>();

	static {
		atajo(1, 0, KeyEvent.VK_ESCAPE);
		atajo(4, 0, KeyEvent.VK_F1);
		atajo(5, CTRL, KeyEvent.VK_HOME);
		atajo(6, CTRL, KeyEvent.VK_PAGE_UP);
		atajo(7, CTRL, KeyEvent.VK_PAGE_DOWN);
		atajo(8, CTRL, KeyEvent.VK_END);
		atajo(9, CTRL, KeyEvent.VK_DELETE);
		atajo(10, 0, KeyEvent.VK_F9);
		atajo(11, 0, KeyEvent.VK_F11);
		atajo(12, 0, KeyEvent.VK_F2);
		atajo(13, 0, KeyEvent.VK_F5);
		atajo(14, 0, KeyEvent.VK_F12);
		atajo(15, CTRL, KeyEvent.VK_D);
		atajo(16, 0, KeyEvent.VK_F6);
		atajo(17, CTRL, KeyEvent.VK_P);
		atajo(18, 0, KeyEvent.VK_F10);
		atajo(19, 0, KeyEvent.VK_F3);
		atajo(20, 0, KeyEvent.VK_F7);
		atajo(21, CTRL, KeyEvent.VK_B);
		atajo(22, 0, KeyEvent.VK_F8);
		atajo(23, SHIFT, KeyEvent.VK_F7);
		atajo(24, SHIFT, KeyEvent.VK_F8);
		atajo(25, CTRL, KeyEvent.VK_UP);
		atajo(26, CTRL, KeyEvent.VK_DOWN);
		atajo(27, CTRL, KeyEvent.VK_I);
		atajo(28, CTRL, KeyEvent.VK_E);
		atajo(29, 0, KeyEvent.VK_F4);
		atajo(30, CTRL, KeyEvent.VK_C);
		atajo(31, CTRL, KeyEvent.VK_V);
		atajo(32, SHIFT, KeyEvent.VK_F4);
		atajo(33, 0, KeyEvent.VK_INSERT);
		atajo(34, 0, KeyEvent.VK_DELETE);
		atajo(35, CTRL, KeyEvent.VK_0);
		atajo(36, CTRL, KeyEvent.VK_N);
		atajo(37, CTRL, KeyEvent.VK_F);
		atajo(38, CTRL, KeyEvent.VK_L);
		atajo(39, CTRL, KeyEvent.VK_R);
		atajo(40, CTRL, KeyEvent.VK_A);
		atajo(41, CTRL, KeyEvent.VK_M);
		atajo(42, 0, KeyEvent.VK_ENTER);
		atajo(43, 0, KeyEvent.VK_TAB);
		atajo(44, SHIFT, KeyEvent.VK_TAB);
		atajo(45, 0, KeyEvent.VK_SPACE);
		atajo(46, SHIFT, KeyEvent.VK_ENTER);
		atajo(47, CTRL, KeyEvent.VK_ENTER);
		for (int letra= KeyEvent.VK_A; letra <= KeyEvent.VK_Z; letra++) {
			atajo(letra, ALT, letra);
		}
	}

	private static void atajo(int accion, int modificadores, int tecla) {
		ATAJOS.put(accion, new int[] { modificadores, tecla });
		ACCIONES.put(clave(modificadores, tecla), accion);
	}

	private static long clave(int modificadores, int tecla) {
		return ((long) (modificadores & MASCARA) << 32) | tecla;
	}

	protected AbstractKeyHandler() {
	}

	/** Código de acción de la pulsación (getModifiersEx(), getKeyCode()); -1 si no es un atajo. */
	public int getAction(int modificadores, int tecla) {
		Integer accion= ACCIONES.get(clave(modificadores, tecla));
		return accion == null ? -1 : accion;
	}

	/** Modificadores y tecla {modifiersEx, keyCode} del código de acción, o null si no existe. */
	public static int[] getKeyStroke(int accion) {
		return ATAJOS.get(accion);
	}

	/** Texto del atajo del código de acción (p. ej. "F11", "Ctrl+P"); "" si no existe. */
	public static String getText(int accion) {
		int[] atajo= ATAJOS.get(accion);
		if (atajo == null) {
			return "";
		}
		String modificadores= InputEvent.getModifiersExText(atajo[0]);
		String tecla= KeyEvent.getKeyText(atajo[1]);
		return modificadores.isEmpty() ? tecla : modificadores + "+" + tecla;
	}

	/** "Ctrl+" y el texto de la tecla. */
	public static String getCtrlText(int tecla) {
		return InputEvent.getModifiersExText(CTRL) + "+" + KeyEvent.getKeyText(tecla);
	}

	/** "Ctrl+Shift+" y el texto de la tecla. */
	public static String getCtrlShiftText(int tecla) {
		return InputEvent.getModifiersExText(CTRL | SHIFT) + "+" + KeyEvent.getKeyText(tecla);
	}
}
