package cymenia.infrastructure.element.dto;

import java.util.Objects;

/**
 * The Class LinkKey identifies a link by its element id and its start and end port numbers.
 */
public class LinkKey {

	/** The element id */
	private Integer elementId;

	/** The start port number */
	private int startPortNumber;

	/** The end port number */
	private int endPortNumber;

	/**
	 * Instantiates a new link key.
	 *
	 * @param elementId the element id
	 * @param startPortNumber the start port number
	 * @param endPortNumber the end port number
	 */
	public LinkKey(Integer elementId, int startPortNumber, int endPortNumber) {
		this.elementId = elementId;
		this.startPortNumber = startPortNumber;
		this.endPortNumber = endPortNumber;
	}

	@Override
	public int hashCode() {
		return Objects.hash(elementId, startPortNumber, endPortNumber);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LinkKey)) {
			return false;
		}
		LinkKey other = (LinkKey) obj;
		return Objects.equals(elementId, other.elementId) && startPortNumber == other.startPortNumber
				&& endPortNumber == other.endPortNumber;
	}

	@Override
	public String toString() {
		return "LinkKey [" + elementId + ":" + startPortNumber + "-" + endPortNumber + "]";
	}
}
