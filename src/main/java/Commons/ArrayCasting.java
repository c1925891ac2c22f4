/*
 * Converts int, boxed, float and String arrays, and String matrices, into newly allocated double
 * arrays, and converts doubles back to ints; the inputs are never modified.
 */
package Commons;

public class ArrayCasting {
	
	public static double[] arrayCastToDouble(int[] arrayInt) {
		double[] arrayDouble = new double[arrayInt.length];
		for(int i=0; i<arrayDouble.length; i++) {
			arrayDouble[i] = arrayInt[i];
		}
		return arrayDouble;
	}
	
	/**
	 * A null element throws NullPointerException on unboxing, as it does in the Double overload.
	 */
	public static double[] arrayCastToDouble(Integer[] arrayInt) {
		double[] arrayDouble = new double[arrayInt.length];
		for(int i=0; i<arrayDouble.length; i++) {
			arrayDouble[i] = arrayInt[i].doubleValue();
		}
		return arrayDouble;
	}
	
	public static double[] arrayCastToDouble(Double[] arrayIn) {
		double[] arrayDouble = new double[arrayIn.length];
		for(int i=0; i<arrayDouble.length; i++) {
			arrayDouble[i] = arrayIn[i];
		}
		return arrayDouble;
	}
	
	public static double[] arrayCastToDouble(float[] arrayFloat) {
		double[] arrayDouble = new double[arrayFloat.length];
		for(int i=0; i<arrayDouble.length; i++) {
			arrayDouble[i] = arrayFloat[i];
		}
		return arrayDouble;
	}
	
	/**
	 * Throws NumberFormatException at the first entry that does not parse.
	 */
	public static double[] arrayCastToDouble(String[] arrayString) {
		double[] arrayDouble = new double[arrayString.length];
		for(int i=0; i<arrayDouble.length; i++) {
			arrayDouble[i] = Double.parseDouble(arrayString[i]);
		}
		return arrayDouble;
	}
	
	/**
	 * Each row is converted separately, so ragged input keeps its row lengths.
	 */
	public static double[][] matrixCastToDouble(String[][] m) {
		double[][] matrixDouble = new double[m.length][];
		for(int i=0; i<m.length; i++) {
			matrixDouble[i] = arrayCastToDouble(m[i]);
		}
		return matrixDouble;
	}
	
	/**
	 * The casts truncate toward zero; NaN becomes 0 and values beyond the int range clamp to its
	 * limits.
	 */
	public static int[] arrayCastToInt(double[] a) {
		int[] b = new int[a.length];
		for(int i=0; i<b.length; i++) {
			b[i] = (int) a[i];
		}
		return b;
	}

}
