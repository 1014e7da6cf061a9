package app.exam2;

import com.midanix.components.misc.MiscComponent;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Color;
import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Clase de configuración del Look and Feel visual de la aplicación.
 * Prioridad: 1) FlatLaf Light → 2) Sistema
 * Tras instalar el L&F, aplica los defaults personalizados de {@code UIManager}.
 * 
 */
public class LookAndFeelSetup {

	/**
	 *	Instala el Look and Feel y configura {@code UIManager}.
     *	Intenta por orden: FlatLaf Light y Sistema.
     *	<ul>
     *	<li>{@code installFlatLaf()} - instala el tema visual de FlatLaf
     *	<li>{@code UIManager.setLookAndFeel()} - aplica el Look and Feel del sistema si FlatLaf falla
     *	<li>{@code applyDefaults()} - configura valores por defecto
     *	</ul>
     */
    public static void applyLookAndFeel() {
        // If the system look and feel also fails, applyDefaults is skipped and the error is only
        // printed. The application then goes on with whatever look and feel was active.
        try {
            if (!installFlatLaf()) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
            applyDefaults();
		} catch (final Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Intenta instalar el look FlatLaf Light.
	 *
	 * @return {@code true} si FlatLaf se instaló correctamente
	 */
	private static boolean installFlatLaf() {
		try {
			// Any exception gives false, and applyLookAndFeel then falls back to the system look
			// and feel.
			UIManager.setLookAndFeel(new FlatLightLaf());
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Devuelve los defaults actuales del Look and Feel.
	 *
	 * @return UIDefaults del L&F activo
	 */
	public static UIDefaults getUiDefaults() {
		// Returns the active look and feel's own table, which does not include the values put into
		// UIManager by applyDefaults.
		return UIManager.getLookAndFeel().getDefaults();
	}

	/**
	 * Aplica los valores por defecto personalizados en {@code UIManager}.
	 * <ul>
	 * <li>Comportamiento del botón por defecto y de los mnemónicos.
	 * <li>Colores y anchura del foco.
	 * <li>Colores de selección para distintos componentes.
	 * <li>Color de subrayado de las pestañas.
	 * <li>Color del texto de los combos deshabilitados.
	 * </ul>
	 */
	private static void applyDefaults() {
		// Default button follows focus
        UIManager.put("Button.defaultButtonFollowsFocus", true);
		// Show mnemonics
		UIManager.put("Component.hideMnemonics", false);
		// Inner focus width
		UIManager.put("Component.innerFocusWidth", 1);
		// Focused border color
		UIManager.put("Component.focusedBorderColor", MiscComponent.getBorderColor());
		// Focus color
		UIManager.put("Component.focusColor", MiscComponent.getBorderColor());
		// Set ProgressBar color
		UIManager.put("ProgressBar.foreground", MiscComponent.getFocusColor());
		// Selection background colors
		UIManager.put("ComboBox.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("EditorPane.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("FormattedTextField.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("List.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("PasswordField.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("ProgressBar.selectionBackground", MiscComponent.getFocusColor());
		// Table selection uses ExamUtils.GRAY, unlike the focus color used by the other
		// components.
		UIManager.put("Table.selectionBackground", ExamUtils.GRAY);
		UIManager.put("TextArea.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("TextField.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("TextPane.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("Tree.selectionBackground", MiscComponent.getFocusColor());
		// Tab underline colors
		UIManager.put("TabbedPane.underlineColor", MiscComponent.getFocusColor());
		UIManager.put("TabbedPane.inactiveUnderlineColor", MiscComponent.getFocusColor());
		// Disabled combo foreground
		UIManager.put("ComboBox.disabledForeground", Color.BLACK);
    }
	
	/**
	 * Imprime todos los valores por defecto del UIManager.
	 */
	public static void printDefaults() {
	    // UIManager.getDefaults also lists the values set by applyDefaults, unlike getUiDefaults.
	    final UIDefaults defaults = UIManager.getDefaults();
	    final Enumeration<Object> keys = defaults.keys();
	    while (keys.hasMoreElements()) {
	        final Object key = keys.nextElement();
	        System.out.println(key + ": " + defaults.get(key));
	    }
	}
}
