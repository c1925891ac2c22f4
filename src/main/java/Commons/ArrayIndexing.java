/*
 * Finds the positions whose values exactly equal given numbers, and extracts or overwrites entries
 * at those positions. Matrices are indexed [column][row]: array[colIndex] is one column, and the
 * row count comes from the first named column. Results list indices in ascending order and are
 * empty when nothing matches. Matching uses exact double equality, so NaN never matches and values
 * that differ by rounding are missed.
 */
package Commons;

import java.util.ArrayList;
import java.util.List;

public class ArrayIndexing {

	/**
	 * For example, value 2 in {2, 5, 2} returns {0, 2}.
	 */
	public static int[] getIndices(double value, double[] array) {
		List<Integer> lindices = new ArrayList<Integer>();
		for(int i=0; i<array.length; i++) {
			if(value==array[i]) lindices.add(i);
		}	
		// The list is copied into a primitive array sized to the number of matches.
		int[] indices = new int[lindices.size()];
		for(int i=0; i<lindices.size(); i++) {
			indices[i] = (lindices.get(i)!=null) ? lindices.get(i):0;
		}
		return indices;
	}
	
	public static int[] getIndices(double value, int colIndex, double[][] array) {
		List<Integer> lindices = new ArrayList<Integer>();
		for(int i=0; i<array[colIndex].length; i++) {
			if(value==array[colIndex][i]) lindices.add(i);
		}	
		int[] indices = new int[lindices.size()];
		for(int i=0; i<lindices.size(); i++) {
			indices[i] = (lindices.get(i)!=null) ? lindices.get(i):0;
		}
		return indices;
	}
	
	/**
	 * A row matches only when both columns hold their values; the second column must be at least
	 * as long as the first.
	 */
	public static int[] get2Indices(double value1, int colIndex1, double value2, int colIndex2, double[][] array) {
		List<Integer> lindices = new ArrayList<Integer>();
		for(int i=0; i<array[colIndex1].length; i++) {
			if((value1==array[colIndex1][i])&&(value2==array[colIndex2][i])) lindices.add(i);
		}	
		int[] indices = new int[lindices.size()];
		for(int i=0; i<lindices.size(); i++) {
			indices[i] = (lindices.get(i)!=null) ? lindices.get(i):0;
		}
		return indices;
	}
	
	/**
	 * Scans the length of array1, so array2 and array3 must be at least that long.
	 */
	public static int[] get3Indices(double value1, double[] array1, double value2, double[] array2, double value3, double[] array3) {
		List<Integer> lindices = new ArrayList<Integer>();
		for(int i=0; i<array1.length; i++) {
			if(value1==array1[i] && value2==array2[i] && value3==array3[i]) lindices.add(i);
		}	
		int[] indices = new int[lindices.size()];
		for(int i=0; i<lindices.size(); i++) {
			indices[i] = (lindices.get(i)!=null) ? lindices.get(i):0;
		}
		return indices;
	}
	
	public static int[] get3Indices(double value1, int colIndex1, double value2, int colIndex2, double value3, int colIndex3, double[][] array) {
		List<Integer> lindices = new ArrayList<Integer>();
		for(int i=0; i<array[colIndex1].length; i++) {
			if(value1==array[colIndex1][i] && value2==array[colIndex2][i] && value3==array[colIndex3][i]) lindices.add(i);
		}	
		int[] indices = new int[lindices.size()];
		for(int i=0; i<lindices.size(); i++) {
			indices[i] = (lindices.get(i)!=null) ? lindices.get(i):0;
		}
		return indices;
	}
	
	public static int[] get4Indices(double value1, double[] array1, double value2, double[] array2, double value3, double[] array3, double value4, double[] array4) {
		List<Integer> lindices = new ArrayList<Integer>();
		for(int i=0; i<array1.length; i++) {
			if(value1==array1[i] && value2==array2[i] && value3==array3[i] && value4==array4[i]) lindices.add(i);
		}	
		int[] indices = new int[lindices.size()];
		for(int i=0; i<lindices.size(); i++) {
			indices[i] = (lindices.get(i)!=null) ? lindices.get(i):0;
		}
		return indices;
	}
	
	/**
	 * Works like the column-based get3Indices with a fourth column condition added.
	 */
	public static int[] get4Indices(double value1, int colIndex1, double value2, int colIndex2, double value3, int colIndex3, double value4, int colIndex4, double[][] array) {
		List<Integer> lindices = new ArrayList<Integer>();
		for(int i=0; i<array[colIndex1].length; i++) {
			if(value1==array[colIndex1][i] && value2==array[colIndex2][i] && value3==array[colIndex3][i] && value4==array[colIndex4][i]) lindices.add(i);
		}	
		int[] indices = new int[lindices.size()];
		for(int i=0; i<lindices.size(); i++) {
			indices[i] = (lindices.get(i)!=null) ? lindices.get(i):0;
		}
		return indices;
	}
	
	/**
	 * The result follows the order of indices, and a repeated index repeats its value.
	 */
	public static double[] getSubArray(double[] array, int[] indices) {
		double[] res = new double[indices.length];
		for(int i=0; i<indices.length;i++) {
			res[i] = array[indices[i]];
		}
		return res;
	}
	
	/**
	 * Keeps every outer row and, within each, only the positions listed in indices; with the
	 * [column][row] layout this selects whole rows across all columns.
	 */
	public static double[][] get2DSubArray(double[][] array, int[] indices) {
		double[][] res = new double[array.length][indices.length];
		for(int i=0; i<array.length; i++) {
			for(int j=0; j<indices.length; j++) {
				res[i][j] = array[i][indices[j]];
			}
		}
		return res;
	}
	
	/**
	 * For example, indices {0, 2} on the column {7, 8, 9} give {7, 9}.
	 */
	public static double[] getSubColumn(double[][] array, int colIndex, int[] indices) {
		double[] res = new double[indices.length];
		for(int i=0; i<indices.length;i++) {
			res[i] = array[colIndex][indices[i]];
		}
		return res;
	}
	
	/**
	 * Writes values[i] at indices[i] in place, so values must be at least as long as indices; the
	 * method always returns true.
	 */
	public static boolean setSubColumn(double[][] array, int colIndex, int[] indices, double[] values) {
		for(int i=0; i<indices.length;i++) {
			array[colIndex][indices[i]] = values[i];
		}
		return true;
	}
}
