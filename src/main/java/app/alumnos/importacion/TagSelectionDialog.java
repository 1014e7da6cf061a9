package app.alumnos.importacion;

import app.dto.NamedChoice;
import app.exam.Tag;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.repository.EtiquetaRepository;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lista de las etiquetas de las preguntas. Para seleccionar, devuelve las etiquetas marcadas; si no,
 * permite borrar las marcadas.
 */
public class TagSelectionDialog extends JDialog {

	private static final long serialVersionUID = -3361598925066718384L;

	/** Repositorio de las etiquetas. */
	final EtiquetaRepository tagService;

	/** Etiquetas mostradas. */
	List<NamedChoice> tags;

	private final DefaultListModel<NamedChoice> modelo = new DefaultListModel<>();
	private final JList<NamedChoice> lista = new JList<>(modelo);
	private final JButton aceptarButton = new JButton(Misc.getBundle("btnAceptar.text")); //$NON-NLS-1$
	private final boolean seleccionar;
	private boolean confirmado;

	/**
	 * Crea y muestra el diálogo.
	 *
	 * @param padre ventana padre
	 * @param etiquetas repositorio de las etiquetas
	 * @param lista etiquetas (las seleccionadas, marcadas)
	 * @param seleccionar si se seleccionan etiquetas (si no, se borran)
	 */
	public TagSelectionDialog(final Window padre, final EtiquetaRepository etiquetas, final List<NamedChoice> lista, final boolean seleccionar) {
		super(padre, Misc.getBundle("lblEtiquetas.text"), ModalityType.APPLICATION_MODAL); //$NON-NLS-1$
		this.tagService = etiquetas;
		this.tags = lista;
		this.seleccionar = seleccionar;
		this.lista.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.lista.addListSelectionListener(e -> ajustarControles());
		final JButton cancelarButton = new JButton(Misc.getBundle("btnCancelar.text")); //$NON-NLS-1$
		aceptarButton.addActionListener(e -> aceptar());
		cancelarButton.addActionListener(e -> dispose());
		final JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		botones.add(aceptarButton);
		botones.add(cancelarButton);
		getContentPane().add(new JScrollPane(this.lista), BorderLayout.CENTER);
		getContentPane().add(botones, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(aceptarButton);
		refreshTags();
		setSize(300, 400);
		setLocationRelativeTo(padre);
		setVisible(true);
	}

	private void aceptar() {
		if (seleccionar) {
			confirmado = true;
			dispose();
		} else {
			final List<String> nombres = new ArrayList<>();
			lista.getSelectedValuesList().forEach(etiqueta -> nombres.add(etiqueta.getName()));
			aceptarButton.setEnabled(false);
			new TagsLoadWorker(this, "Preguntas.btnBuscarEtiquetas", nombres).execute(getContentPane()); //$NON-NLS-1$
		}
	}

	/** Activa el botón de aceptar si hay etiquetas marcadas o se están seleccionando. */
	void ajustarControles() {
		aceptarButton.setEnabled(seleccionar || !lista.isSelectionEmpty());
	}

	/** Carga en la lista las etiquetas, marcando las seleccionadas. */
	void refreshTags() {
		modelo.clear();
		final List<Integer> marcadas = new ArrayList<>();
		for (final NamedChoice etiqueta : tags) {
			if (etiqueta.isSelected()) {
				marcadas.add(modelo.size());
			}
			modelo.addElement(etiqueta);
		}
		lista.setSelectedIndices(marcadas.stream().mapToInt(Integer::intValue).toArray());
		ajustarControles();
	}

	/** @return si se aceptó la selección */
	public boolean confirmado() {
		return confirmado;
	}

	/** @return etiquetas seleccionadas */
	public Set<Tag> seleccionadas() {
		final Set<Tag> resultado = new TreeSet<>();
		lista.getSelectedValuesList().forEach(etiqueta -> resultado.add(new Tag(etiqueta.getName())));
		return resultado;
	}
}
