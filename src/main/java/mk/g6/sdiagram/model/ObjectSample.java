/*
 * Holds a display name and an int image id, both set by the constructor and only read after that.
 */
package mk.g6.sdiagram.model;

public class ObjectSample {

	private String name;
	private int imageId;

	public ObjectSample(String name, int imageId) {
		this.name = name;
		this.imageId = imageId;
	}

	public String getName() {
		return name;
	}

	public int getImageId() {
		return imageId;
	}
}
