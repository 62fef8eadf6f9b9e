/*
 * Reverses an int array in place and returns that same array object.
 */
package taltero.benegearlib.util;

public class ArrayUtils {

	public static int[] reverse(int[] array) {
		// Null and single-element arrays come back untouched.
		if (array != null && array.length > 1) {
			int left = 0;
			int right = array.length - 1;

			while (right > left) {
				array[right] = (array[right] ^ array[left]);
				array[left] = (array[right] ^ array[left]);
				array[right] = (array[right] ^ array[left]);

				right--;
				left++;
			}
		}
		return array;
	}
}
