/*
 * Element-wise arithmetic on double arrays that writes results into an output array supplied by
 * the caller, plus copy helpers and one scaling method that allocates its result. The loop length
 * comes from the first input, so the second input and the output must be at least that long. Each
 * index is read before it is written, so the output may be one of the inputs.
 */
package Commons;

public class ArrayCalc {

	public static void addArrays(double[] from1, double[] from2, double[] to) {
		for(int i=0; i<from1.length; i++) {
			to[i] = from1[i] + from2[i];
		}
	}
	
	public static void addToArray(double[] from1, double from2, double[] to) {
		for(int i=0; i<from1.length; i++) {
			to[i] = from1[i] + from2;
		}
	}

	public static void subArrays(double[] from1, double[] from2, double[] to) {
		for(int i=0; i<from1.length; i++) {
			to[i] = from1[i] - from2[i];
		}
	}
	
	public static void multArrays(double[] from1, double[] from2, double[] to) {
		for(int i=0; i<from1.length; i++) {
			to[i] = from1[i] * from2[i];
		}
	}
	
	/**
	 * A zero divisor yields NaN rather than an infinity.
	 */
	public static void divArrays(double[] from1, double[] from2, double[] to) {
		for(int i=0; i<from1.length; i++) {
			if(from2[i]!=0) {
				to[i] = from1[i] / from2[i];
			} else {
				to[i] = Double.NaN;
			}
		}
	}
	
	public static void avgArray(double[] from1, double[] from2, double[] to) {
		for(int i=0; i<from1.length; i++) {
			to[i] = 0.5 * (from1[i] + from2[i]);
		}
	}
	
	public static void sqrtArray(double[] from, double[] to) {
		for(int i=0; i<from.length; i++) {
			to[i] = Math.sqrt(from[i]);
		}
	}
	
	public static void linEqArray(double[] fromA, double[] fromX, double[] fromB, double[] to) {
		for(int i=0; i<fromA.length; i++) {
			to[i] = fromA[i] * fromX[i] + fromB[i];
		}
	}
	
	/**
	 * Copies rows startFrom to endFrom-1 into consecutive rows starting at startTo, each copy
	 * having the length of from[0].
	 */
	public static void copy2DArray(double[][] from, int startFrom, int endFrom, double[][] to, int startTo) {
		for(int i=0; i<endFrom-startFrom; i++) {
			System.arraycopy(from[i+startFrom], 0, to[i+startTo], 0, from[0].length);
		}
	}
	
	public static void copyArray(double[] from, double[] to) {
		System.arraycopy(from, 0, to, 0, from.length);
	}
	
	public static void minArray(double[] from1, double[] from2, double[] to) {
		for(int i=0; i<from1.length; i++) {
			to[i] = Math.min(from1[i], from2[i]);
		}
	}

	/**
	 * Unlike the other methods, this returns a new array and leaves the input unchanged.
	 */
	public static double[] multArray(double[] array, double factor) {
		double[] res = new double[array.length];
		for(int i=0; i<array.length; i++) {
			res[i] = array[i] * factor;
		}
		return res;
	}
}
