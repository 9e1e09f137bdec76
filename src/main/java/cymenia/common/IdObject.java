package cymenia.common;

import java.io.Serializable;

/**
 * Base of the stored objects: the id is null until a service stores the object.
 * Equality stays the identity of the instance.
 */
public abstract class IdObject implements Serializable {

	protected Integer id;

	public Integer getId() {
		return id;
	}

	public void setPersistedId(Integer id) {
		this.id = id;
	}

	private static final long serialVersionUID = 1L;
}
