package app.alumnos.importacion;

import com.midanix.components.misc.AbstractAplSwingWorker;

import java.util.List;
import java.util.Set;

class TagsLoadWorker extends AbstractAplSwingWorker<java.lang.Boolean, java.lang.Void> {
    final TagsDialog outer;
    private final List tags;

    TagsLoadWorker(final TagsDialog outer, String arg0, final List etiquetas) {
        super(arg0);
        this.outer = outer;
        tags = etiquetas;
    }

    public Boolean loadTags() {
        outer.tagService.updateTags(tags);
        outer.tags = outer.tagService.findTags((Set) null);
        return true;
    }

    public void onTagsLoaded(final Boolean data) {
        outer.ajustarControles();
        outer.refreshTags();
    }

    public Object construct() throws Exception {
        return loadTags();
    }

    public void finished(Object data) {
        onTagsLoaded((java.lang.Boolean) data);
    }

}
