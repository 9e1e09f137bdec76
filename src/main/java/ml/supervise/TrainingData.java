package ml.supervise;

/**
 * One training sample: the input x and the target y.
 */
public class TrainingData {

	public TrainingData(int xDimension, int yDimension) {
		this.x = new double[xDimension];
		this.y = new double[yDimension];
	}

	public void setData(double x, double[] y) {
		this.x[0] = x;
		System.arraycopy(y, 0, this.y, 0, this.y.length);
	}

	/**
	 * @return the stored array itself
	 */
	public double[] getX() {
		return x;
	}

	/**
	 * @return the stored array itself, the caller may scale it in place
	 */
	public double[] getY() {
		return y;
	}

	private double[] x;
	private double[] y;
}
