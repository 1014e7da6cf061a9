// Stand-in for the JFormDesigner runtime (com.jformdesigner.runtime), not served by any registry:
// reads a .jfd classpath resource. The .jfd files of this project are plain XML in the format below
// (not JFormDesigner's own format).
//
// <form>
//   <component class="javax.swing.JPanel" name="pnlGeneral" layout="mig"
//              layoutConstraints="insets dialog,hidemode 3" columnConstraints="[][grow,fill]" rowConstraints="[][]">
//     <component class="com.midanix.components.AplLabel" name="lblNombre" constraints="cell 0 0" text="Nombre"/>
//     <component class="com.midanix.components.AplTextField" name="texNombre" constraints="cell 1 0">
//       <property name="columns" value="20"/>
//     </component>
//     <component class="javax.swing.JScrollPane" name="scrTabla" constraints="cell 0 1 2 1">
//       <component class="com.midanix.components.table.AplTable" name="tblResultado"/>
//     </component>
//   </component>
//   <buttonGroup name="grupoOpciones" members="radA,radB"/>
// </form>
//
// - <component>: class = fully qualified class, built with its no-arg constructor; name = name for the
//   getters (also set as Component.setName). Nested <component> elements are its children.
// - The first <component> under <form> is the root; FormCreator.createPanel() returns it (a JPanel).
// - layout (on containers): "mig" (net.miginfocom.swing.MigLayout: layoutConstraints, columnConstraints,
//   rowConstraints), "border", "flow", "grid", "box", "card" or "null"; a fully qualified layout class name
//   (java.awt.BorderLayout, ...) is accepted too. For the others, layoutConstraints holds the parameters:
//   border/card "hgap,vgap"; flow "left|center|right|leading|trailing,hgap,vgap"; grid "rows,cols,hgap,vgap";
//   box "x|y|line|page". Without layout the container keeps its own.
// - constraints (on children): the MigLayout constraint ("cell 0 0"), the BorderLayout position
//   ("North", "Center", ...), the card name, or "x,y,w,h" under layout="null". A child of a JScrollPane becomes
//   its viewport view; a child of a JTabbedPane is a tab with title = attribute title (or constraints);
//   a child of a JSplitPane goes "left"/"top" or, otherwise, right/bottom.
// - Properties: every other attribute, or <property name=".." value=".."/>, calls the setter of that name:
//   String, int (a number or a constant name such as CENTER/LEFT of the class or SwingConstants), boolean,
//   float, double, char, Icon (bare name through MiscComponent.getIcon: "guardar22"), Dimension ("w,h"),
//   Insets ("t,l,b,r"), Color ("r,g,b" or "#rrggbb"). Special: font ("bold", "italic", "plain", "+2", "bold,+2",
//   "Dialog,bold,12"), border ("titled:Text", "empty:t,l,b,r", "etched", "line"), mnemonic/displayedMnemonic
//   (a letter), items of a JComboBox or JList: items="a|b|c".
// - <buttonGroup name=".." members="radA,radB"/> joins the named buttons in a ButtonGroup.
// - Framework dialogs (AbstractAplDialog and subclasses) add the root panel at BorderLayout.CENTER of their content
//   pane; their pnlGeneral is the component named "pnlGeneral" (or the root). Component classes must be the
//   framework ones where the program expects them (com.midanix.components.AplTextField, AplLabel, AplComboBox,
//   table.AplTable inside a JScrollPane, ...).
package com.jformdesigner.runtime;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class FormLoader {

	private FormLoader() {
	}

	/** Lee el formulario del recurso del classpath indicado ("jfd/Centros.jfd"). */
	public static FormModel load(String recurso) throws Exception {
		String ruta= recurso.startsWith("/") ? recurso.substring(1) : recurso;
		ClassLoader cargador= Thread.currentThread().getContextClassLoader();
		if (cargador == null || cargador.getResource(ruta) == null) {
			cargador= FormLoader.class.getClassLoader();
		}
		try (InputStream entrada= cargador.getResourceAsStream(ruta)) {
			if (entrada == null) {
				throw new IllegalArgumentException("No existe el formulario " + recurso);
			}
			Document documento= DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entrada);
			return new FormModel(recurso, documento.getDocumentElement());
		}
	}
}
