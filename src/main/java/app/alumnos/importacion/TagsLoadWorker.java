/*
 * Worker for TagSelectionDialog: construct deletes the given tag names through the dialog's
 * tagService and reloads the dialog's tags field by calling buscarEtiquetas with a null set.
 * finished then has the dialog adjust its controls and refresh its tags. It writes straight into
 * the dialog's fields, so these members must stay reachable from this package.
 */
package app.alumnos.importacion;

import com.midanix.components.misc.AbstractAplSwingWorker;

import java.util.List;
import java.util.Set;

class TagsLoadWorker extends AbstractAplSwingWorker<java.lang.Boolean, java.lang.Void> {
    final TagSelectionDialog outer;
    private final List tags;

    TagsLoadWorker(final TagSelectionDialog outer, String arg0, final List etiquetas) {
        super(arg0);
        this.outer = outer;
        tags = etiquetas;
    }

    public Boolean loadTags() {
        outer.tagService.deleteByNombres(tags);
        outer.tags = outer.tagService.buscarEtiquetas((Set) null);
        return true;
    }

    public void onTagsLoaded(final Boolean data) {
        outer.ajustarControles();
        outer.refreshTags();
    }

    public Object construct() throws Exception {
        return loadTags();
    }

    public void finished(java.lang.Boolean data) {
        onTagsLoaded(data);
    }

}
