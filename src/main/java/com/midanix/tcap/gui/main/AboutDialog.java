/*
 * Shows a modal about dialog built from a JFormDesigner form. initForm loads the form and wires
 * its widgets, fillTexts then fills them from ExamConfig, ExamUtils and the TCap licence, and only
 * after that is the dialog made visible. Link buttons keep their target address as their action
 * command, which actionPerformed opens through Misc.openURL, and links in the info editor are
 * opened by hyperlinkUpdate. The window close box, the exit button and the key handled by
 * EscapeKeyHandler all end in a click on the exit button, which disposes the dialog.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

/**
 * Acts as its own listener: button clicks arrive in actionPerformed and link activations in
 * hyperlinkUpdate.
 */
public class AboutDialog extends JDialog
										implements ActionListener, HyperlinkListener {
	
	private static final long serialVersionUID= 2197013138814712022L;
	
	/**
	 * Each address becomes the action command of one link button in initForm.
	 */
	private static final String javaUrl= "https://www.java.com/es/";
	private static final String mariadbUrl= "https://mariadb.com/";
	private static final String hibernateUrl= "https://hibernate.org/";
	private static final String springUrl= "https://spring.io/";
	private static final String formDesignerUrl= "https://www.formdev.com/";
	private static final String jaspersoftUrl= "https://community.jaspersoft.com/";
	private static final String pythonUrl= "https://www.python.org/";
	
	// COMPONENTES GUI
	private JButton javaButton;
	private JButton mariaButton;
	private JButton hibernateButton;
	private JButton springButton;
	private JButton formDesignerButton;
	private JButton jaspersoftButton;
	private JButton pythonButton;
	private JButton exitButton;
	private JEditorPane infoEditor;
	private JLabel roleLabel;
	private JLabel groupLabel;
	private JPanel contentPanel;
	private JTextPane userPane;
	private JTextPane emailPane;
	private JTextPane rolePane;
	private JTextPane groupPane;
	private JTextPane databasePane;
	private JTextPane versionPane;
	private JTextPane licensePane;
	/**
	 * A single instance is shared by the content panel, the info editor, the exit button and every
	 * button beside the Java button.
	 */
	private final EscapeKeyHandler keyHandler = new EscapeKeyHandler();
	
	
	
	/**
	 * Builds and shows the modal "about" dialog.
	 * @param  parent
	 */
	public AboutDialog(final JFrame parent) {
	
		// Because the dialog is modal, the setVisible call at the end blocks the caller until the
		// dialog is disposed.
		super(parent, true);
		
		// initForm must run first, because fillTexts writes into the panes it assigns.
		this.initForm();
		this.fillTexts();
		this.contentPanel.requestFocus();
		
		this.setVisible(true);
	}
	
	
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		
		// The exit button is checked first; every other source is treated as a link button, and
		// its action command is used as the address.
		if(e.getSource() == exitButton ) this.dispose();
		else {
			String action = ((JButton) e.getSource()).getActionCommand();
			// A button with an empty action command opens nothing.
			if(!action.isEmpty()) Misc.openURL(((JButton) e.getSource()).getActionCommand());
		}
	}
	
	
	
	/**
	 * Called for hyperlink events in the <code>JEditorPane</code>
	 * @param	event
	 */
	@Override
	public void hyperlinkUpdate(final HyperlinkEvent event) {
	
		// Entered and exited events are ignored, so a link opens only when it is clicked.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			Misc.openURL(event.getURL().toString());
		}
	}
	
	
	
	/**
	 * Fills the user, database, version and licence fields and the information panel.
	 */
	private void fillTexts() {
		
		// With a local server the teacher name from the configuration is shown; otherwise the
		// configured user's name is shown.
		setPaneText(this.userPane, ExamUtils.isLocalServerConfigured()
										? ExamConfig.getInstance().getTeacher()
										: ExamConfig.getInstance().getUser().getName());
		setPaneText(this.emailPane, ExamConfig.getInstance().getMailAddress());
		if(ExamUtils.isLocalServerConfigured()) {
			// In local-server mode the role and group widgets are removed, and the user pane is
			// added back under a wider cell constraint.
			final JPanel parent = ((JPanel) this.userPane.getParent());
			parent.remove(this.userPane);
			parent.remove(this.roleLabel);
			parent.remove(this.rolePane);
			parent.remove(this.groupLabel);
			parent.remove(this.groupPane);
			parent.add(this.userPane, "cell 1 0 5 1");
		}else {
			setPaneText(this.rolePane, TCap.Role.fromUser(ExamConfig.getInstance().getUser()));
			// Without a group the pane keeps its form text. With one, it shows code and name
			// joined by a dash, so code 3B and name Biology give 3B - Biology.
			if(ExamConfig.getInstance().getGroup() != null) setPaneText(this.groupPane, ExamConfig.getInstance().getGroup().getCode()+" - "
																								+ExamConfig.getInstance().getGroup().getName());
		}
		setPaneText(this.databasePane, ExamUtils.getDbUrl());
		setPaneText(this.versionPane, ExamConfig.getInstance().getVersion());
		final TCap.License license= TCap.getInstance().license;
		// Evaluation licences show only the licensee in the licence colour; other licences show
		// the licensee followed by the expiry date in that colour.
		if(license.evaluation) setPaneText(this.licensePane, "<span style=\"color:"+license.getColorHex()+";\">"+license.getLicensee()+"</span>");
		else setPaneText(this.licensePane,
								license.getLicensee()
								+"<span style=\"color:"+license.getColorHex()+";\">"+license.getExpiryDate()+"</span>");
		
		// The logo must exist on the classpath, otherwise getResource returns null and toString
		// throws. Its URL string becomes the img source in the HTML below.
		final String logoUrl= getClass().getResource("/img/apl64.png").toString();

		// A null edition selects the standard title; any edition selects the selection-process
		// title.
		final String title= TCap.getInstance().getEdition() == null
									? "TCAP - Test para Corrección Automática de Pruebas"
									: "TCAP PS - Test para Corrección Automática de Pruebas de Procesos de Selección";
		this.infoEditor.setText("<html>"
										+"<head><style>div {text-align: center; font-family: SansSerif; font-size: 9px; margin-top: 10px}</style></head>"
										+"<body>"
										+"<div><h2>"+title+"</h2><br>"
										+"Copyright (C) de Ejemplo Sistemas fundada en 1989"
										+"<p><img src='"+logoUrl+"' alt=\"Ejemplo Sistemas\"></p>"
										+"<br><a href=\"mailto:soporte@ejemplo-sistemas.example\">soporte@ejemplo-sistemas.example</a><br>"
										+"<a href=\"https://www.ejemplo-sistemas.example\">https://www.ejemplo-sistemas.example</a>"
										+"</div>"
										+"</body>"
										+"</html>");
	}
	

	
	// Every component beside the Java button is a link button
	private void bindButtons() {
		
		// Each child of the Java button's parent is cast to JButton, so that panel must hold only
		// buttons. Each one gets the shared key handler, this dialog as action listener and a hand
		// cursor.
		for(final Component component : this.javaButton.getParent().getComponents()) {
			((JButton) component).addKeyListener(this.keyHandler);
			((JButton) component).addActionListener(this);
			((JButton) component).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}
	
	
	
	private void initForm() {
		
		Object instance= null;
		try {
			// CARGAR GUI
			final FormCreator creator= new FormCreator(FormLoader.load("jfd/AcercaDe.jfd"));
			
			// The content panel needs the key handler as well, because the constructor gives it
			// the focus.
			this.contentPanel= creator.createPanel();
			this.contentPanel.addKeyListener(keyHandler);
			
			// Every widget here is looked up by its component name in the loaded form, so these
			// names must match the form file; bundle keys supply the label texts and tooltips.
			creator.getLabel("lblUsuario").setText(Misc.getBundle("lblUsuario.text"));
			this.userPane= creator.getTextPane("texUsuario");
			MiscComponent.setToolTip(this.userPane, Misc.getBundle("texUsuario.toolTipText"));
			
			creator.getLabel("lblCorreo").setText(Misc.getBundle("lblCorreo.text"));
			this.emailPane= creator.getTextPane("texCorreo");
			MiscComponent.setToolTip(this.emailPane, Misc.getBundle("texCorreo.toolTipText"));
			
			this.roleLabel= creator.getLabel("lblRol");
			this.roleLabel.setText(Misc.getBundle("AcercaDe.lblRol.text"));
			this.rolePane= creator.getTextPane("texRol");
			MiscComponent.setToolTip(this.rolePane, Misc.getBundle("AcercaDe.lblRol.text"));
			
			this.groupLabel= creator.getLabel("lblGrupo");
			this.groupLabel.setText(Misc.getBundle("lblGrupo.text"));
			this.groupPane= creator.getTextPane("texGrupo");
			MiscComponent.setToolTip(this.groupPane, Misc.getBundle("texGrupo.toolTipText"));
			
			creator.getLabel("lblBaseDatos").setText(Misc.getBundle("lblBaseDatos.text"));
			this.databasePane= creator.getTextPane("texBaseDatos");
			MiscComponent.setToolTip(this.databasePane, Misc.getBundle("lblBaseDatos.text"));
			
			creator.getLabel("lblVersion").setText(Misc.getBundle("AcercaDe.lblVersion.text"));
			this.versionPane= creator.getTextPane("texVersion");
			MiscComponent.setToolTip(this.versionPane, Misc.getBundle("AcercaDe.lblVersion.text"));
			
			creator.getLabel("lblLicencia").setText(Misc.getBundle("AcercaDe.lblLicencia.text"));
			this.licensePane= creator.getTextPane("texLicencia");
			MiscComponent.setToolTip(this.licensePane, Misc.getBundle("AcercaDe.lblLicencia.text"));
			
			this.infoEditor= creator.getEditorPane("edpAcercaDe");
			this.infoEditor.addKeyListener(keyHandler);
			// The HTML content type lets the markup set in fillTexts render and its links raise
			// hyperlink events.
			this.infoEditor.setContentType("text/html");
			this.infoEditor.addHyperlinkListener(this);
			
			this.javaButton= creator.getButton("btnJava");
			MiscComponent.setToolTip(this.javaButton, "Java");
			this.javaButton.setActionCommand(javaUrl);
			
			this.mariaButton= creator.getButton("btnMaria");
			MiscComponent.setToolTip(this.mariaButton, "MariaDB");
			this.mariaButton.setActionCommand(mariadbUrl);
			
			this.hibernateButton= creator.getButton("btnHibernate");
			MiscComponent.setToolTip(this.hibernateButton, "Hibernate");
			this.hibernateButton.setActionCommand(hibernateUrl);
			
			this.springButton= creator.getButton("btnSpring");
			MiscComponent.setToolTip(this.springButton, "Spring");
			this.springButton.setActionCommand(springUrl);
			
			this.formDesignerButton= creator.getButton("btnJFormDesigner");
			MiscComponent.setToolTip(this.formDesignerButton, "JFormDesigner");
			this.formDesignerButton.setActionCommand(formDesignerUrl);
			
			this.jaspersoftButton= creator.getButton("btnJasperSoft");
			MiscComponent.setToolTip(this.jaspersoftButton, "TIBCO JasperSoft Studio");
			this.jaspersoftButton.setActionCommand(jaspersoftUrl);
			
			this.pythonButton= creator.getButton("btnPython");
			MiscComponent.setToolTip(this.pythonButton, "Python");
			this.pythonButton.setActionCommand(pythonUrl);
			
			this.exitButton= creator.getButton("btnSalir");
			// The tooltip is built from the text of key action 1, the same action EscapeKeyHandler
			// treats as exit.
			MiscComponent.setToolTip(this.exitButton, Misc.getBundle("btnSalir.toolTipText", AbstractKeyHandler.getText(1)));
			MiscComponent.setButtonIcon(this.exitButton, "salir22");
			this.exitButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.exitButton.addKeyListener(this.keyHandler);
			this.exitButton.addActionListener(this);
			
			// Must run after the buttons are fetched, because it reaches them through the Java
			// button's parent.
			this.bindButtons();
			
			// The close box does nothing by itself; the listener below turns it into an exit
			// click, so every way out follows the same path.
			this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			this.addWindowListener(new WindowAdapter() {
				
				@Override
				public void windowClosing(final WindowEvent evt) {
					exitButton.doClick();
				}
		    });
			this.setTitle(Misc.getBundle("AcercaDe.title"));
			this.setResizable(false);
			this.getContentPane().add(this.contentPanel, BorderLayout.CENTER);
			
			MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
		} catch (final Exception e) {
			// Any failure while loading the form is shown to the user and logged, and construction
			// then continues with fillTexts.
			AplOptionPane.showDialog(this,
										e.getLocalizedMessage(),
										Misc.getBundle("msg.errorCargarForm"),
										JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}
	
	
	
	private void setPaneText(final JTextPane textPane,
									final String text) {
		
		// A null value leaves the pane with whatever text the form gave it.
		if(text == null) return;
		
		// The text is placed inside the paragraph as markup, which is how the licence spans get
		// their colour.
		textPane.setText("<html><p style=\"font: bold 8.5px Tahoma;margin: 2px 4px;\">"+text+"</p></html>");
	}
	
	
	
	private class EscapeKeyHandler extends AbstractKeyHandler {
		
		@Override
		public void keyPressed(final KeyEvent e) {
			
			// Action code 1 comes from AbstractKeyHandler's key mapping. Consuming the event marks
			// the key as handled.
			if(getAction(e.getModifiersEx(), e.getKeyCode()) == 1) {
				AboutDialog.this.exitButton.doClick();
				e.consume();
			}
		}
	} // EscapeKeyHandler
}
