// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// holder of the framework's enums (report output formats).
package com.midanix.components.misc;

public final class EnumData {

	private EnumData() {
	}

	/** Formatos de salida de los listados: extensión del fichero y descripción (bundle de componentes). */
	public enum FormatoListado {
		PDF("pdf"), XLSX("xlsx"), PPTX("pptx"), TXT("txt"), GIFT("gift");

		private final String extension;

		FormatoListado(String extension) {
			this.extension= extension;
		}

		/** Extensión sin punto. */
		public String getExtension() {
			return extension;
		}

		/** Descripción del formato (clave "FormatoListado.<NOMBRE>" del bundle de componentes). */
		public String getText() {
			return Misc.getComponentBundle("FormatoListado." + name());
		}

		@Override
		public String toString() {
			return getText();
		}
	}
}
