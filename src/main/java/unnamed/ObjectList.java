/*
 * Growable array of objects: add and push append at index size, growing capacity by a fixed step,
 * and copyTo copies out the first size elements.
 */
package unnamed;

public final class ObjectList {
	int size = 0;
	private int growth;
	private int capacity;
	Object[] elements;

	public ObjectList() {
		this.growth = 32;
		this.capacity = this.growth;
		this.elements = new Object[this.growth];
	}

	public ObjectList(int growth) {
		this.growth = growth;
		this.capacity = growth;
		this.elements = new Object[growth];
	}

	public final void add(Object element) {
		// Grows once the next slot would reach capacity. With growth 32, adding at size 31 raises
		// capacity to 64.
		if(this.size + 1 >= this.capacity) {
			this.capacity += this.growth;
			Object[] newElements = new Object[this.capacity];
			System.arraycopy(this.elements, 0, newElements, 0, this.size + 1);
			this.elements = newElements;
		}

		this.elements[this.size] = element;
		++this.size;
	}

	/**
	 * target must hold at least size elements.
	 */
	public final void copyTo(Object[] target) {
		System.arraycopy(this.elements, 0, target, 0, this.size);
	}

	/**
	 * Same append as add, but returns the element for use in expressions.
	 */
	public final Object push(Object element) {
		if(this.size + 1 >= this.capacity) {
			this.capacity += this.growth;
			Object[] newElements = new Object[this.capacity];
			System.arraycopy(this.elements, 0, newElements, 0, this.size + 1);
			this.elements = newElements;
		}

		this.elements[this.size] = element;
		++this.size;
		return element;
	}
}
