/*
 * Shows help content either by passing a URL to Misc.openURL or by rendering an XHTML document
 * from a file or classpath resource in a maximized frame. It also offers a static check of whether
 * an HTML fragment parses as XHTML. The two-argument constructors both go through loadDocument,
 * which builds the XHTMLPanel, records the loaded URL in currentUrl for the link listener, and
 * assembles the frame with the button panel. One key handler instance is shared by the frame and
 * the print button. main is a command-line entry point that parses -help and -url.
 */
package app.alumnos.importacion;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;

public class HelpViewer implements ActionListener
{
	private JButton printButton;
	private JFrame frame;
	private String currentUrl;
	private XHTMLPanel htmlPanel;
	/**
	 * One instance shared by the frame and the print button, so both respond to the same
	 * shortcuts.
	 */
	private KeyListener keyHandler = new ViewerKeyHandler();


	public HelpViewer(final String url)
	{
		Misc.openURL(url);
	}

	public HelpViewer(final File file, final String title)
	{
		try
		{
			// The file becomes a file: URL string; if that conversion throws, loadDocument is
			// never called and no frame appears, only a printed stack trace.
			loadDocument(file.toURI().toURL().toString(), title);
		}
		catch (final MalformedURLException e)
		{
			e.printStackTrace();
		}
	}

	public HelpViewer(final String url, final String title)
	{
		// url is resolved as a classpath resource relative to this class, so a leading slash makes
		// it absolute; main passes the -url value here.
		loadDocument(getClass().getResource(url).toString(), title);
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		e.getSource();
	}


	public static boolean isRenderable(final String html)
	{
		// The fragment is wrapped in an XHTML 1.0 Strict prolog and an html element with the XHTML
		// namespace; for example "<body><p>x</p></body>" becomes a complete document ending in
		// </html>.
		String xhtml =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
				+
				"<html xmlns=\"http://www.w3.org/1999/xhtml\">";
		final String cierre = "</html>";

		xhtml += html + cierre;

		// Parsing into a throwaway panel is the test itself: any exception, including malformed
		// markup, yields false, and the panel is discarded either way.
		try
		{
			final XHTMLPanel htmlPanel = new XHTMLPanel();
			htmlPanel.setDocumentFromString(xhtml, null, new XhtmlNamespaceHandler());
		}
		catch (final Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Crea el panel que contiene el botón de imprimir
	 * 
	 * @return Panel creado
	 */
	public final JPanel createButtonPanel()
	{
		JPanel panelBoton;
		panelBoton = new JPanel();
		// hidemode 3 makes hidden components take no space, so while the print button stays
		// invisible only the unrelated-gap rows remain.
		panelBoton.setLayout(new MigLayout("insets 0,hidemode 3", "unrel[grow,fill]unrel", "unrel[center]unrel")); // NOI18N

		printButton = new JButton();
		MiscComponent.setButtonIcon(printButton, "imprimir22"); // NOI18N
		printButton.addActionListener(this);
		printButton.addKeyListener(keyHandler);
		printButton.setBorder(BorderFactory.createEmptyBorder());
		printButton.setBorderPainted(false);
		printButton.setContentAreaFilled(false);
		printButton.setFocusPainted(false);
		printButton.setVisible(false);
		// The tooltip is filled with the key text for shortcut action 17, the same action
		// ViewerKeyHandler maps to clicking this button.
		MiscComponent.setToolTip(printButton,
			Misc.getBundle("Notas.btnImprimir.toolTipText",
				new String[] { AbstractKeyHandler.getText(17) }));
		panelBoton.add(printButton, "cell 0 0");

		return panelBoton;
	}


	public static void main(final String[] args)
	{
		try
		{
			final Options opciones = new Options();

			opciones.addOption("help", false, Misc.getBundle("Main.show"));
			opciones.addOption("url", true, Misc.getBundle("Main.showHelp.url"));
			// Parse failures are caught below and only logged, so bad arguments open nothing.
			final CommandLine cmdLine = new DefaultParser().parse(opciones, args);

			if (cmdLine.hasOption("help"))
			{
				final HelpFormatter formateador = new HelpFormatter();
				formateador.printHelp("ShowHelp", opciones);
				System.exit(0);
			}
			else if (cmdLine.hasOption("url"))
			{
				// The title is null, so the frame opens untitled.
				new HelpViewer(cmdLine.getOptionValue("url"), null);
			}
			else
			{
				// With a single argument this resolves to the one-String constructor, which hands
				// null to Misc.openURL.
				new HelpViewer(null);
			}
		}
		catch (final ParseException e)
		{
			AplLogger.LOG.error(e.getLocalizedMessage());
		}
	}

	private void loadDocument(final String url, final String title)
	{
		htmlPanel = new XHTMLPanel();

		try
		{
			htmlPanel.addMouseTrackingListener(new LinkListener()
			{
				@Override
				public void linkClicked(final BasicPanel panel, final String uri)
				{
					// startsWith("http") also matches https links; these open externally and the
					// panel reloads currentUrl so it stays on the help page, while other links
					// navigate inside the panel through the default listener.
					if (uri.startsWith("http"))
					{
						panel.setDocument(currentUrl);
						Misc.openURL(uri);
					}
					else
					{
						super.linkClicked(panel, uri);
					}
				}
			});
			htmlPanel.setDocument(url);
			// Assigned only after setDocument returns, so a failed load leaves currentUrl
			// unchanged; the frame is still built and shown with whatever the panel holds.
			currentUrl = url;
		}
		catch (final Exception exception)
		{
			AplLogger.LOG.error(exception.getLocalizedMessage());
		}

		frame = new JFrame(title);

		frame.getContentPane().add(new FSScrollPane(htmlPanel));
		frame.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		frame.addKeyListener(keyHandler);
		frame.pack();
		// Closing is handled by the listener below, which disposes only this frame and does not
		// exit the application.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Keeps the help window usable while an application-modal dialog is open.
		frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent evt)
			{
				frame.dispose();
			}
		});

		frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		frame.setVisible(true);
	}

	/**
	 * Manejador para las teclas de acceso rápido
	 */
	private class ViewerKeyHandler extends AbstractKeyHandler
	{
		@Override
		public void keyPressed(final KeyEvent e)
		{
			// Actions 1 and 17 are consumed; any other key returns early without consuming, so it
			// reaches other listeners.
			final int action = getAction(e.getModifiersEx(), e.getKeyCode());

			switch (action)
			{
				// Cerrar la ventana
				case 1:
					frame.dispose();
					break;

				// Imprimir
				case 17:
					printButton.doClick();
					break;

				default:
					return;
			}

			e.consume();
		}
	}
}
