/*
 * Stores a fixed number of answer positions, each holding an id, with that id's responses in a
 * hashtable keyed by id. Lookup by position goes through the id array first. Hashtable rejects
 * null keys and values, and a repeated id shares one entry in which the last responses win.
 */
package app.answers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import lombok.Getter;

public class AnswerSheet implements Serializable {

	private static final long serialVersionUID = -7330991447283985490L;
	@Getter
	private final int total;
	private final Long[] ids;
	@Getter
	private final Map<Long, Long[]> responseMap;

	public AnswerSheet(final int total) {
		this.total = total;
		ids = new Long[this.total];
		responseMap = new Hashtable<>();
	}

	public void recordResponse(final int position, final Long id, final Long... respuestas) {
		ids[position] = id;
		responseMap.put(id, respuestas);
	}

	public Long[] getIds() {
		if (ids == null) {
			return null;
		}
		return Arrays.copyOf(ids, ids.length);
	}

	/**
	 * Returns null for a position never filled; an index outside the array throws.
	 */
	public Long[] getResponsesFor(final Integer index) {
		final Long id = ids[index];
		return id == null ? null : responseMap.get(id);
	}
}
