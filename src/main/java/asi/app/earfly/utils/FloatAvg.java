package asi.app.earfly.utils;

import java.util.ArrayList;

public class FloatAvg {
	// Declarations
	ArrayList<Float> m_data;
	float m_param;
	float m_size;

	/**
	 * Constructor
	 * 
	 * @param val
	 *            (init value of the mean)
	 * @param size
	 *            (size for the mean)
	 * @param param
	 *            (parameter of the mean)
	 */
	public FloatAvg(float val, int size, float param) {
		m_param = param;
		m_size = size;
		m_data = new ArrayList<Float>();
		for (int i = 0; i < size; i++)
			m_data.add(val);
	}

	/**
	 * Add a new elem in the average
	 * 
	 * @param elem
	 *            (new elem to add)
	 * @return (new value of the in-line average)
	 */
	public float add(float elem) {
		float sum = 0;
		m_data.remove(0);
		for (Float val : m_data)
			sum += val * m_param;
		sum += elem;
		m_data.add(elem);
		return (sum / (((m_size - 1) * m_param) + 1));
	}
}
